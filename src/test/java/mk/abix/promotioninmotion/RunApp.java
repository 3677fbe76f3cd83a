/*
 * Starts the API server, opens the splash screen, then keeps opening whichever activity was
 * started next until none is left, calling show on each screen and finally on the Personalize tab.
 */
package mk.abix.promotioninmotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import apistub.ApiServer;
import mk.abix.promotioninmotion.host.Host;
import mk.abix.promotioninmotion.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the Android launcher's part under Robolectric. It brings up the web API
 * stand-in with the sample data, opens the launcher activity, lets the splash pass, opens each
 * activity the app asks for, and prints and pictures (target/screens) each screen.
 * Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		Host.reset();
		// The server serves the sample data file for the whole walk and is stopped in the finally
		// block.
		ApiServer server = ApiServer.start(new File("stubs/sample-data.json"));
		try {
			Host.placeDevice();

			Activity current = Robolectric.buildActivity(SplashScreen.class).setup().get();
			show(current, "SplashScreen");
			// Two seconds of idle time let the splash start its next activity.
			Host.idle(2000);
			Intent next;
			// Each started intent names its activity class. The loop opens it, settles, shows it,
			// and stops when the queue is empty, leaving current as the last screen opened.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Host.open(type, next);
				Host.settle();
				show(current, type.getSimpleName());
			}
			// Only when the walk ends on MainActivity is the Personalize tab shown as well.
			if (current instanceof MainActivity) {
				((MainActivity) current).getTabHost().setCurrentTab(1);
				Host.settle();
				show(current, "MainActivity-Personalize");
			}
		} finally {
			// Stopped in finally, so it ends even when opening or picturing a screen throws.
			server.stop();
		}
	}

	/**
	 * Prints the activity's texts joined by a bar, then writes its picture under target/screens
	 * using the given name.
	 */
	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + ": " + String.join(" | ", Screens.texts(activity)));
		File png = new File("target/screens/" + name + ".png");
		Screens.picture(activity, png);
		System.out.println("   picture: " + png);
	}
}
