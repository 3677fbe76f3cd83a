// Stand-in for the promotions web API and the directions API, which cannot be had here: a small HTTP server on
// 127.0.0.1:80 (the JVM's hosts file points the app's host names at it), serving from a store loaded from a JSON
// data file and keeping what is posted.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The data file holds "Category", "Locations", "Promotion" (each with a base64 "Icon" and "Image"),
 * "PromotionLocation", "PromotionCategory" and "Visitors" (each with "EMail", "Password" as the app
 * sends it, "DeviceId", "DisabledCategories" as "2,5" and "GlobalNotificationsEnabled").
 */
public class ApiServer {
	private final JsonObject store;
	private final HttpServer server;

	public ApiServer(File dataFile) throws IOException {
		store = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		if (!store.has("Visitors")) store.add("Visitors", new JsonArray());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
	}

	public static ApiServer start(File dataFile) throws IOException {
		ApiServer apiServer = new ApiServer(dataFile);
		apiServer.server.start();
		return apiServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** The visitors as stored now, posted ones included. */
	public synchronized JsonArray visitors() {
		return store.getAsJsonArray("Visitors").deepCopy();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		boolean post = exchange.getRequestMethod().equals("POST");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonElement answer;
		if (post && path.equals("/api/Sync")) {
			answer = envelope(sync());
		} else if (!post && path.equals("/api/Visitor")) {
			answer = getVisitor(query.containsKey("Email") ? query.get("Email") : query.get("EMail"), query.get("Password"));
		} else if (post && path.equals("/api/Visitor")) {
			answer = envelope(postVisitor(JsonParser.parseString(body).getAsJsonObject()));
		} else if (!post && path.equals("/api/Promotion")) {
			answer = image(query.get("promotionId"));
		} else if (!post && path.equals("/maps/api/directions/json")) {
			answer = directions(query.get("origin"), query.get("destination"));
		} else {
			answer = null;
		}
		byte[] bytes = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static JsonObject envelope(JsonObject result) {
		JsonObject data = new JsonObject();
		data.add("result", result);
		JsonObject envelope = new JsonObject();
		envelope.add("Data", data);
		return envelope;
	}

	private JsonObject sync() {
		JsonObject result = new JsonObject();
		JsonArray promotions = new JsonArray();
		for (JsonElement element : store.getAsJsonArray("Promotion")) {
			JsonObject promotion = element.getAsJsonObject().deepCopy();
			promotion.remove("Image");
			promotions.add(promotion);
		}
		result.add("Promotion", promotions);
		for (String key : new String[] {"PromotionLocation", "PromotionCategory", "Category", "Locations"}) {
			result.add(key, store.getAsJsonArray(key));
		}
		return result;
	}

	private JsonObject findVisitor(String key, String value) {
		for (JsonElement element : store.getAsJsonArray("Visitors")) {
			JsonObject visitor = element.getAsJsonObject();
			if (visitor.has(key) && !visitor.get(key).isJsonNull() && visitor.get(key).getAsString().equalsIgnoreCase(value)) {
				return visitor;
			}
		}
		return null;
	}

	private JsonObject getVisitor(String email, String password) {
		JsonObject visitor = email == null || email.isEmpty() ? null : findVisitor("EMail", email);
		JsonObject answer = new JsonObject();
		JsonArray found = new JsonArray();
		if (visitor == null) {
			answer.addProperty("Status", 0);
			answer.add("ErrorMessage", null);
		} else if (!visitor.get("Password").getAsString().equals(password)) {
			answer.addProperty("Status", 2);
			answer.addProperty("ErrorMessage", "Wrong password");
		} else {
			answer.addProperty("Status", 1);
			answer.add("ErrorMessage", null);
			found.add(visitor);
		}
		answer.add("Visitor", found);
		return answer;
	}

	private JsonObject postVisitor(JsonObject posted) {
		String email = posted.has("EMail") ? posted.get("EMail").getAsString() : "";
		String deviceId = posted.has("DeviceId") ? posted.get("DeviceId").getAsString() : "";
		JsonObject visitor = email.isEmpty() ? findVisitor("DeviceId", deviceId) : findVisitor("EMail", email);
		JsonObject answer = new JsonObject();
		if (visitor != null && !email.isEmpty() && !visitor.get("Password").getAsString().equals(posted.get("Password").getAsString())) {
			answer.addProperty("Status", 0);
			answer.addProperty("ErrorMessage", "This email belongs to another visitor");
			return answer;
		}
		if (visitor == null) {
			visitor = new JsonObject();
			store.getAsJsonArray("Visitors").add(visitor);
		}
		StringBuilder disabled = new StringBuilder();
		for (JsonElement id : posted.getAsJsonArray("DisabledCategories")) {
			disabled.append(disabled.length() == 0 ? "" : ",").append(id.getAsInt());
		}
		visitor.addProperty("EMail", email);
		visitor.add("Password", posted.get("Password"));
		visitor.addProperty("DeviceId", deviceId);
		visitor.add("GlobalNotificationsEnabled", posted.get("GlobalNotificationsEnabled"));
		visitor.addProperty("DisabledCategories", disabled.toString());
		visitor.add("APNToken", posted.get("APNToken"));
		answer.addProperty("Status", 1);
		answer.addProperty("ErrorMessage", "");
		return answer;
	}

	private JsonArray image(String promotionId) {
		for (JsonElement element : store.getAsJsonArray("Promotion")) {
			JsonObject promotion = element.getAsJsonObject();
			if (promotion.get("Id").getAsString().equals(promotionId) && promotion.has("Image")) {
				JsonObject image = new JsonObject();
				image.add("Image", promotion.get("Image"));
				JsonArray answer = new JsonArray();
				answer.add(image);
				return answer;
			}
		}
		return null;
	}

	/** A route along the straight line from origin to destination, as one step. */
	private static JsonObject directions(String origin, String destination) {
		// Only "lat,lng" pairs are read, and the answer is always one straight step with status OK
		// and no distance or duration. The public Directions API also takes addresses or place
		// names, follows roads, reports distance and duration, and can answer other statuses such
		// as ZERO_RESULTS.
		String[] from = origin.split(",");
		String[] to = destination.split(",");
		StringBuilder points = new StringBuilder();
		long lat = 0, lng = 0;
		for (String[] point : new String[][] {from, to}) {
			long pointLat = Math.round(Double.parseDouble(point[0]) * 1e5);
			long pointLng = Math.round(Double.parseDouble(point[1]) * 1e5);
			encode(pointLat - lat, points);
			encode(pointLng - lng, points);
			lat = pointLat;
			lng = pointLng;
		}
		JsonObject polyline = new JsonObject();
		polyline.addProperty("points", points.toString());
		JsonObject step = new JsonObject();
		step.add("polyline", polyline);
		JsonArray steps = new JsonArray();
		steps.add(step);
		JsonObject leg = new JsonObject();
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject route = new JsonObject();
		route.add("legs", legs);
		route.add("overview_polyline", polyline);
		JsonArray routes = new JsonArray();
		routes.add(route);
		JsonObject answer = new JsonObject();
		answer.add("routes", routes);
		answer.addProperty("status", "OK");
		return answer;
	}

	/** The encoded polyline format: a zig-zag value sent in 5-bit chunks, each plus 63. */
	private static void encode(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
