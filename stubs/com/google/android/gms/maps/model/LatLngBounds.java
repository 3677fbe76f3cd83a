// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): a box.
package com.google.android.gms.maps.model;

/**
 * Builder.include ignores its point, and Builder has no build.
 */
public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static class Builder {
		public Builder include(LatLng point) {
			return this;
		}
	}
}
