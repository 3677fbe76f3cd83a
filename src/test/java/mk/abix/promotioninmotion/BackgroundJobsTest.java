/*
 * Drives the app's background paths under Robolectric against the ApiServer held by WithApi. It
 * covers location tracking and nearby notifications, boot and battery broadcasts, push
 * registration and push messages, and the database rebuild for a new app version. Robolectric does
 * not run started services by itself, so each test takes the intent the app started from the
 * shadow application and builds that service itself. Host places the device, advances the main
 * looper with idle and settle, and opens activities. Each assertion therefore follows an explicit
 * step in time or location.
 */
package mk.abix.promotioninmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.WithApi;
import mk.abix.promotioninmotion.host.Screens;
import mk.abix.promotioninmotion.location.LocationTrackingService;
import mk.abix.promotioninmotion.utilities.PiMUtilities;
import mk.abix.promotioninmotion.views.ConfirmationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What runs without a screen: nearby notifications, boot start, push messages, version reset. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends WithApi {

	/**
	 * These are the default preferences the app reads, so tests can set flags such as
	 * disabledCategories before launching.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	private Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private void forgetStartedServices() {
		// The body is empty because each call removes one queued intent. The loop drains the queue
		// so that later checks see only new starts.
		while (nextStartedService() != null) {
		}
	}

	private Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private List<Notification> notifications() {
		return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private LocationTrackingService startTracking(Intent intent) {
		// startCommand(0, 1) delivers the intent once, and the 100 ms idle lets the service finish
		// setting up before locations arrive.
		LocationTrackingService service = Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1).get();
		Host.idle(100);
		return service;
	}

	@Test
	public void passingNearAPromotionNotifiesOnceAndItsPopupOpensItsDetails() {
		Host.placeDevice(41.5, 21.0);
		Host.launch();
		Host.settle();
		// Launching the app starts tracking; the test takes that intent here and runs the service
		// by hand.
		Intent tracking = nextStartedService();
		assertEquals(LocationTrackingService.class.getName(), tracking.getComponent().getClassName());
		LocationTrackingService service = startTracking(tracking);
		// Tracking runs in the foreground, which requires a notification; that notification is the
		// first one counted below.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Activities started during launch are cleared, so the pop-up below is the first activity
		// in the queue.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		// While the database is locked, a location update must add no nearby notification, so only
		// the foreground notification exists.
		PiMUtilities.lockDatabase(context);
		Host.placeDevice();
		assertEquals(1, notifications().size());
		PiMUtilities.unlockDatabase(context);
		// Thirty seconds pass between location reports after unlocking, before the device is moved
		// to the promotion's coordinates.
		Host.idle(30000);
		Host.placeDevice();
		Host.idle(30000);
		Host.placeDevice(41.99731, 21.4280);

		// Two notifications in all: the foreground one and one nearby notification under id 1,
		// titled with the promotion's name.
		assertEquals(2, notifications().size());
		Notification nearby = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Winter sale", shadowOf(nearby).getContentTitle());
		Intent popUpIntent = nextStartedActivity();
		// Exactly one activity, the pop-up, was started for the nearby promotion.
		assertNull(nextStartedActivity());
		PopUpActivity popUp = Host.open(PopUpActivity.class, popUpIntent);
		assertEquals("Winter sale", ((TextView) popUp.findViewById(R.id.txtAlertText)).getText().toString());
		popUp.findViewById(R.id.btnViewDetails).performClick();
		// View details finishes the pop-up and starts MainActivity. Opening that intent in turn
		// starts the details screen for promotion 1.
		assertTrue(popUp.isFinishing());
		Intent main = nextStartedActivity();
		Host.open(MainActivity.class, main);
		Intent details = nextStartedActivity();
		assertEquals(PromotionDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("promotionId", -1));

		// Opening the same pop-up intent again and pressing cancel also finishes it, without the
		// details path.
		PopUpActivity again = Host.open(PopUpActivity.class, popUpIntent);
		again.findViewById(R.id.btnCancel).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void eachNearbyNotificationOpensItsOwnPromotion() throws Exception {
		Host.placeDevice(41.5, 21.0);
		Host.launch();
		Host.settle();
		startTracking(nextStartedService());
		Host.idle(30000);
		// Moving to this point gives nearby notifications whose ids are the promotion ids 2 and 5.
		Host.placeDevice(42.0100, 21.4280);

		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		for (int id : new int[] {2, 5}) {
			// Each content intent must start an activity carrying its own id in Near_MSG, so each
			// notification's extras survive even though several are posted.
			shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id).contentIntent.send();
			assertEquals(id, nextStartedActivity().getIntExtra("Near_MSG", -1));
		}
	}

	@Test
	public void trackingStoppedWhileConnectingListensNoMore() {
		ServiceController<LocationTrackingService> tracking = Robolectric.buildService(LocationTrackingService.class).create();
		// The command is given a null intent, and the service is destroyed before idle lets setup
		// finish. No location listener may remain registered afterwards.
		tracking.get().onStartCommand(null, 0, 1);
		tracking.destroy();
		Host.idle(100);
		assertTrue(shadowOf(context.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aPromotionInADisabledCategoryIsNotNotified() {
		// The preference holds disabled category ids as comma text. Disabling category 1 must keep
		// nearby notification 1 from appearing.
		preferences.edit().putString("disabledCategories", "1").commit();
		Host.placeDevice(41.5, 21.0);
		Host.launch();
		Host.settle();
		startTracking(nextStartedService());

		Host.idle(30000);
		Host.placeDevice();
		assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1));
	}

	@Test
	public void bootStartsTrackingUnlessNotificationsAreOff() {
		// Boot is handled through PimIntentService, whose handler is run by hand here and must
		// start tracking.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(0);
		Intent pim = nextStartedService();
		assertEquals(PimIntentService.class.getName(), pim.getComponent().getClassName());
		Robolectric.buildService(PimIntentService.class, pim).create().get().onHandleIntent(pim);
		assertEquals(LocationTrackingService.class.getName(), nextStartedService().getComponent().getClassName());

		// With global notifications off, a battery-okay broadcast must start no service at all.
		preferences.edit().putBoolean("isGlobalNotificationsEnabled", false).commit();
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		Host.idle(0);
		assertNull(nextStartedService());
	}

	@Test
	public void startUpRegistersForPushOnceAndPostsTheId() throws Exception {
		// The first start registers for push and stores the id, and the second visitor posted to
		// the server carries that id as APNToken.
		Robolectric.buildActivity(SplashScreen.class).setup();
		Host.settle();
		String id = preferences.getString(GlobalVariables.PROPERTY_REG_ID, "");
		assertEquals("reg-" + GlobalVariables.SENDER_ID + "-mk.abix.promotioninmotion", id);
		assertEquals(2, server.visitors().size());
		assertEquals(id, server.visitors().get(1).getAsJsonObject().get("APNToken").getAsString());

		// A fresh server with the id still stored sees only one visitor post on the next start, so
		// registration is not repeated.
		server.stop();
		server = ApiServer.start(new File(Host.DATA));
		Robolectric.buildActivity(SplashScreen.class).setup();
		Host.settle();
		assertEquals(1, server.visitors().size());
	}

	private void push(Intent message) {
		// Earlier service starts are drained so that the next queued one is the hand-off from the
		// push receiver.
		forgetStartedServices();
		// The push action with the package as category reaches the app's receiver. It is sent as
		// an ordered broadcast so the receiver can set a result code.
		context.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()), null);
		Host.idle(0);
		Intent handed = nextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
	}

	@Test
	public void anAlertIsNotifiedAndShown() {
		// An "alert" message gives a notification titled with the app name and a pop-up showing
		// the text, with the view-details button hidden.
		push(new Intent().putExtra("alert", "Sale tonight"));

		Notification notification = notifications().get(0);
		assertEquals("Promotion in Motion", shadowOf(notification).getContentTitle());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		Intent popUpIntent = nextStartedActivity();
		PopUpActivity popUp = Host.open(PopUpActivity.class, popUpIntent);
		assertEquals("Sale tonight", ((TextView) popUp.findViewById(R.id.txtAlertText)).getText().toString());
		assertEquals(View.GONE, popUp.findViewById(R.id.btnViewDetails).getVisibility());

		// The notification's own intent opens MainActivity, which shows the alert text again in a
		// dialog.
		Host.open(MainActivity.class, opened);
		assertEquals("Sale tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aContentAvailableMessageSyncsIntoTheOpenPromotionsTab() {
		MainActivity main = Host.launch();
		Host.settle();
		// Promotion 2 is deleted locally, so only a sync from the server can bring "Laptops" back
		// into the open promotions list.
		DataBaseHelperSingleton.getInstance(context).deletePromotion(2);
		ShadowToast.reset();

		push(new Intent().putExtra("content-available", "1"));
		Host.settle();

		PromotionsActivity promotions = (PromotionsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_PROMOTIONS);
		assertTrue(NetworkJobsTest.titles((ListView) promotions.findViewById(R.id.listview_promotions)).contains("Laptops"));
		assertEquals("Promotions reloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewAppVersionStartsOnAFreshDatabase() throws Exception {
		Host.launch();
		Host.settle();
		// A stored version other than VERSION forces a rebuild on the next start, and the server
		// now answers from the sample data.
		preferences.edit().putString(AppConstants.SP_DATABASE_APP_VERSION, "1.7").commit();
		server.stop();
		server = ApiServer.start(new File("stubs/sample-data.json"));
		forgetStartedServices();

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Host.idle(2000);
		// No service starts while the splash screen runs; tracking starts only once MainActivity
		// opens and the new version has been saved.
		assertNull(nextStartedService());
		List<String> names = new ArrayList<String>();
		Host.open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
		assertEquals(AppConstants.VERSION, preferences.getString(AppConstants.SP_DATABASE_APP_VERSION, ""));
		assertEquals(LocationTrackingService.class.getName(), nextStartedService().getComponent().getClassName());
		Host.settle();
		for (mk.abix.promotioninmotion.datamodel.Category category : DataBaseHelperSingleton.getInstance(context).getCategories()) {
			names.add(category.getName());
		}
		// After the rebuild, the categories are exactly those of the sample data, and promotion 5
		// from the earlier data is gone.
		assertEquals(List.of("Clothes", "Computers", "Sport"), names);
		assertFalse(DataBaseHelperSingleton.getInstance(context).recordExists(DataBaseHelperSingleton.TABLE_PROMOTION, 5));
	}

	@Test
	public void aFailedRebuildIsTriedAgainOnTheNextStart() throws Exception {
		Host.launch();
		Host.settle();
		preferences.edit().putString(AppConstants.SP_DATABASE_APP_VERSION, "1.7").commit();
		String folder = DataBaseHelperSingleton.DB_PATH;
		// Pointing DB_PATH under a plain file makes the copy fail. The version must then stay
		// unsaved, so a later start with the real path restored rebuilds and saves it.
		DataBaseHelperSingleton.DB_PATH = File.createTempFile("not-a-folder", "").getPath() + "/";
		Host.open(MainActivity.class, new Intent(context, MainActivity.class));
		assertTrue(PiMUtilities.shouldRestartDatabase(context));

		DataBaseHelperSingleton.DB_PATH = folder;
		Host.open(MainActivity.class, new Intent(context, MainActivity.class));
		assertFalse(PiMUtilities.shouldRestartDatabase(context));
	}

	@Test
	public void myPromotionsAndTheConfirmationDialogWork() {
		MyPromotionsActivity myPromotions = Robolectric.buildActivity(MyPromotionsActivity.class).setup().get();
		assertTrue(Screens.texts(myPromotions).contains("My promotions"));

		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		final List<String> answers = new ArrayList<String>();
		ConfirmationDialog.YesNoCallback callback = new ConfirmationDialog.YesNoCallback() {
			public void onYes() { answers.add("yes"); }
			public void onNo() { answers.add("no"); }
		};
		// Positive and then negative, each on a new dialog with its own tag, must call onYes and
		// then onNo in that order.
		for (int button : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
			new ConfirmationDialog(host, callback, "Sure?").show(host.getSupportFragmentManager(), "confirm" + button);
			Host.idle(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			Host.idle(0);
		}
		assertEquals(List.of("yes", "no"), answers);

		new ConfirmationDialog(host, callback, "Sure?").show(host.getSupportFragmentManager(), "turned");
		Host.idle(0);
		// After the activity is recreated, the dialog fragment is restored and still shows its
		// message.
		controller.recreate();
		Host.idle(0);
		assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
