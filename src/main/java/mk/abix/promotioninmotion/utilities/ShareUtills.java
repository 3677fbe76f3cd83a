/*
 * Tells whether the package named by TWITTER_PACKAGE is installed by asking the package manager
 * for its info. A missing package throws NameNotFoundException, which becomes false.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class ShareUtills {

	public static final String TWITTER_PACKAGE = "com.twitter.android";

	public static boolean isTwitterAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
