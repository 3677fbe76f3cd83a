// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): makes marker icons.
package com.google.android.gms.maps.model;

/**
 * Wraps the id and loads no image.
 */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
