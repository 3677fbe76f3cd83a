// Stand-in for Google Play services' location API (a host program on the device that does not run here).
package com.google.android.gms.location;

/**
 * create leaves every field zero, while Play services' create sets nonzero defaults.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval;
	long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}
}
