// Stand-in for Google Play services' push messaging (a host program and a server that do not run here).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * register never uses the network, and getInstance makes a new object each call; GCM keeps one
 * instance.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_GCM = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The registration id is made from the sender id and the package. */
	public String register(String... senderIds) throws IOException {
		return "reg-" + String.join("-", senderIds) + "-" + context.getPackageName();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_GCM;
	}
}
