package mk.abix.promotioninmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mk.abix.promotioninmotion.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		main.getTabHost().setCurrentTab(1);
		SettingsActivity settings = (SettingsActivity) main.getLocalActivityManager().getActivity(MainActivity.TAG_SETTINGS);
		assertTrue(settings.getParent() == main);
	}
}
