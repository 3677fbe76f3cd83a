/*
 * Starts LocationTrackingService from a background worker whenever an intent arrives, then
 * completes the wakeful intent through ReceiveBatteryStatus. Every intent starts the service the
 * same way; the incoming intent's action and extras are not read.
 */
package mk.abix.promotioninmotion;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import mk.abix.promotioninmotion.location.LocationTrackingService;

public class PimIntentService extends IntentService {

    public PimIntentService() {
        super("PimIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
            Log.d("PimIntentService", "STARTING LOCATION TRACKING SERVICE");
            
            Intent locationTrackingServiceIntent = new Intent(this, LocationTrackingService.class);
            startService(locationTrackingServiceIntent);
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ReceiveBatteryStatus.completeWakefulIntent(intent);
    }
}
