/*
 * Reads and writes the push registration id under GlobalVariables.PROPERTY_REG_ID in the default
 * shared preferences. SharedPreferenceUtilities writes to the same store, so getRegistrationId
 * sees what storeRegistrationId saved.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import mk.abix.promotioninmotion.GlobalVariables;

/** Keeps the push registration id. */
public class GCMUtilities {

	/** The stored registration id, or "" when the app has not registered yet. */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(GlobalVariables.PROPERTY_REG_ID, "");
	}

	public static void storeRegistrationId(Context context, String registrationId) {
		SharedPreferenceUtilities.savePreferences(context, GlobalVariables.PROPERTY_REG_ID, registrationId);
	}
}
