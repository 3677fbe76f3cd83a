/*
 * Fetches a visitor's stored settings from the Visitor API with an e-mail and password, and
 * mirrors the reply into the device's shared preferences. get starts a background task that sends
 * the request and keeps the parsed SettingsGetResponse in this object's settingsGetResponse field.
 * Back on the UI thread, when Status is 1 it saves the first Visitor's categories, notification
 * flag and credentials. The optional OnGetSettings listener is then called with the parsed reply
 * or null. getVisitorSettings does the request and parse on the calling thread instead.
 */
package mk.abix.promotioninmotion.datamodel.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.datamodel.Visitor;
import mk.abix.promotioninmotion.utilities.GCMUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.RESTClient;
import mk.abix.promotioninmotion.utilities.SharedPreferenceUtilities;

public class SettingsGet {

	@SerializedName("EMail")
	String EMail;
	
	@SerializedName("Password")
	String Password;
	
	/**
	 * Holds the last parsed reply. The background task sets it to null before each attempt, so it
	 * is null after any failed request.
	 */
	SettingsGetResponse settingsGetResponse;
	
	OnGetSettings onGetSettings = null;
	
	/**
	 * Only stored and read through its accessors in this class.
	 */
	boolean postAfterGet = false;
	
	public SettingsGet() { }

		
	public String getEMail() {
		return EMail;
	}


	public void setEMail(String eMail) {
		EMail = eMail;
	}


	public String getPassword() {
		return Password;
	}


	public void setPassword(String password) {
		Password = password;
	}


	/**
	 * Both values are URI-encoded, so characters such as & or spaces in the password cannot break
	 * the query string.
	 */
	public String getUrl() {
		return "http://api.promotions.example/api/Visitor?EMail=" + Uri.encode(EMail) + "&Password=" + Uri.encode(Password);
	}

	/**
	 * Blocks on the network, so it must not run on the UI thread. It stores the parsed reply in
	 * settingsGetResponse and returns the raw body text.
	 */
	public String getVisitorSettings() {
		String response = RESTClient.getHTTPRequest(getUrl()).getBody();		
		Gson gson = new Gson();
		setSettingsGetResponse(gson.fromJson(response, SettingsGetResponse.class));
		
		return response;
	}


	public boolean isPostAfterGet() {
		return postAfterGet;
	}

	
	public void setPostAfterGet(boolean postAfterGet) {
		this.postAfterGet = postAfterGet;
	}
	

	public SettingsGetResponse getSettingsGetResponse() {
		return settingsGetResponse;
	}

	public void setSettingsGetResponse(SettingsGetResponse settingsGetResponse) {
		this.settingsGetResponse = settingsGetResponse;
	}


	/**
	 * Returns at once, and the result arrives through the OnGetSettings listener, so set that
	 * listener before calling.
	 */
	public void get(Context context) {
		new GetSettingsAsyncTask(context, this).execute();
	}
	
	private class GetSettingsAsyncTask extends AsyncTask<String, Void, SettingsGetResponse> {
		Context context;
		SettingsGet settingsGet;
		
		public GetSettingsAsyncTask(Context context, SettingsGet settingsGet) {
			this.context = context;
			this.settingsGet = settingsGet;
		}
		
		@Override
		protected SettingsGetResponse doInBackground(String... params) {
			Gson gson = new Gson();
			// Starts as BAD_RESPONSE, so a RuntimeException during the request leaves a
			// non-success reply and skips the parse.
			RequestResponse requestResponse = new RequestResponse("", RequestResponse.BAD_RESPONSE);
			try {
				String url = "http://api.promotions.example/api/Visitor?" +
						"Email=" + Uri.encode(settingsGet.EMail) + "&" +
						"Password=" + Uri.encode(settingsGet.Password);
				requestResponse = RESTClient.getHTTPRequest(url);
			} catch (RuntimeException e) {  
				e.printStackTrace();
			} 
			Log.d("ON SETTINGS GET STATUS FROM HTTP RESPONSE", requestResponse.getStatusString());
			// the body carries the visitor's credentials, so only its length is logged
			Log.d("ON SETTINGS GET HTTP RESPONSE", "length " + (requestResponse.getBody() == null ? 0 : requestResponse.getBody().length()));
			// This assigns the outer settingsGetResponse field, not a local variable.
			// onPostExecute reads that same field.
			settingsGetResponse = null;
			if (requestResponse.isSuccess()) {
				settingsGetResponse = gson.fromJson(requestResponse.getBody(), SettingsGetResponse.class);
			}

			return settingsGetResponse;
		}

