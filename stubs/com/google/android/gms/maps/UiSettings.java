// Stand-in for Google Play services' maps (a renderer in a host program on the device that does not run here): the map's controls.
package com.google.android.gms.maps;

/**
 * Only stores the zoom-controls flag.
 */
public class UiSettings {
	boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
