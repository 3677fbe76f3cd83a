/*
 * Drives the app's network jobs against the local web API server inherited from WithApi. It covers
 * the first sync after launch, syncs that get a bad response, the splash screen's fetch of stored
 * visitor settings, and the image download and route drawing on the details screen. Results are
 * read back through the database singleton, cache files, shared preferences, toasts and views.
 */
package mk.abix.promotioninmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.database.DataBaseHelperSingleton;
import mk.abix.promotioninmotion.datamodel.Promotion;
import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.WithApi;
import mk.abix.promotioninmotion.utilities.PiMUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs that use the network, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends WithApi {


	/**
	 * Collects the titles of every adapter item, not only the rows on screen. Each item must be a
	 * Promotion, and an empty adapter gives an empty list. Other test classes import this
	 * statically.
	 */
	static List<String> titles(ListView listView) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Promotion) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void promotionsTabSyncsAndListsActivePromotionsNearestFirst() {
		MainActivity main = Host.launch();
		Host.settle();

		// The Promotions tab is a child activity, fetched from MainActivity's LocalActivityManager
		// by its tag.
		PromotionsActivity promotions = (PromotionsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_PROMOTIONS);
		assertEquals(3, DataBaseHelperSingleton.getInstance(context).getCategories().size());
		// A synced category's icon is cached as a dot-prefixed file named by its id in the icon
		// directory.
		assertTrue(new File(GlobalVariables.DIRECTORY_ICON + "/.1.png").exists());
		assertEquals(List.of("Winter sale", "Laptops", "Shoes", "Gift cards"), titles((ListView) promotions.findViewById(R.id.listview_promotions)));
		assertEquals("Promotions reloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncWithAnUnreadableBodyOrAServerErrorLeavesTheDatabaseAsItWas() throws Exception {
		server.stop();
		server = null;
		// Runs twice, once with status 200 and once with 500, both with a body that is not JSON.
		// Neither pass may store categories or report a reload.
		for (int status : new int[] {200, 500}) {
			// Once the shared server is stopped, this one takes loopback port 80 and answers every
			// path the same way.
			HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			broken.createContext("/", exchange -> {
				byte[] body = "<html>not json</html>".getBytes();
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			broken.start();
			try {
				Host.launch();
				Host.settle();
			} finally {
				// Stopped in finally with no delay, so the port is free for the next pass even
				// when the launch throws.
				broken.stop(0);
			}
			assertEquals(0, DataBaseHelperSingleton.getInstance(context).getCategories().size());
			assertFalse("Promotions reloaded".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void splashFetchesTheStoredVisitorsSettings() {
		// Stores an email and the MD5 of a password as the Personalize tab does, so the splash has
		// an account to look up.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("email", "ana+promos@example.com").putString("password", PiMUtilities.md5("secret")).commit();

		Robolectric.buildActivity(SplashScreen.class).setup();
		Host.settle();

		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("disabledCategories", null));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isGlobalNotificationsEnabled", true));
	}

	@Test
	public void detailsDownloadTheLargeImageAndDrawTheRoute() {
		Host.launch();
		// After Host.loadData the large-image cache file is asserted absent, so the file checked
		// later can only have been written by opening details.
		Host.loadData();
		Promotion promotion = DataBaseHelperSingleton.getInstance(context).getPromotion(1);
		assertFalse(new File(promotion.getLargePromoCachePath()).exists());

		PromotionDetailsActivity details = Host.open(PromotionDetailsActivity.class,
				new Intent(context, PromotionDetailsActivity.class).putExtra("promotionId", 1));
		Host.settle();

		assertTrue(new File(promotion.getLargePromoCachePath()).exists());
		assertTrue(((ImageView) details.findViewById(R.id.imageView_promotion_promo_image)).getDrawable() instanceof BitmapDrawable);
		List<Polyline> route = ((MapFragment) details.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines();
		assertEquals(1, route.size());
		// The route's last point is checked against latitude 41.9976 within 1e-5, and its colour
		// against the directionsColor resource.
		LatLng end = route.get(0).getPoints().get(route.get(0).getPoints().size() - 1);
		assertEquals(41.9976, end.latitude, 1e-5);
		assertEquals(context.getResources().getColor(R.color.directionsColor), route.get(0).getColor());
	}
}
