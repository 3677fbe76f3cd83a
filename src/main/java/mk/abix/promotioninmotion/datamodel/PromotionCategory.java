/*
 * Maps one row linking a promotion to a category, read by Gson from the API's JSON. Only getters
 * are offered.
 */
package mk.abix.promotioninmotion.datamodel;

import com.google.gson.annotations.SerializedName;

/** Links a promotion to one of its categories. */
public class PromotionCategory {

	@SerializedName("Id")
	int id;

	@SerializedName("PromotionId")
	int promotion_id;

	@SerializedName("CategoryId")
	int category_id;

	public int getId() {
		return id;
	}

	public int getPromotion_id() {
		return promotion_id;
	}

	public int getCategory_id() {
		return category_id;
	}
}
