/*
 * Checks under Robolectric that the app starts into MainActivity with two tabs, and that the
 * details, pop-up and my-promotions screens open with the expected content. Host.reset runs before
 * each test so that launches do not share state. Host.loadData must run before details are opened,
 * because that screen looks up promotion 1 and expects the title "Winter sale".
 */
package mk.abix.promotioninmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import mk.abix.promotioninmotion.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void startReachesMainScreenWithBothTabsHostingTheirActivities() {
		MainActivity main = Host.launch();

		assertEquals(2, main.getTabWidget().getTabCount());
		assertTrue(main.getLocalActivityManager().getActivity(MainActivity.TAG_PROMOTIONS) instanceof PromotionsActivity);
		// Tab contents are created when a tab is first shown, so the test switches to tab 1 before
		// it looks up the settings activity.
		main.getTabHost().setCurrentTab(1);
		SettingsActivity settings = (SettingsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_SETTINGS);
		// The settings activity must be hosted by MainActivity rather than started on its own.
		assertTrue(settings.getParent() == main);
	}

	@Test
	public void detailsPopupAndMyPromotionsOpen() {
		Host.launch();
		Host.loadData();

		PromotionDetailsActivity details = Host.open(PromotionDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PromotionDetailsActivity.class).putExtra("promotionId", 1));
		assertEquals("Winter sale", ((TextView) details.findViewById(R.id.textView_promotion_name)).getText().toString());

		// A near-notification pop-up shows the item text and keeps the view-details button
		// visible. The alert pop-up in BackgroundJobsTest hides it.
		PopUpActivity popUp = Host.open(PopUpActivity.class, new Intent(RuntimeEnvironment.getApplication(), PopUpActivity.class)
				.putExtra(PopUpActivity.KEY_POPUP_TYPE, PopUpActivity.kPOPUP_TYPE_NEAR_NOTIFICATION)
				.putExtra(PopUpActivity.KEY_POPUP_ITEM_TEXT, "Winter sale"));
		assertEquals("Winter sale", ((TextView) popUp.findViewById(R.id.txtAlertText)).getText().toString());
		assertEquals(View.VISIBLE, popUp.findViewById(R.id.btnViewDetails).getVisibility());

		// setup runs create, start and resume, so a shown decor view means the screen built
		// without failing.
		assertTrue(Robolectric.buildActivity(MyPromotionsActivity.class).setup().get().getWindow().getDecorView().isShown());
	}
}
