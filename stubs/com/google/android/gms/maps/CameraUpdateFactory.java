// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): makes camera moves. A move with no zoom keeps the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves. newLatLng stores zoom -1, and GoogleMap.moveCamera reads that as keeping the
 * current zoom.
 */
public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(new CameraPosition(target, zoom));
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(new CameraPosition(target, -1));
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}
}
