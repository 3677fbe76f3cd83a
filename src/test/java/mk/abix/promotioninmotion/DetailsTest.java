/*
 * Checks the promotion details screen the way the list opens it, with an Intent carrying a
 * promotionId extra. Each test launches the main screen and lets the first sync settle, then opens
 * details through the open helper. It then reads views, map markers, polylines, started activities
 * and toasts. The text and map helpers only read from a details screen that open returned. The
 * last test stops the inherited server first, so the screen meets a failing network.
 */
package mk.abix.promotioninmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.List;

import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.WithApi;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Promotion details, opened as the list opens them. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends WithApi {


	/**
	 * Runs before each test. The default time zone is pinned to UTC so the formatted date range
	 * asserted below does not shift with the machine's zone. The main screen is launched and
	 * settled so the database holds synced promotions before details open.
	 */
	@Before
	public void setUp() {
		DateTimeZone.setDefault(DateTimeZone.UTC);
		Host.launch();
		Host.settle();
	}

	private PromotionDetailsActivity open(int promotionId) {
		// Clears the application's queue of started activities, so getNextStartedActivity later
		// returns what the details screen starts, not what the launch left behind.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		PromotionDetailsActivity details = Host.open(PromotionDetailsActivity.class,
				new Intent(context, PromotionDetailsActivity.class).putExtra("promotionId", promotionId));
		// Settling lets the details screen's network work, the large image and the route, finish
		// before the test reads its views.
		Host.settle();
		return details;
	}

	/**
	 * Reads a TextView's current text; the cast fails if the id names another kind of view.
	 */
	private static String text(PromotionDetailsActivity details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	/**
	 * Fetches the GoogleMap behind the details layout's map fragment; the cast assumes R.id.map
	 * holds a MapFragment.
	 */
	private static GoogleMap map(PromotionDetailsActivity details) {
		return ((MapFragment) details.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void showsThePromotionItsPlaceAndTheWayThere() {
		PromotionDetailsActivity details = open(1);

		assertEquals("Winter sale", text(details, R.id.textView_promotion_name));
		assertEquals("Jackets at 30% off.", text(details, R.id.textView_promotion_details));
		assertEquals("From 01.01.2026 to 31.12.2036", text(details, R.id.textView_promotion_date));
		// Marker order matters here: the first is expected to carry the place title and the second
		// to sit at latitude 41.9973, compared within 1e-9. A single polyline means the route was
		// drawn.
		List<Marker> markers = map(details).getMarkers();
		assertEquals("Near Shop", markers.get(0).getTitle());
		assertEquals(41.9973, markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(1, map(details).getPolylines().size());

		details.findViewById(R.id.button_promotionDetails_directions).performClick();
		// Idles a second so the toggle's work has run before visibility is read.
		Host.idle(1000);
		assertEquals(View.GONE, details.findViewById(R.id.layout_promotion_details).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.button_promotionDetails_details).getVisibility());
		details.findViewById(R.id.button_promotionDetails_details).performClick();
		Host.idle(1000);
		assertEquals(View.VISIBLE, details.findViewById(R.id.layout_promotion_details).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.button_promotionDetails_directions).getVisibility());

		// The back button only finishes the screen, so isFinishing is already true right after the
		// click.
		details.findViewById(R.id.button_back_promotion_details).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void aPromotionWithoutLocationOrLinkUsesTheFixedPlaceAndHasNoWebpage() {
		// Promotion 4 has neither location nor link, so its one marker lands on the fixed latitude
		// 42.0 and the webpage button stays GONE.
		PromotionDetailsActivity details = open(4);

		assertEquals(42.0, map(details).getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(View.GONE, details.findViewById(R.id.button_promotion_details_webpage).getVisibility());
	}

	@Test
	public void webpageOpensTheLinkInABrowser() {
		PromotionDetailsActivity details = open(1);
		details.findViewById(R.id.button_promotion_details_webpage).performClick();

		// The click starts an ACTION_VIEW intent whose data is the promotion's link parsed to a
		// Uri.
		Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://example.com/winter"), browser.getData());
	}

	/**
	 * Opens the share dialog and picks its first entry, checking on the way that the dialog is
	 * titled Share via and that entry 0 is Twitter. The list is taken as the first child of the
	 * dialog's content view. performItemClick with a null view still reaches the item listener.
	 */
	private void shareViaTwitter(PromotionDetailsActivity details) {
		details.findViewById(R.id.button_promotion_details_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle());
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Twitter", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
	}

	@Test
	public void shareWithoutTwitterSaysSo() {
		// No Twitter package is installed in this test, so picking Twitter only shows a toast.
		shareViaTwitter(open(1));
		assertEquals("Twitter app was not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWithTwitterStartsAChooserWithTheImageAndText() {
		// Installs a package and registers its composer as a handler for text/plain ACTION_SEND,
		// so the app finds a Twitter activity when it queries the package manager.
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		shadowOf(context.getPackageManager()).installPackage(twitter);
		ResolveInfo composer = new ResolveInfo();
		composer.activityInfo = new ActivityInfo();
		composer.activityInfo.packageName = "com.twitter.android";
		composer.activityInfo.name = "com.twitter.android.Composer";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), composer);

		PromotionDetailsActivity details = open(1);
		shareViaTwitter(details);

		// The share is wrapped in a chooser. The inner intent in EXTRA_INTENT carries the title, a
		// space and the link as text. Its stream is a file Uri whose path is promotion 1's
		// large-image cache path, and that file must exist on disk.
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Winter sale http://example.com/winter", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(DataBaseHelperSingleton.getInstance(context).getPromotion(1).getLargePromoCachePath(), image.getPath());
		assertTrue(new File(image.getPath()).exists());
	}

	@Test
	public void withoutTheApiDetailsSaySoAndCacheNothing() {
		// Stopping the inherited server and clearing the field makes every request fail. Details
		// must then toast, draw no route and write no large-image cache file.
		server.stop();
		server = null;
		PromotionDetailsActivity details = open(1);

		assertEquals("Could not get directions. Make sure you are connected on the Internet", ShadowToast.getTextOfLatestToast());
		assertEquals(0, map(details).getPolylines().size());
		assertFalse(new File(DataBaseHelperSingleton.getInstance(context).getPromotion(1).getLargePromoCachePath()).exists());
	}
}
