package mk.abix.promotioninmotion.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for tests and the start: Robolectric's own shadows only record tabs, so these
 * let TabHost, TabActivity and ActivityGroup run their real code, hosting each tab's activity,
 * and let a hosted activity see its parent.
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

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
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
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}
}
