/*
 * Sets up Robolectric runs of the app. reset clears the app's static singletons by reflection,
 * closes the shared database, points the database path at Robolectric's databases folder and wipes
 * the app folder under GlobalVariables.SDCARD; loadData then fills the database from a JSON
 * resource. placeDevice feeds in a GPS fix, and idle and settle move the main looper's clock, with
 * settle also waiting on AsyncTask's pool. launch runs the splash, then the activity it starts.
 * reset comes before anything else in a run.
 */
package mk.abix.promotioninmotion.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import mk.abix.promotioninmotion.GlobalVariables;
import mk.abix.promotioninmotion.ListenersSingleton;
import mk.abix.promotioninmotion.MainActivity;
import mk.abix.promotioninmotion.SettingsSingleton;
import mk.abix.promotioninmotion.SplashScreen;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.api.SyncModelPiM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's set-up, shared by the tests and the start: the app's data folder is the host's,
 * and the app's singletons begin anew for each run.
 */
public final class Host {

	private Host() {
	}

	public static void reset() {
		Context context = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(DataBaseHelperSingleton.class, "uniqInstance", null);
		// The database is closed before the field is nulled, as nothing could reach the connection
		// to close it afterwards.
		SQLiteDatabase database = ReflectionHelpers.getStaticField(DataBaseHelperSingleton.class, "myDataBase");
		if (database != null) database.close();
		ReflectionHelpers.setStaticField(DataBaseHelperSingleton.class, "myDataBase", null);
		ReflectionHelpers.setStaticField(SettingsSingleton.class, "uniqInstance", null);
		ReflectionHelpers.setStaticField(ListenersSingleton.class, "uniqInstance", null);
		SettingsSingleton.NEAR_PROMOTIONS_DISTANCE = SettingsSingleton.MAX_NEAR_PROMOTIONS_DISTANCE;
		// Drops the shared LocationManager, so the next lookup does not reuse one that earlier
		// tests registered listeners on.
		HostShadows.OneLocationService.reset();
		// getParent gives the databases folder with no trailing slash, hence the added one.
		DataBaseHelperSingleton.DB_PATH = context.getDatabasePath(DataBaseHelperSingleton.DB_NAME).getParent() + "/";
		delete(new File(GlobalVariables.SDCARD, GlobalVariables.APP_DIRECTORY));
	}

	/**
	 * Children go before their folder, since File.delete fails on a non-empty one. listFiles gives
	 * null for a plain file or a missing path, and the result of delete is ignored, so a missing
	 * folder is no error.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}

	/** The tests' data file, as the web API stand-in serves it. */
	public static final String DATA = "src/test/resources/api-data.json";

	/** Stores the tests' data as a sync with the web API would. */
	public static void loadData() {
		Context context = RuntimeEnvironment.getApplication();
		InputStreamReader reader = new InputStreamReader(Host.class.getResourceAsStream("/api-data.json"), StandardCharsets.UTF_8);
		new Gson().fromJson(reader, SyncModelPiM.class).saveToDB(context);
	}

	/** Puts the device at the given place, as its GPS would report it, and lets listeners hear of it. */
	public static void placeDevice(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locationManager).simulateLocation(location);
		idle(0);
	}

	/** The tests' device place: 33 m from the tests' Near Shop, 1.4 km from Mid Shop. */
	public static void placeDevice() {
		placeDevice(41.9973, 21.4280);
	}

	/** Runs what the main thread has due within the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets a second of the main thread's time pass, and background tasks finish and their results
	 * reach the main thread (for at most ten seconds).
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 10000;
		// There are at least 50 rounds of 20 ms, which move the main clock about 1000 ms. Rounds
		// then go on while a pool thread is busy, for up to ten seconds of wall time from the
		// start.
		for (int i = 0; i < 50 || (pool.getActiveCount() > 0 && System.currentTimeMillis() < deadline); i++) {
			try {
				// The real sleep lets pool threads run; the main looper's clock moves only in
				// idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle(20);
		}
		// Delivers a result that a task posted during the last round.
		idle(20);
	}

	/** Opens the launcher's activity, lets the splash pass and opens what it starts. */
	public static MainActivity launch() {
		// idle(2000) moves the main clock two seconds, so a start that the splash posts with a
		// delay of up to that runs.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return open(MainActivity.class, next);
	}

	/** Opens an activity from an intent the app asked for, as the system would. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
