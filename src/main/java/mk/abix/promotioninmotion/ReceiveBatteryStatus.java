/*
 * Handles battery-okay, boot-completed and external-apps-available broadcasts by starting
 * PimIntentService as a wakeful service, unless notifications are switched off in the default
 * preferences; any other action is ignored.
 */
package mk.abix.promotioninmotion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ReceiveBatteryStatus extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean is_battery_ok = intent.getAction().equals(Intent.ACTION_BATTERY_OKAY);
		
		// Will notify if device restarts
		boolean is_system_boot = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
		
        /*
         * Sent when applications on external storage become available again
         */
		boolean external_app_avail = intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		
		if( is_battery_ok || is_system_boot || external_app_avail ) {
			
			
			SharedPreferences sharedPreferences = PreferenceManager.
					getDefaultSharedPreferences(context);
			
			// A missing key counts as enabled, so the service starts until the user turns
			// notifications off.
			boolean receive_notifications = sharedPreferences.getBoolean
					("isGlobalNotificationsEnabled", true);
			
			if( receive_notifications ) {
				Intent service_intent = new Intent(context, PimIntentService.class);
				// The wake lock taken here is held until completeWakefulIntent is called for this
				// intent.
				startWakefulService(context, service_intent);
			}
			
		}

	}
}
