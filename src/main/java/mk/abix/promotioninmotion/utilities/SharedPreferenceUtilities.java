/*
 * Writes a single string, boolean or int value to the default shared preferences, with one commit
 * per call.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

/** Saves one value into the default shared preferences, which every reader uses. */
public class SharedPreferenceUtilities {

	public static void savePreferences(Context context, String key, String value) {
		// commit writes before it returns, so a value saved here can be read at once, but the
		// calling thread waits for the disk.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static void savePreferences(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void savePreferences(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
