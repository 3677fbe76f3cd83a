/*
 * Handles incoming Google Cloud Messaging intents on a worker thread. A GCM message whose
 * content-available extra is absent or 0 is shown twice: as a notification that opens MainActivity
 * with the text in Push_MSG, and as a push-message PopUpActivity. Any other value starts a
 * ServerSyncTask that reports to the foreground listener held by ListenersSingleton. Every path
 * ends by completing the wakeful intent.
 */
package mk.abix.promotioninmotion;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mk.abix.promotioninmotion.asynctask.ServerSyncTask;

public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this one id, so a new message replaces the previous one
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
				// The extra arrives as a string; when it is missing the default "0" selects the
				// notification branch, while e.g. "1" selects the sync branch.
				int haveContentAvailable = Integer.valueOf(extras.getString("content-available", "0"));
				if(haveContentAvailable == 0){
                    String alertString = extras.getString("alert");
					sendNotification(alertString);
				}else{
					/**
					 * Content-available notification. This means we have to sync again with server
					 * to get fresh data of promotion and load them in activity
					 */
					ServerSyncTask.OnServerSync onServerSyncListener = ListenersSingleton.getInstance().getForegroundSyncListener();
					// The listener is null until some component registers one in
					// ListenersSingleton.
					ServerSyncTask sync = new ServerSyncTask(getApplicationContext(), onServerSyncListener);
					sync.execute();
				}
			}
		}
		// Sits outside both checks, so it also runs for empty extras and for other message types.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

    // Put the GCM message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("Push_MSG", msg) , Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Promotion in Motion")
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(msg)
                        .setAutoCancel(true);

        // Add intent to show tabhost activity
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        // The popup repeats the notification text; its push-message type hides the view-details
        // button.
        showPopUpActivity(msg);
    }

    private void showPopUpActivity(String text) {
        Intent i = new Intent(getApplicationContext(), PopUpActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra(PopUpActivity.KEY_POPUP_TYPE, PopUpActivity.kPOPUP_TYPE_PUSH_MESSAGE);
        i.putExtra(PopUpActivity.KEY_POPUP_ITEM_TEXT, text);
        getApplicationContext().startActivity(i);
    }
    
    private void startAppIntent(Context context, String alertMsg) {}
}
