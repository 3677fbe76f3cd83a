// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): what the camera shows.
package com.google.android.gms.maps.model;

/**
 * Holds only latLngBounds, with no corner points.
 */
public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
