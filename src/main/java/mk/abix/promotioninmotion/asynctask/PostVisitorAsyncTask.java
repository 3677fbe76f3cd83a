/*
 * Sends the visitor's stored settings to the server on a background thread by calling
 * SettingsPost.postVisitorSettings. It then turns the parsed reply into a short status text.
 */
package mk.abix.promotioninmotion.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import mk.abix.promotioninmotion.datamodel.api.SettingsPost;

import org.json.JSONException;

public class PostVisitorAsyncTask extends AsyncTask<String, Void, String> {

	Context context;
	SettingsPost settingsPost;
	
	public PostVisitorAsyncTask(Context context, SettingsPost settingsPost) {
		this.context = context;
		this.settingsPost = settingsPost;
	}
	
	/**
	 * The params are ignored. JSON, runtime and I/O failures are printed and give null. Otherwise
	 * the result joins the status number and the error message with a space: status 1 with no
	 * message gives "1 null".
	 */
	protected String doInBackground(String... params) {
		SettingsPost.SettingsPostResponse response = null;
        
		try {
			response = settingsPost.postVisitorSettings();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (response == null) {
			return null;
		}
		
		return response.Status + " " + response.ErrorMessage;
	}
	
	protected void onPostExecute(String result) {
	}
}
