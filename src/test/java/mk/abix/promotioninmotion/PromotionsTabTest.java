/*
 * Exercises the Promotions tab inside MainActivity: list order, opening details, the category and
 * distance filters, the map view, refresh, back handling and the nearby notification extra. Each
 * test starts MainActivity through start, which keeps main and the tab's PromotionsActivity in
 * fields. Later calls to start reopen MainActivity, and filters chosen before are expected to come
 * back. The helpers click a view and idle, read list titles, and take the next started activity
 * from the application's queue, which start clears first.
 */
package mk.abix.promotioninmotion;

import static mk.abix.promotioninmotion.NetworkJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.WithApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Promotions tab, as MainActivity hosts it, on what the web API stand-in syncs. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTabTest extends WithApi {

	/**
	 * Set by start, and replaced together with promotions each time MainActivity is reopened.
	 */
	private MainActivity main;
	private PromotionsActivity promotions;

	@Before
	public void setUp() {
		start(new Intent(context, MainActivity.class));
	}

	private void start(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The first call launches through Host.launch and ignores the intent. Later calls open
		// MainActivity with the given intent, which is how extras such as Near_MSG reach it.
		main = main == null ? Host.launch() : Host.open(MainActivity.class, intent);
		Host.settle();
		// Looked up again after every start, since a reference from an earlier start may belong to
		// the previous MainActivity.
		promotions = (PromotionsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_PROMOTIONS);
	}

	private List<String> list() {
		return titles((ListView) promotions.findViewById(R.id.listview_promotions));
	}

	/**
	 * Clicks a view of the Promotions tab and idles a second so the tab's follow-up work runs
	 * before the test reads results.
	 */
	private void click(int id) {
		promotions.findViewById(id).performClick();
		Host.idle(1000);
	}

	private Intent nextStarted() {
		return shadowOf(main.getApplication()).getNextStartedActivity();
	}

	/**
	 * Finds the category row whose name matches and clicks its toggle. Only child views the list
	 * has created are searched, so the row must be laid out. A name with no row fails with an
	 * AssertionError.
	 */
	private void toggleCategory(String name) {
		ViewGroup categories = promotions.findViewById(R.id.listView_filter_categories);
		for (int i = 0; i < categories.getChildCount(); i++) {
			View row = categories.getChildAt(i);
			if (((TextView) row.findViewById(R.id.textview_category_name)).getText().toString().equals(name)) {
				row.findViewById(R.id.togglebutton_filter_categories).performClick();
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	private GoogleMap map() {
		return ((MapFragment) promotions.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void listShowsActivePromotionsNearestFirstAndOpensDetails() {
		assertEquals(List.of("Winter sale", "Laptops", "Shoes", "Gift cards"), list());

		ListView listView = promotions.findViewById(R.id.listview_promotions);
		// Position 3 is Gift cards, and the test expects clicking it to start no activity.
		// Position 0 opens details for promotion 1.
		listView.performItemClick(null, 3, 3);
		assertNull(nextStarted());
		listView.performItemClick(null, 0, 0);
		Intent details = nextStarted();
		assertEquals(PromotionDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("promotionId", -1));
	}

	@Test
	public void emptyTextShowsWithNoPromotions() {
		// After promotions 1 to 6 are removed from the database, the refresh must show the empty
		// view in place of the list.
		for (int id = 1; id <= 6; id++) DataBaseHelperSingleton.getInstance(context).deletePromotion(id);
		click(R.id.btnRefresh);

		assertEquals(View.VISIBLE, promotions.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, promotions.findViewById(R.id.listview_promotions).getVisibility());
	}

	@Test
	public void categoriesFilterHidesAndShowsItsPromotionsAndIsRestored() {
		click(R.id.button_filter);
		assertEquals(View.VISIBLE, promotions.findViewById(R.id.layout_filter).getVisibility());
		// The category list shows one row per synced category, three here.
		click(R.id.button_categories);
		assertEquals(3, ((ListView) promotions.findViewById(R.id.listView_filter_categories)).getChildCount());

		// Turning Clothes off hides Winter sale and Gift cards, and turning it back on restores
		// the full order. Computers is then left off.
		toggleCategory("Clothes");
		assertEquals(List.of("Laptops", "Shoes"), list());
		toggleCategory("Clothes");
		assertEquals(List.of("Winter sale", "Laptops", "Shoes", "Gift cards"), list());
		toggleCategory("Computers");

		click(R.id.button_arrow_up);
		assertEquals(View.GONE, promotions.findViewById(R.id.layout_filter).getVisibility());

		// Moving to the Personalize tab and reopening MainActivity must bring the Computers filter
		// back, so Laptops stays hidden.
		main.getTabHost().setCurrentTab(1);
		start(new Intent(context, MainActivity.class));
		assertEquals(List.of("Winter sale", "Shoes", "Gift cards"), list());
	}

	@Test
	public void aCategorysPromotionsKeepTheirOwnIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// The query's order is not relied on: the ids are sorted before being compared with 1, 3,
		// 4 and 6.
		for (Promotion promotion : DataBaseHelperSingleton.getInstance(context).getPromotionsInCategory(1)) ids.add(promotion.getId());
		Collections.sort(ids);
		assertEquals(List.of(1, 3, 4, 6), ids);
	}

	@Test
	public void nearestOnlyFollowsTheRadiusAndNeedsGps() {
		click(R.id.button_filter);
		click(R.id.button_distance);
		// With nearest only switched on at the starting radius, only Winter sale remains.
		click(R.id.toggleButtonDistance);
		assertEquals(List.of("Winter sale"), list());

		SeekBar seekBar = promotions.findViewById(R.id.seekBar_distance);
		// setProgress reports only a progress change, so the list and the radius label update at
		// once. The stop-tracking callback is then called by hand, as a finished drag would,
		// before the reopen checks that 20 was kept.
		seekBar.setProgress(20);
		assertEquals(List.of(), list());
		assertEquals("20", ((TextView) promotions.findViewById(R.id.textview_distance_layout)).getText().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

		main.getTabHost().setCurrentTab(1);
		start(new Intent(context, MainActivity.class));
		assertEquals("20", ((TextView) promotions.findViewById(R.id.textview_distance_layout)).getText().toString());
		assertEquals(List.of(), list());

		// With GPS off, the first click turns the restored toggle off and brings all four
		// promotions back. The second click tries to turn it on, is refused with a toast, and
		// leaves it unchecked.
		shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ToggleButton toggle = promotions.findViewById(R.id.toggleButtonDistance);
		toggle.performClick();
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals("GPS must be turned on", ShadowToast.getTextOfLatestToast());
		assertEquals(4, list().size());
	}

	@Test
	public void theRadiusBarKeepsItsRangeAfterAShorterRadius() {
		click(R.id.button_filter);
		click(R.id.button_distance);
		click(R.id.toggleButtonDistance);
		SeekBar seekBar = promotions.findViewById(R.id.seekBar_distance);
		// A radius of 150 is saved. After the reopen the bar's maximum must still be 300 and its
		// progress 150.
		seekBar.setProgress(150);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

		start(new Intent(context, MainActivity.class));
		seekBar = promotions.findViewById(R.id.seekBar_distance);
		assertEquals(300, seekBar.getMax());
		assertEquals(150, seekBar.getProgress());
	}

	@Test
	public void mapShowsLocationsAndOpensTheirPromotions() {
		click(R.id.imagebutton_map);
		assertEquals(View.VISIBLE, promotions.findViewById(R.id.layout_map).getVisibility());
		assertEquals(View.GONE, promotions.findViewById(R.id.listview_promotions).getVisibility());

		// Three markers, one per location. Two are picked by exact latitude; a marker not found
		// stays null and the clicks below would fail.
		List<Marker> markers = map().getMarkers();
		assertEquals(3, markers.size());
		Marker nearShop = null, midShop = null;
		for (Marker marker : markers) {
			if (marker.getPosition().latitude == 41.9976) nearShop = marker;
			if (marker.getPosition().latitude == 42.0100) midShop = marker;
		}

		// A location with two promotions opens the in-map list. A location with a single
		// promotion, nearShop here, opens its details directly with id 1.
		map().clickMarker(midShop);
		assertEquals(View.VISIBLE, promotions.findViewById(R.id.layout_promotions_location).getVisibility());
		ListView atLocation = promotions.findViewById(R.id.listview_promotions_location);
		assertEquals(List.of("Laptops", "Shoes"), titles(atLocation));
		map().clickMarker(nearShop);
		assertEquals(1, nextStarted().getIntExtra("promotionId", -1));
		// Row 1 of the location list is Shoes, promotion 5.
		atLocation.performItemClick(null, 1, 1);
		assertEquals(5, nextStarted().getIntExtra("promotionId", -1));
		click(R.id.button_close_location_promotions);
		assertEquals(View.GONE, promotions.findViewById(R.id.layout_promotions_location).getVisibility());

		click(R.id.button_list);
		assertEquals(View.VISIBLE, promotions.findViewById(R.id.listview_promotions).getVisibility());
		assertEquals(View.GONE, promotions.findViewById(R.id.layout_map).getVisibility());
	}

	@Test
	public void refreshReloadsTheListAndTheMap() {
		// Promotions 2 and 5 are removed from the database directly. Refresh must then show two
		// titles and two markers, since the location those two shared has no promotion left.
		DataBaseHelperSingleton.getInstance(context).deletePromotion(2);
		DataBaseHelperSingleton.getInstance(context).deletePromotion(5);
		click(R.id.btnRefresh);

		assertEquals(List.of("Winter sale", "Gift cards"), list());
		assertEquals(2, map().getMarkers().size());
		assertEquals("Promotions reloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backClosesTheFilterThenAsksThenLeaves() {
		// Back first closes an open filter, then shows a toast asking for another press, and only
		// that next press finishes MainActivity.
		click(R.id.button_filter);
		promotions.onBackPressed();
		assertEquals(View.GONE, promotions.findViewById(R.id.layout_filter).getVisibility());
		assertFalse(main.isFinishing());

		promotions.onBackPressed();
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		promotions.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void nearbyNotificationOpensThatPromotionsDetails() {
		// The Near_MSG extra carries a promotion id, and opening MainActivity with it starts
		// details for that id.
		start(new Intent(context, MainActivity.class).putExtra("Near_MSG", 5));

		Intent details = nextStarted();
		assertEquals(PromotionDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(5, details.getIntExtra("promotionId", -1));
	}
}
