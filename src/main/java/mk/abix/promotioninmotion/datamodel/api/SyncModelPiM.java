/*
 * Gson target for the sync reply's result object. It holds lists of promotions, promotion-location
 * and promotion-category links, categories and locations. saveToDB writes them all into the local
 * database, then decodes each promotion's base64 icon onto the SD card under the promotion id.
 * saveIconsToSD does only the icon step, on a background task.
 */
package mk.abix.promotioninmotion.datamodel.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Category;
import mk.abix.promotioninmotion.datamodel.Location;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.datamodel.PromotionCategory;
import mk.abix.promotioninmotion.datamodel.PromotionLocation;
import mk.abix.promotioninmotion.utilities.FileUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

public class SyncModelPiM {
	
	@SerializedName("Promotion")
	List<Promotion> promotions;
	
	@SerializedName("PromotionLocation")
	List<PromotionLocation> promotionLocation;

	@SerializedName("PromotionCategory")
	List<PromotionCategory> promotionCategory;
	
	@SerializedName("Category")
	List<Category> category;

	@SerializedName("Locations")
	List<Location> locations;

	public List<Promotion> getPromotions() {
		return promotions;
	}

	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	public List<PromotionLocation> getPromotionLocation() {
		return promotionLocation;
	}

	public void setPromotionLocation(List<PromotionLocation> promotionLocation) {
		this.promotionLocation = promotionLocation;
	}

	public List<PromotionCategory> getPromotionCategory() {
		return promotionCategory;
	}

	public void setPromotionCategory(List<PromotionCategory> promotionCategory) {
		this.promotionCategory = promotionCategory;
	}

	public List<Category> getCategory() {
		return category;
	}

	public void setCategory(List<Category> category) {
		this.category = category;
	}

	public List<Location> getLocations() {
		return locations;
	}

	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}

	@Override
	public String toString() {
		return "SyncModelPiM [promotions=" + promotions
				+ ", promotionLocation=" + promotionLocation
				+ ", promotionCategory=" + promotionCategory + ", category="
				+ category + ", locations=" + locations + "]";
	}
	
	/**
	 * Runs on the calling thread, which in ServerSyncTask is already a background thread. Every
	 * list must be present. A list missing from the reply is null, its loop throws
	 * NullPointerException, and ServerSyncTask reports that as a parsing error.
	 */
	public void saveToDB(Context context) {
		DataBaseHelperSingleton db = DataBaseHelperSingleton.getInstance(context);
		
		for (Promotion promotion : getPromotions()) {
			db.insertPromotion(promotion);
		}

		// The two link tables are cleared before they are refilled, so links absent from this
		// reply are gone locally. Promotions, locations and categories are only inserted, with no
		// delete step.
		db.deleteAllPromotionCategories();
		db.deleteAllPromotionLocations();
		for (PromotionLocation promotionLocation : getPromotionLocation()) {
			db.insertPromotionLocation(promotionLocation);
		}

		for (PromotionCategory promotionCategory : getPromotionCategory()) {
			db.insertPromotionCategory(promotionCategory);
		}

		for (Location location : getLocations()) {
			db.insertLocation(location);
		}

		for (Category category : getCategory()) {
			db.insertCategory(category);
		}
		
		// cache the icon image of each promotion on the SD card
		for (Promotion promotion : getPromotions()) {
			// Promotions without an icon are skipped. Icons are written after all database
			// inserts, so a failing image write leaves the rows already stored.
			if (promotion.getIcon() != null) {
				Bitmap image = PiMUtilities.base64ToBitmap(promotion.getIcon());
				String filename = String.valueOf(promotion.getId());
				FileUtilities.saveBitmapToSD(
						image,
						GlobalVariables.DIRECTORY_ICON,
						filename);
			}
		}
	}

	/**
	 * Returns at once, and the icons are written on a background thread.
	 */
	public void saveIconsToSD() {
		new CacheIconImages().execute();
	}
	
	private class CacheIconImages extends AsyncTask<Void, Void, String> {
		
		public CacheIconImages() {
		}
		
		@Override
		protected String doInBackground(Void... params) {
			int index = 0;
			for (Promotion promotion : getPromotions()) {
				if (promotion.getIcon() != null) {
					Bitmap image = PiMUtilities.base64ToBitmap(promotion.getIcon());
					String filename = String.valueOf(promotion.getId());
					FileUtilities.saveBitmapToSD(
							image,
							GlobalVariables.DIRECTORY_ICON,
							filename);
					index++;
				}
			}
			// Counts only the promotions that had an icon: three promotions with one missing icon
			// give "DONE 2".
			return "DONE " + String.valueOf(index);
		}

		@Override
	    protected void onPostExecute(String result) {
	    }
	}
}
