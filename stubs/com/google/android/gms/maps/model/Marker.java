// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): a marker on the map.
package com.google.android.gms.maps.model;

/**
 * Only reads position and title from its options.
 */
public class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}
}
