// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): the visible region, computed from the camera's target and zoom and the
// map's size in pixels (256 pixels show the whole world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Gives a linear estimate of the visible region, not the real Mercator projection. Before layout,
 * width and height are zero, so the region shrinks to the target point.
 */
public class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, camera.zoom));
		double halfLng = width * degreesPerPixel / 2;
		double halfLat = height * degreesPerPixel * Math.cos(Math.toRadians(camera.target.latitude)) / 2;
		LatLng target = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(target.latitude - halfLat, target.longitude - halfLng),
				new LatLng(target.latitude + halfLat, target.longitude + halfLng)));
	}
}
