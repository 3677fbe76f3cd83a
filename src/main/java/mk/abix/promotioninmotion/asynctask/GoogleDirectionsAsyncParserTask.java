/*
 * Parses a directions JSON answer off the main thread and then draws it on a map. doInBackground
 * walks routes, then legs, then steps. It decodes each step's encoded polyline with decodePolyline
 * and joins the points into one path per route. onPostExecute then adds one polyline per path on
 * the UI thread. The context is used only to read the line colour, and googleMap must still be
 * usable when the task finishes.
 */
package mk.abix.promotioninmotion.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mk.abix.promotioninmotion.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the routes of a directions API answer, joining the encoded polylines of each route's
 * steps, and draws each route on the map.
 */
public class GoogleDirectionsAsyncParserTask extends AsyncTask<String, Void, List<List<LatLng>>> {

	private final Context context;
	private final GoogleMap googleMap;

	public GoogleDirectionsAsyncParserTask(Context context, GoogleMap googleMap) {
		this.context = context;
		this.googleMap = googleMap;
	}

	@Override
	protected List<List<LatLng>> doInBackground(String... jsonData) {
		List<List<LatLng>> routes = new ArrayList<List<LatLng>>();
		try {
			// Only the first string passed to execute is read. A JSONException keeps the routes
			// completed before it and drops the route being parsed.
			JSONArray jRoutes = new JSONObject(jsonData[0]).getJSONArray("routes");
			for (int i = 0; i < jRoutes.length(); i++) {
				List<LatLng> path = new ArrayList<LatLng>();
				JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
				for (int j = 0; j < jLegs.length(); j++) {
					JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
					for (int k = 0; k < jSteps.length(); k++) {
						String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
						path.addAll(decodePolyline(polyline));
					}
				}
				// All legs of a route share one path, so each route becomes a single polyline.
				routes.add(path);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return routes;
	}

	@Override
	protected void onPostExecute(List<List<LatLng>> routes) {
		for (List<LatLng> path : routes) {
			// The width is 8 screen pixels, and the colour resource is looked up again for each
			// route.
			googleMap.addPolyline(new PolylineOptions().addAll(path).width(8)
					.color(context.getResources().getColor(R.color.directionsColor)));
		}
	}

	/** Decodes the encoded polyline format: zig-zag deltas of 1e-5 degrees in 5-bit chunks. */
	static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int d = 0; d < 2; d++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 holds 5 data bits and the continuation bit 0x20. For
					// example, 'A' gives b = 2, which ends the value with result 2.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zig-zag sign: result 2 is even and gives +1, while '@' gives result 1, which is
				// odd and gives ~0 = -1.
				delta[d] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			// Deltas add up, so each point is relative to the one before it and the first is
			// relative to (0, 0). A delta of 1 moves the point by 1 / 1E5 = 0.00001 degrees.
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return points;
	}
}
