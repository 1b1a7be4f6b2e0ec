/*
 * Stand-in for the taxi company's servers, the geocoder and the directions service, which can't be
 * had here: the provision server (accounts, favorites, past orders, the dispatch area of a
 * position, the last order), the dispatch server (street and city suggestions, orders, their
 * status, the taxi's position, cancelling), the reverse geocoder and the directions service (the
 * distance and duration between two points), all on one plain JDK HTTP server on 127.0.0.1, with
 * the same answers over HTTPS on a second port, the only one that takes accounts. It keeps its
 * data in memory, seeded from data.json beside it, and computes each answer from what it was sent
 * and what it keeps. A dispatcher stand-in moves each order on as its status is polled,
 * and its taxi comes closer to the pickup at each position request until it arrives and the order
 * ends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	static final String IP = "127.0.0.1";
	static final double BASE_FARE = 150, FARE_PER_KM = 80, GEOCODER_RANGE_KM = 0.15, CITY_SPEED_KMH = 30;
	/** The taxi starts this far (degrees) from the pickup and needs TAXI_LEGS position requests to arrive. */
	static final double TAXI_OFFSET = 0.006;
	static final int TAXI_LEGS = 3, CANCEL_SECONDS = 60;
	static final String[] USER_KEYS = { "first_name", "last_name", "address", "city", "phone_number", "email", "password" };
	static final String[] ROUTE_KEYS = { "user_id", "group_id", "from_address", "from_house_no", "from_city", "to_address",
			"to_house_no", "to_city", "passenger_count", "details", "from_lat", "from_lng" };
	/** These carry an email and a password: only HTTPS takes them. */
	static final List<String> ACCOUNT_PATHS = Arrays.asList("registerUser", "logInUser", "updateUser");

	static StandInServer instance;

	HttpServer http;
	HttpsServer https;
	int port;
	List<JSONObject> areas, addresses, taxis;
	List<Object> blacklistedPhoneNumbers, blockedImeis;
	List<JSONObject> users = new ArrayList<JSONObject>();
	List<JSONObject> favorites = new ArrayList<JSONObject>();
	List<JSONObject> orders = new ArrayList<JSONObject>();
	int lastId = 0;
	int lastServiceNumber = 100000;

	/**
	 * Starts listening on 127.0.0.1 at the port, and for HTTPS at httpsPort with the JVM's default
	 * key (javax.net.ssl.keyStore); the data stays from an earlier start.
	 */
	public static synchronized void start(int port, int httpsPort) throws IOException, JSONException, NoSuchAlgorithmException {
		if (instance == null) {
			JSONObject data = new JSONObject(new String(StandInServer.class.getResourceAsStream("data.json").readAllBytes(),
					StandardCharsets.UTF_8));
			instance = new StandInServer();
			instance.areas = list(data, "areas");
			instance.addresses = list(data, "addresses");
			instance.taxis = list(data, "taxis");
			instance.blacklistedPhoneNumbers = list(data, "blacklisted_phone_numbers");
			instance.blockedImeis = list(data, "blocked_imeis");
		}
		if (instance.http == null) {
			instance.port = port;
			instance.http = HttpServer.create(new InetSocketAddress(IP, port), 0);
			instance.http.createContext("/", instance);
			instance.http.start();
			instance.https = HttpsServer.create(new InetSocketAddress(IP, httpsPort), 0);
			instance.https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			instance.https.createContext("/", instance);
			instance.https.start();
		}
	}

	public static synchronized void stop() {
		if (instance != null && instance.http != null) {
			instance.http.stop(0);
			instance.http = null;
			instance.https.stop(0);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String> path = new ArrayList<String>();
		for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
			if (!segment.isEmpty()) {
				path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			}
		}
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

		JSONObject answer;
		try {
			synchronized (this) {
				answer = path.isEmpty() || ACCOUNT_PATHS.contains(path.get(0)) && !(exchange instanceof HttpsExchange) ? null
						: answer(path, form, exchange.getRequestHeaders().getFirst("imei"));
			}
		} catch (Exception ex) {
			answer = null;
		}
		byte[] body = (answer == null ? "{\"response\":\"badRequest\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	JSONObject answer(List<String> path, Map<String, String> form, String imei) throws JSONException {
		switch (path.get(0)) {
		// Provision server
		case "registerUser": {
			if (userByEmail(form.get("email")) != null) {
				return response("userExists");
			}
			users.add(fillUser(new JSONObject().put("id", String.valueOf(++lastId)), form));
			return response("ok");
		}
		case "logInUser": {
			JSONObject user = userByEmail(form.get("email"));
			if (user == null || !user.getString("password").equals(form.get("password"))) {
				return response("invalidUserOrPassword");
			}
			return response("ok").put("data", new JSONArray().put(profile(user)));
		}
		case "updateUser": {
			JSONObject user = find(users, "id", form.get("user_id"));
			if (user == null) {
				return response("notFound");
			}
			return response("ok").put("data", new JSONArray().put(profile(fillUser(user, form))));
		}
		case "resetPassword": {
			int matches = 0;
			for (JSONObject user : users) {
				if (user.getString("email").equalsIgnoreCase(form.get("email")) && user.getString("phone_number").equals(form.get("phone_number"))) {
					matches++;
				}
			}
			return response(matches == 1 ? "restorePasswordSent" : "invalidMailOrPhoneNumber");
		}
		case "getGroupIdByUserPosition": {
			JSONObject area = areaAt(Double.parseDouble(path.get(2)), Double.parseDouble(path.get(3)));
			return area == null ? response("notFound") : routing(response("ok"), area);
		}
		case "getGroups": {
			JSONArray groups = new JSONArray();
			for (JSONObject area : areas) {
				groups.put(routing(new JSONObject().put("city", area.getString("city")), area));
			}
			return response("ok").put("data", groups);
		}
		case "GetLastServiceRegistration": {
			JSONArray active = new JSONArray();
			JSONObject order = lastOrder(path.get(2));
			if (order != null && !order.getBoolean("ended")) {
				active.put(routing(new JSONObject().put("service_number", order.getString("service_number")), area(order.getString("group_id"))));
			}
			return response("ok").put("data", active);
		}
		case "getFavorites": {
			JSONArray routes = new JSONArray();
			for (JSONObject favorite : favorites) {
				if (favorite.getString("user_id").equals(path.get(1))) {
					routes.put(routing(new JSONObject(favorite.toString()), area(favorite.getString("group_id"))));
				}
			}
			return response("ok").put("data", routes);
		}
		case "insertFavorite": {
			if (area(form.get("group_id")) == null) {
				return response("notFound");
			}
			JSONObject favorite = new JSONObject().put("id", String.valueOf(++lastId));
			for (String key : ROUTE_KEYS) {
				favorite.put(key, form.get(key));
			}
			favorites.add(favorite);
			return response("ok").put("id", favorite.getString("id"));
		}
		case "deleteFavorites": {
			JSONObject favorite = find(favorites, "id", path.get(2));
			if (favorite == null || !favorite.getString("user_id").equals(path.get(1))) {
				return response("notFound");
			}
			favorites.remove(favorite);
			return response("ok");
		}
		case "getMyServices": {
			JSONArray services = new JSONArray();
			for (JSONObject order : orders) {
				if (order.getString("user_id").equals(path.get(1))) {
					JSONObject service = new JSONObject();
					for (String key : new String[] { "from_address", "from_house_no", "from_city", "to_address", "to_house_no", "to_city", "time_entered" }) {
						service.put(key, order.getString(key));
					}
					services.put(service.put("group_name", area(order.getString("group_id")).getString("group_name"))
							.put("price", String.valueOf(Math.round(fare(order)))).put("currency", "RSD"));
				}
			}
			return response("ok").put("final_data", services);
		}
		// Dispatch server
		case "getStreetSuggest":
		case "getCitySuggest": {
			boolean streets = path.get(0).equals("getStreetSuggest");
			JSONObject area = streets ? area(path.get(1)) : null;
			String text = path.get(path.size() - 1).toLowerCase();
			TreeSet<String> names = new TreeSet<String>();
			for (JSONObject address : addresses) {
				String name = address.getString(streets ? "street" : "city");
				if (name.toLowerCase().contains(text) && (!streets || area != null && area.getString("city").equals(address.getString("city")))) {
					names.add(name);
				}
			}
			JSONArray suggestions = new JSONArray();
			for (String name : names) {
				suggestions.put(new JSONObject().put("street", name));
			}
			return response("ok").put("data", suggestions);
		}
		case "registerService": {
			if (blacklistedPhoneNumbers.contains(form.get("phone_number"))) {
				return response("userBlacklisted");
			}
			if (blockedImeis.contains(imei)) {
				return response("imeiBlocked");
			}
			if (area(form.get("group_id")) == null) {
				return response("notFound");
			}
			JSONObject order = new JSONObject(form).put("service_number", String.valueOf(++lastServiceNumber)).put("step", 0)
					.put("ended", false).put("time_entered", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			orders.add(order);
			return response("ok").put("service_number", order.getString("service_number"));
		}
		case "fetchServiceStatus": {
			JSONObject order = lastOrder(path.get(1));
			if (order == null) {
				return response("noActiveServices");
			}
			JSONArray taxi = new JSONArray();
			// Step 0: the user's last order has ended. Else waiting (1), offered (2), a taxi assigned (3).
			if (!order.getBoolean("ended")) {
				order.put("step", Math.min(order.getInt("step") + 1, 3));
				if (order.getInt("step") == 3) {
					if (!order.has("vehicle")) {
						assignTaxi(order);
					}
					taxi.put(taxi(order));
				}
			}
			return response("ok").put("service_step", order.getBoolean("ended") ? 0 : order.getInt("step"))
					.put("service_number", order.getString("service_number")).put("service", taxi);
		}
		case "getGPSposition": {
			JSONObject order = find(orders, "service_number", path.get(1));
			JSONArray taxi = new JSONArray();
			if (order != null && !order.getBoolean("ended") && order.has("vehicle")) {
				order.put("legs_left", order.getInt("legs_left") - 1);
				if (order.getInt("legs_left") == 0) {
					order.put("ended", true); // arrived
				} else {
					taxi.put(taxi(order));
				}
			}
			return response("ok").put("data", taxi);
		}
		case "cancelService": {
			JSONObject order = find(orders, "service_number", path.get(1));
			if (order == null || order.getBoolean("ended") || !order.getString("user_id").equals(path.get(2))) {
				return response("notFound");
			}
			order.put("ended", true);
			return response("ok");
		}
		// Geocoder
		case "geocode": {
			// Unlike the Geocoding API, which resolves a point against its own map data and lists
			// results with many component types, this stub knows only the seeded addresses. It
			// picks the nearest one within GEOCODER_RANGE_KM (0.15 km), and because the test is
			// <=, a later address at equal distance wins. It answers with one result holding just
			// route, street_number and locality, or ZERO_RESULTS when no address is in range.
			String[] latlng = form.get("latlng").split(",");
			JSONObject nearest = null;
			double nearestKm = GEOCODER_RANGE_KM;
			for (JSONObject address : addresses) {
				double km = km(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), address.getDouble("lat"), address.getDouble("lng"));
				if (km <= nearestKm) {
					nearest = address;
					nearestKm = km;
				}
			}
			if (nearest == null) {
				return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
			}
			JSONArray components = new JSONArray().put(component(nearest.getString("street"), "route"))
					.put(component(nearest.getString("house_no"), "street_number")).put(component(nearest.getString("city"), "locality"));
			return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("address_components", components)));
		}
		// Directions
		case "directions": {
			String[] origin = form.get("origin").split(" "), destination = form.get("destination").split(" ");
			double lat1 = Double.parseDouble(origin[0]), lng1 = Double.parseDouble(origin[1]);
			double lat2 = Double.parseDouble(destination[0]), lng2 = Double.parseDouble(destination[1]);
			// Unlike the Directions API, which measures along roads and gives each leg its steps
			// and a polyline, this stub returns one route of one leg. Its distance is the
			// great-circle distance from km(), and its duration assumes a flat CITY_SPEED_KMH. For
			// example, 3 km gives 3000 m, "3.0 km", 360 s and "6 mins". The minutes text never
			// drops below 1.
			double km = km(lat1, lng1, lat2, lng2);
			long seconds = Math.round(km / CITY_SPEED_KMH * 3600);
			JSONObject leg = new JSONObject().put("start_location", new JSONObject().put("lat", lat1).put("lng", lng1))
					.put("end_location", new JSONObject().put("lat", lat2).put("lng", lng2))
					.put("distance", new JSONObject().put("value", Math.round(km * 1000)).put("text", Math.round(km * 10) / 10.0 + " km"))
					.put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins"));
			return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
		}
		}
		return null;
	}

	static JSONObject response(String response) throws JSONException {
		return new JSONObject().put("response", response);
	}

	static JSONObject component(String name, String type) throws JSONException {
		return new JSONObject().put("long_name", name).put("types", new JSONArray().put(type));
	}

	JSONObject fillUser(JSONObject user, Map<String, String> form) throws JSONException {
		for (String key : USER_KEYS) {
			user.put(key, form.get(key));
		}
		return user.put("house_no", form.get("house_number"));
	}

	static JSONObject profile(JSONObject user) throws JSONException {
		JSONObject profile = new JSONObject(user.toString());
		profile.remove("password");
		return profile;
	}

	JSONObject userByEmail(String email) throws JSONException {
		for (JSONObject user : users) {
			if (user.getString("email").equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	JSONObject lastOrder(String user_id) throws JSONException {
		JSONObject last = null;
		for (JSONObject order : orders) {
			if (order.getString("user_id").equals(user_id)) {
				last = order;
			}
		}
		return last;
	}

	JSONObject area(String group_id) throws JSONException {
		return find(areas, "group_id", group_id);
	}

	JSONObject areaAt(double lat, double lng) throws JSONException {
		for (JSONObject area : areas) {
			if (km(lat, lng, area.getDouble("lat"), area.getDouble("lng")) <= area.getDouble("radius_km")) {
				return area;
			}
		}
		return null;
	}

	/**
	 * Where the area's dispatch server is (this one) and its rules.
	 */
	JSONObject routing(JSONObject json, JSONObject area) throws JSONException {
		for (String key : new String[] { "group_id", "group_name", "fix_dispatch_queue", "destination_required" }) {
			json.put(key, area.getString(key));
		}
		return json.put("server_ip", IP).put("server_port", String.valueOf(port));
	}

	/**
	 * The area's taxis take the orders in turn.
	 */
	void assignTaxi(JSONObject order) throws JSONException {
		List<JSONObject> areaTaxis = new ArrayList<JSONObject>();
		for (JSONObject taxi : taxis) {
			if (taxi.getString("group_id").equals(order.getString("group_id"))) {
				areaTaxis.add(taxi);
			}
		}
		order.put("vehicle", areaTaxis.get(order.getInt("service_number") % areaTaxis.size()).getString("vehicle"))
				.put("legs_left", TAXI_LEGS).put("assigned_at", System.currentTimeMillis());
	}

	static JSONObject taxi(JSONObject order) throws JSONException {
		double part = TAXI_OFFSET * order.getInt("legs_left") / TAXI_LEGS;
		long seconds = CANCEL_SECONDS - (System.currentTimeMillis() - order.getLong("assigned_at")) / 1000;
		return new JSONObject().put("lat", order.getDouble("from_lat") + part).put("lng", order.getDouble("from_lng") + part)
				.put("vehicle", order.getString("vehicle")).put("cancel_seconds_left", Math.max(0, seconds));
	}

	/**
	 * A base fare, plus a rate per km from the pickup to the destination when the destination is a
	 * known address.
	 */
	double fare(JSONObject order) throws JSONException {
		for (JSONObject address : addresses) {
			if (address.getString("street").equalsIgnoreCase(order.getString("to_address")) && address.getString("house_no").equals(order.getString("to_house_no"))
					&& address.getString("city").equalsIgnoreCase(order.getString("to_city"))) {
				return BASE_FARE + FARE_PER_KM * km(order.getDouble("from_lat"), order.getDouble("from_lng"), address.getDouble("lat"), address.getDouble("lng"));
			}
		}
		return BASE_FARE;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static JSONObject find(List<JSONObject> items, String key, String value) throws JSONException {
		for (JSONObject item : items) {
			if (item.getString(key).equals(value)) {
				return item;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(JSONObject json, String key) throws JSONException {
		List<T> items = new ArrayList<T>();
		JSONArray array = json.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			items.add((T) array.get(i));
		}
		return items;
	}

	static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}
}
