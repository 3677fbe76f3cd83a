/*
 * Carries a visitor's settings and sends them to the Visitor API as JSON. The settings are
 * credentials, device id and type, the notification switch, disabled categories and the push
 * token. postVisitorSettings sends and parses on the calling thread and returns the parsed reply.
 * post sends on a background task and hands the raw RequestResponse to the optional OnPostSettings
 * listener. getVisitorSettings fills a new instance from the values that SettingsGet saved in
 * shared preferences.
 */
package mk.abix.promotioninmotion.datamodel.api;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Arrays;

import mk.abix.promotioninmotion.datamodel.RequestResponse;
import mk.abix.promotioninmotion.utilities.GCMUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.utilities.RESTClient;

import org.json.JSONException;

public class SettingsPost {

	/**
	 * Only fields marked with Expose go into toJSON, so post's body leaves out the response and
	 * listener fields.
	 */
	@Expose
	@SerializedName("EMail")
	String EMail = "";
	
	@Expose
	@SerializedName("Password")
	String Password = "";
	
	@Expose
	@SerializedName("DeviceId")
	String DeviceId;
	
	/**
	 * Defaults to 0 and is serialized like the other exposed fields.
	 */
	@Expose
	@SerializedName("DeviceType")
	int DeviceType = 0;
	
	@Expose
	@SerializedName("GlobalNotificationsEnabled")
	boolean GlobalNotificationsEnabled = true;
	
	/**
	 * Defaults to an empty array, so the JSON carries [] instead of dropping the field as Gson
	 * does for null.
	 */
	@Expose
	@SerializedName("DisabledCategories")
	int[] DisabledCategories = new int[] {};
			

	@Expose
	@SerializedName("APNToken")
	String APNToken;
	
	/**
	 * Holds the last reply parsed by postVisitorSettings; post never sets it.
	 */
	SettingsPostResponse settingsPostResponse;
	
	OnPostSettings onPostSettings = null;


	public SettingsPost() { }

		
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

	
	public String getDeviceId() {
		return DeviceId;
	}


	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	
	public boolean isGlobalNotificationsEnabled() {
		return GlobalNotificationsEnabled;
	}


	public void setGlobalNotificationsEnabled(boolean globalNotificationsEnabled) {
		GlobalNotificationsEnabled = globalNotificationsEnabled;
	}


	public int[] getDisabledCategories() {
		return DisabledCategories;
	}


	public void setDisabledCategories(int[] disabledCategories) {
		DisabledCategories = disabledCategories;
	}


	public String getAPNToken() {
		return APNToken;
	}


	public void setAPNToken(String aPNToken) {
		APNToken = aPNToken;
	}


	public int getDeviceType() {
		return DeviceType;
	}


	public void setDeviceType(int deviceType) {
		DeviceType = deviceType;
	}


	public SettingsPostResponse getSettingsPostResponse() {
		return settingsPostResponse;
	}

	public void setSettingsPostResponse(SettingsPostResponse settingsPostResponse) {
		this.settingsPostResponse = settingsPostResponse;
	}


	/**
	 * Blocks on the network, so it must run off the UI thread, as it does inside
	 * PostVisitorAsyncTask. The body first passes through PiMUtilities.getResultFromJSON. Gson
	 * then maps it to SettingsPostResponse, which is stored and returned.
	 */
	public SettingsPostResponse postVisitorSettings() throws JSONException, RuntimeException, IOException {
		Gson gson = new Gson();
		// Uses a plain Gson instead of toJSON, so fields without Expose are serialized as well.
		String postJSONObject = gson.toJson(this);
		String response = RESTClient.postHTTPRequest("http://api.promotions.example/api/Visitor", postJSONObject).getBody();		
		response = PiMUtilities.getResultFromJSON(response);
		setSettingsPostResponse(gson.fromJson(response, SettingsPostResponse.class));
		
		return getSettingsPostResponse();
	}
	
	/**
	 * Returns at once, and the raw reply reaches the OnPostSettings listener, so set that listener
	 * first.
	 */
	public void post(Context context) {
		new PostAsyncTask(context, this).execute();
	}
	
	/**
	 * Reads the keys saved by SettingsGet. Missing keys give no disabled categories, an empty
	 * e-mail and password, and notifications on. The push registration id and device id come from
	 * the device, not from preferences.
	 */
	public static SettingsPost getVisitorSettings(Context context) {
		String disabledCategories = PreferenceManager.getDefaultSharedPreferences(context).getString("disabledCategories", "");
		// The stored string is turned into int category ids by PiMUtilities.stringToArray.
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
	
	public class SettingsPostResponse {
		
		@SerializedName("Status")
		public int Status;
		
		@SerializedName("ErrorMessage")
		public String ErrorMessage;



		public int getStatus() {
			return Status;
		}

		public void setStatus(int status) {
			Status = status;
		}

		public String getErrorMessage() {
			return ErrorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			ErrorMessage = errorMessage;
		}

	}

	@Override
	public String toString() {
		return "SettingsPost [EMail=" + EMail + ", Password=" + Password
				+ ", DeviceId=" + DeviceId + ", GlobalNotificationsEnabled="
				+ GlobalNotificationsEnabled + ", DisabledCategories="
				+ Arrays.toString(DisabledCategories) + ", APNToken="
				+ APNToken + ", DeviceType=" + DeviceType
				+ ", settingsPostResponse=" + settingsPostResponse
				+ ", onPostSettings=" + onPostSettings + "]";
	}

	/**
	 * Sends the instance it is given, which post passes as this.
	 */
	private class PostAsyncTask extends AsyncTask<String, Void, RequestResponse> {
		SettingsPost settingsPost;
		
		public PostAsyncTask(Context context, SettingsPost settingsPost) {
			this.settingsPost = settingsPost;
		}

		@Override
		protected RequestResponse doInBackground(String... params) {
			String postJSONObject = settingsPost.toJSON();
			// the JSON holds the password, so only its length is logged
			Log.d("POST SETTINGS JSON OBJECT", "length " + postJSONObject.length());
			// Starts as BAD_RESPONSE, so a failed request still gives the listener a non-null,
			// non-success response.
			RequestResponse response = new RequestResponse("", RequestResponse.BAD_RESPONSE);
	        try {
				response = RESTClient.postHTTPRequest("http://api.promotions.example/api/Visitor", postJSONObject);
			} catch (RuntimeException e) {  
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			


			return response;
		}

		@Override
		protected void onPostExecute(RequestResponse response) {
			// Also called after a failure, so the listener has to check isSuccess rather than
			// assume success.
			if (onPostSettings != null) {
				onPostSettings.onPostSettings(response);
			}
		}
	}

	public interface OnPostSettings {
		public void onPostSettings(RequestResponse response);
	}

	public OnPostSettings getOnPostSettings() {
		return onPostSettings;
	}

	public void setOnPostSettings(OnPostSettings onPostSettings) {
		this.onPostSettings = onPostSettings;
	}
	
	/**
	 * Serializes only the Expose fields. A fresh instance gives
	 * {"EMail":"","Password":"","DeviceType":0,"GlobalNotificationsEnabled":true,"DisabledCategories":[]},
	 * with DeviceId and APNToken left out while they are null.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder()
	      .excludeFieldsWithoutExposeAnnotation()
	      .create();
		return gson.toJson(this);
	}

}
