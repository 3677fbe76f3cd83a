/*
 * Holds the Robolectric shadows the host needs, each nested class taking over one framework class.
 * Those with no @Implementation method only displace Robolectric's own shadow, so the framework's
 * code runs. The others override single methods, most calling the Robolectric shadow they extend
 * for the base result. Only OneLocationService keeps state, a static that Host.reset clears.
 */
package mk.abix.promotioninmotion.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for tests and the start: Robolectric's own shadows only record tabs, so these
 * let TabHost, TabActivity and ActivityGroup run their real code, hosting each tab's activity,
 * and let a hosted activity see its parent. Robolectric's Toast.makeText makes a toast with no
 * view, where a device of the app's target SDK gives the standard one: that view is added. And
 * Robolectric gives each context a LocationManager of its own; a device has one location service.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class CallThroughTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class CallThroughTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class CallThroughActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class CallThroughTabActivity extends ShadowActivity {
	}

	/**
	 * The class is hidden from the public SDK, so it is named as a string and marked as outside
	 * it.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is taken as an ordinary one, so no activity start goes down the SDK
			// sandbox path.
			return false;
		}
	}

	@Implements(Activity.class)
	public static class HostedActivity extends ShadowActivity {
		@RealObject
		Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// Robolectric's shadow knows only a parent it was told of. When an ActivityGroup
			// starts a child, Activity.attach stores the parent in the private mParent, which is
			// read here instead.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(Toast.class)
	public static class ToastWithView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			// transient_notification is the platform's internal toast layout, found by name
			// because it is not in android.R; were it missing, the id would be 0 and inflate would
			// throw.
			int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
			// Inflating through the given context applies its theme; with no root, no layout
			// params are made.
			View view = LayoutInflater.from(context).inflate(layout, null);
			((TextView) view.findViewById(android.R.id.message)).setText(text);
			toast.setView(view);
			return toast;
		}
	}

	/**
	 * Android's decodeFile answers null for a file it cannot decode, such as an icon the sync is
	 * still writing; Robolectric's own throws. Native graphics (the start's pictures) keep theirs.
	 */
	@Implements(value = BitmapFactory.class, shadowPicker = UndecodableFileIsNull.Picker.class)
	public static class UndecodableFileIsNull extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String pathName) {
			try {
				return ShadowBitmapFactory.decodeFile(pathName);
			} catch (RuntimeException e) {
				return null;
			}
		}

		public static class Picker extends GraphicsShadowPicker<Object> {
			public Picker() {
				// The first class serves legacy graphics and the second native graphics, picked by
				// Robolectric's graphics mode.
				super(UndecodableFileIsNull.class, ShadowNativeBitmapFactory.class);
			}
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class OneLocationService extends ShadowContextImpl {
		/**
		 * The field is static, so the application and every activity get the one manager. A fix
		 * simulated through the application's manager, as Host.placeDevice does, then reaches
		 * listeners registered through an activity.
		 */
		private static Object locationManager;

		/** Robolectric calls no @Resetter of a shadow listed in robolectric.properties: Host.reset calls this. */
		public static void reset() {
			locationManager = null;
		}

		@Implementation
		@Override
		protected Object getSystemService(String name) {
			// Context.getSystemService(Class) resolves the name and calls this, so class-based
			// lookups land here too; other services pass straight to Robolectric.
			if (!Context.LOCATION_SERVICE.equals(name)) return super.getSystemService(name);
			if (locationManager == null) locationManager = super.getSystemService(name);
			return locationManager;
		}
	}
}
