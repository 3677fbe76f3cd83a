/*
 * Maps one row linking a promotion to a location, read by Gson from the API's JSON. Only getters
 * are offered.
 */
package mk.abix.promotioninmotion.datamodel;

import com.google.gson.annotations.SerializedName;

/** Links a promotion to one of its locations. */
public class PromotionLocation {

	@SerializedName("Id")
	int id;

	@SerializedName("PromotionId")
	int promotion_id;

	@SerializedName("LocationId")
	int location_id;

	public int getId() {
		return id;
	}

	public int getPromotion_id() {
		return promotion_id;
	}

	public int getLocation_id() {
		return location_id;
	}
}
