// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): what a line is made of.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * width ignores its argument, and addAll copies the points one by one.
 */
public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
