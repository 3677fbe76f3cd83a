/*
 * Holds a promotion category that Gson reads by the Id and Name keys, plus a local selection flag
 * that the JSON never sets.
 */
package mk.abix.promotioninmotion.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * A promotion category. A new category starts selected; filters only deselect.
 */
public class Category {

	@SerializedName("Id")
	int id;

	@SerializedName("Name")
	String name;

	/**
	 * Gson fills only the annotated fields, so this flag stays true until a caller clears it.
	 */
	boolean selected = true;

	public Category() { }

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
