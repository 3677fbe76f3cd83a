/*
 * Holds three lists of ids (promotions, categories and locations), which Gson writes and reads
 * under the JSON keys "Promotions", "Categories" and "Locations". An instance is built either
 * empty or from a Bundle whose string entries under those same keys hold JSON int arrays.
 * toJSONObject and toJSONString turn an instance back into that JSON.
 */
package mk.abix.promotioninmotion.datamodel.api;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class SyncObject {
	@SerializedName("Promotions")
	int[] Promotion;
	@SerializedName("Categories")
	int[] Category;
	@SerializedName("Locations")
	int[] Locations;
	/**
	 * This is shared by every instance and is reassigned by the Bundle constructor and
	 * toJSONObject. Because it is static, Gson leaves it out of the JSON it writes.
	 */
	static Gson gson;
	
	/**
	 * Empty arrays make Gson write "Promotions":[] and so on, instead of dropping null fields from
	 * the output.
	 */
	public SyncObject() {
		Promotion = new int[0];
		Category = new int[0];
		Locations = new int[0];
	}
	
	/**
	 * A key missing from the bundle leaves its field null, so Gson omits it from the JSON. For
	 * example, a bundle holding only "Promotions" = "[3,7]" yields Promotion {3,7} with Category
	 * and Locations null.
	 */
	public SyncObject(Bundle bundle) {
		gson = new Gson();
		boolean hasCategories = bundle.containsKey("Categories");
		boolean hasLocations = bundle.containsKey("Locations");
		boolean hasPromotions = bundle.containsKey("Promotions");
		
		if (hasPromotions) {
			setPromotion(gson.fromJson(bundle.getString("Promotions"), int[].class));
		}
		if (hasCategories) {
			setCategory(gson.fromJson(bundle.getString("Categories"), int[].class));
		}
		if (hasLocations) {
			setLocations(gson.fromJson(bundle.getString("Locations"), int[].class));
		}
		
	}
	
	public String toJSONString(SyncObject object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	public int[] getPromotion() {
		return Promotion;
	}

	public void setPromotion(int[] promotion) {
		Promotion = promotion;
	}

	public int[] getCategory() {
		return Category;
	}

	public void setCategory(int[] category) {
		Category = category;
	}

	public int[] getLocations() {
		return Locations;
	}

	public void setLocations(int[] locations) {
		Locations = locations;
	}

	@Override
	public String toString() {
		return "SyncObject [Promotion=" + Arrays.toString(Promotion)
				+ ", Category=" + Arrays.toString(Category) + ", Locations="
				+ Arrays.toString(Locations) + "]";
	}

	public static String toJSONObject(SyncObject syncObject) {
		gson = new Gson();
		return gson.toJson(syncObject);
	}
	
}
