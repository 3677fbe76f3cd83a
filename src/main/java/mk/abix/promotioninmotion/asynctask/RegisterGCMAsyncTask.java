/*
 * Registers with GCM in the background and saves the returned id through GCMUtilities. Only on
 * success does it post the visitor settings from the main thread. The id is stored in
 * doInBackground, before onPostExecute builds the settings that carry it, so the post sees the new
 * id.
 */
package mk.abix.promotioninmotion.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.datamodel.api.SettingsPost;
import mk.abix.promotioninmotion.utilities.GCMUtilities;

/**
 * Registers the device for push messages, stores the registration id, then posts the visitor
 * settings, which carry it as APNToken.
 */
public class RegisterGCMAsyncTask extends AsyncTask<Void, Void, String> {

	Context context;

	public RegisterGCMAsyncTask(Context context) {
		// The application context is kept so that the task does not hold an activity that may end
		// before registration returns.
		this.context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String regid = GoogleCloudMessaging.getInstance(context).register(GlobalVariables.SENDER_ID);
			GCMUtilities.storeRegistrationId(context, regid);
			return regid;
		} catch (IOException e) {
			Log.d("GCM", "Registration failed: " + e.getMessage());
			// A null result skips the settings post, and nothing here tries the registration
			// again.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String regid) {
		if (regid != null) {
			new PostVisitorAsyncTask(context, SettingsPost.getVisitorSettings(context)).execute();
		}
	}
}
