/*
 * Keeps one process-wide holder for the sync listener that GcmIntentService hands to
 * ServerSyncTask; the instance is created lazily under a lock, and the listener stays null until
 * set.
 */
package mk.abix.promotioninmotion;

import mk.abix.promotioninmotion.asynctask.ServerSyncTask;

public class ListenersSingleton{
	private static ListenersSingleton uniqInstance;
	ServerSyncTask.OnServerSync foregroundSyncListener = null;
	

	public static synchronized ListenersSingleton getInstance() {
		if (uniqInstance == null) {
			uniqInstance = new ListenersSingleton();
		}
		return uniqInstance;
	}

	public ServerSyncTask.OnServerSync getForegroundSyncListener() {
		return foregroundSyncListener;
	}

	public void setForegroundSyncListener(ServerSyncTask.OnServerSync foregroundSyncListener) {
		this.foregroundSyncListener = foregroundSyncListener;
	}
}
