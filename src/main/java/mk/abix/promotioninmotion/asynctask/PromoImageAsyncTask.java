/*
 * Downloads one promotion's image from the promotion API on a background thread and decodes it
 * from base64. It saves the bitmap on the SD card under the promotion id, then shows it in the
 * given ImageView on the UI thread. The params must hold the device id at index 0 and the
 * promotion id at index 1.
 */
package mk.abix.promotioninmotion.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.utilities.FileUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.RESTClient;

import org.json.JSONArray;
import org.json.JSONException;

public class PromoImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	ImageView imageView;
	private String deviceId;
	private String promotionId;
	
	public PromoImageAsyncTask(ImageView imageView) {
		this.imageView = imageView;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap image = null;
		
		deviceId = params[0];
		promotionId = params[1];
		
		String url = "http://api.promotions.example/api/Promotion?deviceId=" + deviceId + "&promotionId=" + promotionId;
		Log.d("PromoImage", url);
		RequestResponse response = RESTClient.getHTTPRequest(url);
		if (response.isSuccess()) {
			String promoImageString = null;
			try {
				// Takes the Image field of the first object in the JSON array body. If the body is
				// not an array, is empty or lacks that field, the task ends with null.
				promoImageString = new JSONArray(response.getBody()).getJSONObject(0).getString("Image");			
			} catch (JSONException e) {
				return image;
			}
			if (promoImageString != null) {
				image = PiMUtilities.base64ToBitmap(promoImageString);
				// The file goes into DIRECTORY_LARGE and is named by the promotion id.
				FileUtilities.saveBitmapToSD(
						image,
						GlobalVariables.DIRECTORY_LARGE,
						promotionId);
			}
			
		}
				
		return image;
	}

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result leaves the view's current image in place. A null result comes from a
        // non-200 reply, a parse failure or a null Image value.
        if (result != null) {
        	imageView.setImageBitmap(result);
        }
    }

}
