/*
 * Shows the splash layout, prepares app state, then hands off to MainActivity. onCreate first
 * confirms Google Play Services; without them it stops, and the activity finishes either at once
 * or when the error dialog is dismissed. Otherwise it creates the database and rebuilds it when
 * PiMUtilities asks for that. It then requests the user's settings when online with stored
 * credentials, and starts GCM registration when no ID is returned. After a fixed delay it starts
 * MainActivity and finishes itself.
 */
package mk.abix.promotioninmotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import mk.abix.promotioninmotion.asynctask.RegisterGCMAsyncTask;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.api.SettingsGet;
import mk.abix.promotioninmotion.utilities.GCMUtilities;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

public class SplashScreen extends Activity {


	/**
	 * Delay in milliseconds before MainActivity is started; 2000 gives a two-second splash.
	 */
	private static int SPLASH_TIME_OUT = 2000;
	SharedPreferences prefs;
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	DataBaseHelperSingleton db;
	String regid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		if (checkPlayServices())
		{
			initializeDatabase();

			// A failed delete is only logged, and the create below still runs.
			if(PiMUtilities.shouldRestartDatabase(this)){
				try {
					DataBaseHelperSingleton.getInstance(this).deleteDataBase(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					DataBaseHelperSingleton.getInstance(this).createDataBase(this);
					// Stored here, so MainActivity does not rebuild the database again under the first
					// sync; after a failed copy it is not, and MainActivity tries again.
					PiMUtilities.saveNewAppVersion(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			initializeUserSettings();
			initializeGCM();
			dismissSplashScreen();
		}
	}


	private void dismissSplashScreen()
	{
		// The Handler is built on the UI thread in onCreate, so the Runnable runs there after
		// SPLASH_TIME_OUT; finish() takes the splash off the back stack so Back does not return to
		// it.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				/* Start the main activity and close the splash screen. */
				Intent i=new Intent(SplashScreen.this,MainActivity.class);
				startActivity(i);
				finish();
			}
		}, SPLASH_TIME_OUT);
	}

	private void initializeUserSettings()
	{
		if (PiMUtilities.isNetworkConnected(this))
		{
			String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email","");
			String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password","");
			// Settings are requested only when both email and password are stored; a missing
			// preference reads as an empty string and skips the request.
			if(!email.equals("")&&!password.equals(""))
			{
				SettingsGet settingsGet = new SettingsGet();
				settingsGet.setEMail(email);
				settingsGet.setPassword(password);

				settingsGet.setPostAfterGet(false);
				settingsGet.get(getApplicationContext());
			}
		}
	}

	private void initializeGCM() {
		if (PiMUtilities.isNetworkConnected(this) && checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = GCMUtilities.getRegistrationId(this);

			// When GCMUtilities returns an empty ID, registration runs in the background through
			// RegisterGCMAsyncTask.
			if (regid.isEmpty()) {
				new RegisterGCMAsyncTask(this).execute();
			}
		}
	}

	private void initializeDatabase() {
		try {
			DataBaseHelperSingleton.getInstance(this).createDataBase(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false; a user-recoverable error shows the Play
		// Services dialog with PLAY_SERVICES_RESOLUTION_REQUEST, and the activity finishes once it
		// is dismissed.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, GlobalVariables.PLAY_SERVICES_RESOLUTION_REQUEST);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
			} else {
				Log.i("GCM", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

}
