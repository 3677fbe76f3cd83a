/*
 * Builds a directions request URL from two points. Each coordinate is written with Java's default
 * double-to-text conversion, for example 41.99731.
 */
package mk.abix.promotioninmotion.utilities;

import com.google.android.gms.maps.model.LatLng;

public class DirectionsUtilities {

	/** The directions API's URL for a route from origin to dest. */
	public static String getDirectionsUrl(LatLng origin, LatLng dest) {
		return "http://maps.googleapis.com/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude
				+ "&destination=" + dest.latitude + "," + dest.longitude + "&sensor=false";
	}
}
