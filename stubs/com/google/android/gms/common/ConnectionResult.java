// Stand-in for Google Play services (a host program on the device that does not run here): the result of a connection.
package com.google.android.gms.common;

/**
 * Only the success code is defined here; Play services also defines error codes.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