		@Override
		protected void onPostExecute(SettingsGetResponse settingsGetResponse) {
			
			// Reads the outer field set in doInBackground; the parameter of the same name holds
			// the same value. Status 1 is the success code, and any other value skips saving.
			if(SettingsGet.this.settingsGetResponse != null){
				if(SettingsGet.this.settingsGetResponse.Status == 1) { // if no error
					saveVisitorSettings(SettingsGet.this.settingsGetResponse.getVisitor());
					Log.d("ON SETTINGS GET RESPONSE", SettingsGet.this.settingsGetResponse.toString());
				} else { 
					Log.d("ON SETTINGS GET RESPONSE", "THERE WAS AN ERROR"); 
				}
			}
			
			// Also called with null when the request failed, so the caller stops waiting.
			if (onGetSettings != null) {
				onGetSettings.onGetSettings(settingsGetResponse);
			}				
			
		}
		
		/**
		 * Writes the four values under the keys that getVisitorSettings and
		 * SettingsPost.getVisitorSettings read back.
		 */
		private void saveVisitorSettings(Visitor visitor) {
			SharedPreferenceUtilities.savePreferences(context, "disabledCategories", visitor.getDisabledCategories());
			SharedPreferenceUtilities.savePreferences(context, "isGlobalNotificationsEnabled", visitor.isGlobalNotificationsEnabled()); 
			SharedPreferenceUtilities.savePreferences(context, "email", visitor.getEmail());
			SharedPreferenceUtilities.savePreferences(context, "password", visitor.getPassword());
			
		}
		
		
		/**
		 * Rebuilds a SettingsPost from the saved preferences, adding the push registration id and
		 * the device id. When keys are missing it falls back to no disabled categories, empty
		 * credentials and notifications enabled.
		 */
		public SettingsPost getVisitorSettings() {
			String disabledCategories = PreferenceManager.getDefaultSharedPreferences(context).getString("disabledCategories", "");
			int[] disabledCategoriesIntArray = PiMUtilities.stringToArray(disabledCategories);
			String email = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "");
			String password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
					
			boolean isGlobalNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isGlobalNotificationsEnabled", true);
			
			SettingsPost settingsPost = new SettingsPost();
			settingsPost.setAPNToken(GCMUtilities.getRegistrationId(context));
			settingsPost.setDeviceId(PiMUtilities.getDeviceId(context));
			settingsPost.setDisabledCategories(disabledCategoriesIntArray);
			settingsPost.setEMail(email);										
			settingsPost.setPassword(password);
			settingsPost.setGlobalNotificationsEnabled(isGlobalNotificationsEnabled);
			
			return settingsPost;
		}
		
	}

		
	public OnGetSettings getOnGetSettings() {
		return onGetSettings;
	}

	public void setOnGetSettings(OnGetSettings onGetSettings) {
		this.onGetSettings = onGetSettings;
	}
	
	public interface OnGetSettings {
		public void onGetSettings(SettingsGetResponse settingsGetResponse);
	}



	/**
	 * Gson target for the Visitor reply: a status code, an error text and a list of visitors.
	 */
	public class SettingsGetResponse {
		
		@SerializedName("Status")
		public int Status;
		
		@SerializedName("ErrorMessage")
		public String ErrorMessage;
		
		@SerializedName("Visitor")
		public List<Visitor> Visitor;
		
		/**
		 * Returns only the first visitor. An empty list throws IndexOutOfBoundsException and a
		 * missing list throws NullPointerException.
		 */
		public Visitor getVisitor() {
			return Visitor.get(0);
		}
		
		@Override
		public String toString() {
			return "SettingsGetResponse [Status=" + Status + ", ErrorMessage="
					+ ErrorMessage + ", Visitor=" + Visitor + "]";
		}

	}
	
}
