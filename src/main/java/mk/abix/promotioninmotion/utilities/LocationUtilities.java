/*
 * Gives the device's last known position and computes a destination point on a sphere of
 * EARTH_RADIUS metres.
 */
package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtilities {

	/**
	 * Mean Earth radius in metres. Dividing a range by it gives the angle at the centre.
	 */
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * The device's last known location, from GPS or else the network; (0, 0) when the device
	 * has none yet.
	 */
	public static LatLng getMyLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is asked first, and the network's last fix is used only when GPS has none. Neither
		// call requests a new fix.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			// (0, 0) is also a real coordinate, so callers cannot tell this fallback from an
			// actual fix there.
			return new LatLng(0, 0);
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * The point range metres away from point on the given bearing (degrees clockwise from
	 * north). Both points hold the latitude in x and the longitude in y.
	 */
	public static PointF calculateDerivedPosition(PointF point, double range, double bearing) {
		double latitude = Math.toRadians(point.x);
		double longitude = Math.toRadians(point.y);
		// For example, 1000 m gives 1000 / 6371000, about 0.000157 radians.
		double angularDistance = range / EARTH_RADIUS;
		double trueCourse = Math.toRadians(bearing);

		// Great-circle destination on a sphere. With bearing 0 the longitude term below is
		// atan2(0, positive) = 0, so the point moves due north by the angular distance.
		double newLatitude = Math.asin(Math.sin(latitude) * Math.cos(angularDistance)
				+ Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(trueCourse));
		double newLongitude = longitude + Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latitude),
				Math.cos(angularDistance) - Math.sin(latitude) * Math.sin(newLatitude));

		// Casting to float limits precision. Near 42 degrees, float steps are about 4e-6 degrees,
		// which is under half a metre.
		return new PointF((float) Math.toDegrees(newLatitude), (float) Math.toDegrees(newLongitude));
	}
}
