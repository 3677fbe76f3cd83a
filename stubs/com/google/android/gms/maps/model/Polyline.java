// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): a line on the map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Only reads points and color from its options.
 */
public class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}
}
