// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): a marker's icon.
package com.google.android.gms.maps.model;

/**
 * Just keeps the resource id.
 */
public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
