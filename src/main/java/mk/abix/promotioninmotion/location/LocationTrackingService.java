/*
 * A started foreground service that gets high-accuracy location fixes from a Play services
 * LocationClient and raises notifications for nearby promotions. onCreate builds the request and
 * the client. onStartCommand connects the client when it is idle and puts the service in the
 * foreground, and onConnected then registers for updates. Each fix is skipped while the database
 * is locked or due for a restart. Otherwise it is saved to SettingsSingleton and used to query
 * promotions within MOTION_NOTIFICATION_DISTANCE, leaving out disabled categories. Each promotion
 * found is stamped as notified, then gets a notification and a popup.
 */
package mk.abix.promotioninmotion.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.MainActivity;
import mk.abix.promotioninmotion.PopUpActivity;
import mk.abix.promotioninmotion.R;
import mk.abix.promotioninmotion.SettingsSingleton;
import mk.abix.promotioninmotion.SplashScreen;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

public class LocationTrackingService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	public static final String TAG = "LOCATION BACKGROUND SERVICE";

	// Stores the current instantiation of the location client in this object
	LocationClient mLocationClient;

	/**
	 * This is built once in initializeLocationClient and passed again on every connect through
	 * onConnected.
	 */
	LocationRequest mLocationRequest;

	// Define an object that holds accuracy and frequency parameters
	private static final long UPDATE_INTERVAL = GlobalVariables.LOCATION_SERVICE_UPDATE_INTERVAL * 1000;
	/**
	 * The configured intervals are in seconds and are scaled here to the milliseconds
	 * LocationRequest expects; a setting of 30 gives 30000.
	 */
	private static final long FASTEST_INTERVAL = GlobalVariables.LOCATION_SERVICE_FASTEST_INTERVAL * 1000;
	PendingIntent mTransitionPendingIntent;
	// Represents a geographical location
	Location mCurrentLocation;

	/**
	 * This is set in onCreate and read on each handled fix.
	 */
	DataBaseHelperSingleton db;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "ON CREATE");
		initializeLocationClient();
		db = DataBaseHelperSingleton.getInstance(getApplicationContext());

	}

	private void initializeLocationClient() {
		mLocationRequest = LocationRequest.create();

		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set the update interval to 30 seconds
		mLocationRequest.setInterval(UPDATE_INTERVAL);

		// Set the fastest update interval to 25 seconds
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// Only constructed here; onStartCommand starts the connection.
		mLocationClient = new LocationClient(this, this, this);
	}

	/**
	 * Rebuilds the client after onDisconnected or onDestroy set it to null, reusing the existing
	 * mLocationRequest.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, // ContextWrapper
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "ON DESTROY");
		if (mLocationClient != null) {
			// Stops updates before dropping the client, so this listener is not called after
			// destruction. Updates exist only once connected; a connect still under way is cancelled.
			if (mLocationClient.isConnected()) mLocationClient.removeLocationUpdates(this);
			mLocationClient.disconnect();
			mLocationClient = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Log.d(TAG, "ON START COMMAND");

		setUpLocationClientIfNeeded();
		
		// Start commands can repeat, so a client that is already connected or connecting is left
		// alone rather than told to connect again.
		if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
			mLocationClient.connect();
		}

		// This runs on every start command; startForeground with the same id replaces the one
		// ongoing notification.
		makeForegroundAwareService();
		
		// START_STICKY lets the system restart the service after killing it, with a null intent,
		// which this method does not read.
		return START_STICKY;

	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,location.toString());
		
		// Fixes that come while either check holds are dropped whole, so the saved location also
		// keeps its previous value.
		boolean isAppVersionChanged = PiMUtilities.shouldRestartDatabase(getApplicationContext());
		boolean databaseLock = PiMUtilities.isDatabaseLocked(getApplicationContext());
		
		if (!databaseLock && !isAppVersionChanged) {
			handleLocationChange(location);
		}

	}

	private void handleLocationChange(Location location) {
		Log.d(TAG, "HANDLING LOCATION CHANGE");
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// The location is saved before the query, so it is updated even when no promotion matches.
		SettingsSingleton.getInstance(getApplicationContext()).setMyLocation(
				new LatLng(latitude, longitude));


		LatLng myLocation = new LatLng(latitude, longitude);
		// / -----------------------------------------------
		// / FETCHING DISABLED CATEGORIES
		// / -----------------------------------------------

		String disabledCategories = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("disabledCategories", "");
		List<Integer> disabledCatList;
		// An empty preference means no category is excluded.
		if (disabledCategories.equalsIgnoreCase("")) {
			disabledCatList = new ArrayList<Integer>();
		} else {
			int[] disabledCategoriesIntArray = PiMUtilities.stringToArray(disabledCategories);
			disabledCatList = PiMUtilities.asList(disabledCategoriesIntArray);
		}

		Log.d(TAG, "DISABLED CATEGORIES STRING: " + disabledCategories);
		Log.d(TAG, "MY LOCATION: " + myLocation.toString());
		Log.d(TAG, "DISABLED CATEGORIES: " + disabledCategories.toString());

		List<Promotion> promotions = db
				.getPromotionsInCategoriesNearMyLocationExceptAlreadyNotified(SettingsSingleton.MOTION_NOTIFICATION_DISTANCE,
						myLocation, disabledCatList);
		
		Log.d(TAG, String.valueOf(promotions.size()));
		// Promotions are sorted in Promotion's natural order, and notifications and popups go out
		// in that order.
		Collections.sort(promotions);
		for (Promotion promotion : promotions) {
			Log.d(TAG, promotion.getTitle());
			
			// The timestamp is written before the notification and popup, so it is stored even if
			// either of them throws.
			db.setNotifiedTimestampForPromotion(System.currentTimeMillis(), promotion.getId());
			
			sendNotification(promotion.getId(), promotion.getTitle(), promotion.getDescription());
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are registered here and not in onStartCommand, since requestLocationUpdates
		// needs a connected client.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onDisconnected() {
		// Clearing the client makes the next onStartCommand build a new one through
		// setUpLocationClientIfNeeded.
		mLocationClient = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only when started.
		return null;
	}

	@SuppressWarnings("deprecation")
	private void sendNotification(int id, String title, String description) {

		// With FLAG_CANCEL_CURRENT, a pending intent left from an earlier notification for the
		// same promotion is replaced, so the tap carries the current extra.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The promotion id travels to MainActivity under "Near_MSG"; as the request code it keeps
		// each promotion's tap apart from the others'.
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, id, new Intent(this, MainActivity.class)
						.putExtra("Near_MSG", id),
						PendingIntent.FLAG_CANCEL_CURRENT);
		Uri defaultAlertSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.icon_promo_placeholder)
				.setContentTitle(title).setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
				.setSound(defaultAlertSound).setContentText(description);
		mBuilder.setContentIntent(contentIntent);
		// The promotion id is also the notification id, so a second notification for the same
		// promotion replaces the first rather than adding another.
		mNotificationManager.notify(id, mBuilder.build());

		showPopUpActivity(title, id);
	}

	private void showPopUpActivity(String text, int promotionID) {
		Intent i = new Intent(getApplicationContext(), PopUpActivity.class);
		// NEW_TASK is needed to start an activity from the application context. MULTIPLE_TASK
		// gives each popup its own task, and EXCLUDE_FROM_RECENTS keeps these tasks out of the
		// recents list.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.putExtra(PopUpActivity.KEY_POPUP_TYPE,
				PopUpActivity.kPOPUP_TYPE_NEAR_NOTIFICATION);
		i.putExtra(PopUpActivity.KEY_POPUP_ITEM_ID, promotionID);
		i.putExtra(PopUpActivity.KEY_POPUP_ITEM_TEXT, text);
		getApplicationContext().startActivity(i);
	}
	
	private void reinitializeDatabase() {
		try {
			db.deleteDataBase(this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			DataBaseHelperSingleton.getInstance(this)
					.createDataBase(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void makeForegroundAwareService() {

		// This uses the older Notification constructor and setLatestEventInfo, which is why the
		// warning is suppressed.
		Notification note = new Notification(R.drawable.ic_launcher,
				"Promotions tracking service?", System.currentTimeMillis());

		Intent i = new Intent(this, SplashScreen.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

		note.setLatestEventInfo(this, "Promotion In Motion",
				getString(R.string.pim_foreground_service_message), pi);

		// FLAG_NO_CLEAR stops the user from clearing the notification while the service holds it.
		note.flags |= Notification.FLAG_NO_CLEAR;

		// startForeground ties the service to this notification and marks it as being in the
		// foreground, which lowers the chance that the system kills it.
		startForeground(1337, note);

	}
}
