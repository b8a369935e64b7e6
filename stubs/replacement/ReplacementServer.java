// Stand-in for the two servers the app talks to, which can't be had here: the app's own server
// (string url_login; controllers login, address, service) and the geocoding web service that
// util/getLocationInfo calls. One JDK HttpServer on port 80 (runs and tests map the geocoding host
// names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts). Its answers come from the data files in
// stubs/data and from the requests it has stored.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the app's HTTP calls on port 80 from the tab-separated rows in stubs/data and from
 * requests kept in memory, and serves geocode queries through the same handler as the app's
 * controllers. Its geocoding replies copy only the outline of a Google Geocoding answer, results
 * with formatted_address, address_components and geometry.location, and a status that is only ever
 * OK or ZERO_RESULTS, with none of the place_id, viewport or other fields the real service adds.
 */
public class ReplacementServer {
	private static HttpServer server;
	private static List<String[]> users, addresses, taxis, places;
	/** Requests by sid, in the order they came. */
	private static final Map<String, Request> requests = new LinkedHashMap<String, Request>();

	static class Request {
		String sid, uid, district, address, time, plate, assigned;
		double lat, lon;
		boolean open = true;
		Map<String, String> fields;
	}

	/** Starts the server once and (re)loads its data, forgetting every stored request. */
	public static synchronized void start() throws IOException {
		users = read("users");
		addresses = read("addresses");
		taxis = read("taxis");
		places = read("places");
		requests.clear();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(80), 0);
			server.createContext("/", ReplacementServer::handle);
			server.start();
		}
	}

	/** The open request with that sid, or null. */
	public static synchronized Map<String, String> openRequest(String sid) {
		Request r = requests.get(sid);
		return r != null && r.open ? r.fields : null;
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/data/" + name + ".tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/maps/api/geocode/json")) {
				answer = geocode(form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			} else {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				Charset charset = type != null && type.contains("charset=")
						? Charset.forName(type.substring(type.indexOf("charset=") + 8)) : StandardCharsets.UTF_8;
				String body = new String(exchange.getRequestBody().readAllBytes(), charset);
				answer = app(path, form(body, charset));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Form or query fields; a field sent more than once counts once, with its last value. */
	private static Map<String, String> form(String text, Charset charset) {
		Map<String, String> fields = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
			}
		}
		return fields;
	}

	private static synchronized JSONObject app(String path, Map<String, String> in) throws JSONException {
		JSONObject out = new JSONObject();
		JSONArray data = new JSONArray();
		out.put("data", data);
		Request request = requests.get(in.get("sid"));
		switch (path) {
		case "/login/getbyemail": {
			String[] user = find(users, 1, in.get("email"));
			out.put("success", user != null);
			if (user != null) {
				data.put(new JSONObject().put("ssid", UUID.randomUUID().toString()).put("id", user[0]));
			}
			break;
		}
		case "/login/loginmonitor": {
			for (String[] user : users) {
				if (md5(user[2]).equals(in.get("user")) && md5(user[3]).equals(in.get("pass"))) {
					data.put(new JSONObject().put("ssid", UUID.randomUUID().toString()).put("id", user[0])
							.put("username", user[2]));
				}
			}
			out.put("total", data.length());
			break;
		}
		case "/address/view": {
			for (String[] a : addresses) {
				if (a[0].equals(in.get("uid"))) {
					data.put(new JSONObject().put("aid", Integer.parseInt(a[1])).put("anm", a[2]).put("addr", a[3])
							.put("lat", Double.parseDouble(a[4])).put("lon", Double.parseDouble(a[5])));
				}
			}
			out.put("success", true).put("total", data.length());
			break;
		}
		case "/address/create": {
			if (find(users, 0, in.get("uid")) == null) {
				out.put("success", false).put("message", "Usuario no registrado.");
				break;
			}
			Request r = new Request();
			r.sid = String.valueOf(1000 + requests.size() + 1);
			r.uid = in.get("uid");
			r.lat = Double.parseDouble(in.get("lat"));
			r.lon = Double.parseDouble(in.get("lon"));
			r.address = in.get("addrss");
			r.district = in.get("adrsnm");
			r.time = now();
			r.fields = in;
			requests.put(r.sid, r);
			data.put(new JSONObject().put("sid", r.sid).put("dtrq", r.time));
			out.put("success", true).put("message", "Solicitud " + r.sid + " recibida.");
			break;
		}
		case "/service/openedservice": {
			Request open = null;
			for (Request r : requests.values()) {
				if (r.open && r.uid.equals(in.get("uid"))) {
					open = r;
				}
			}
			if (open != null) {
				data.put(new JSONObject().put("sid", open.sid).put("lat", open.lat).put("lon", open.lon)
						.put("adrsn", open.district).put("adrsdr", open.address).put("dt", open.time));
			}
			out.put("total", data.length()).put("success", open != null)
					.put("message", open != null ? "Solicitud abierta." : "Sin solicitudes abiertas.");
			break;
		}
		case "/service/mymovil": {
			if (request != null && request.open && request.plate == null) {
				assignNearestFreeTaxi(request);
			}
			if (request != null && request.open && request.plate != null) {
				data.put(new JSONObject().put("plt", request.plate).put("dt", request.assigned));
			}
			out.put("total", data.length()).put("success", data.length() > 0)
					.put("message", data.length() > 0 ? "Movil asignado." : "Buscando movil.");
			break;
		}
		case "/service/mymovilpoint": {
			String[] taxi = request != null && request.plate != null ? find(taxis, 0, request.plate) : null;
			if (taxi != null) {
				data.put(new JSONObject().put("lat", Double.parseDouble(taxi[1])).put("lon", Double.parseDouble(taxi[2]))
						.put("dt", now()));
			}
			out.put("message", taxi != null ? "Posicion del movil." : "Sin movil.");
			break;
		}
		case "/service/cancel": {
			boolean cancelled = request != null && request.open;
			if (cancelled) {
				request.open = false;
			}
			out.put("success", cancelled).put("message", cancelled ? "Servicio cancelado." : "No hay solicitud abierta.");
			break;
		}
		default:
			out.put("success", false).put("message", "No existe " + path);
		}
		return out;
	}

	/** A taxi is free while no open request holds its plate. */
	private static void assignNearestFreeTaxi(Request request) {
		String[] nearest = null;
		for (String[] taxi : taxis) {
			boolean busy = false;
			for (Request r : requests.values()) {
				busy |= r.open && taxi[0].equals(r.plate);
			}
			if (!busy && (nearest == null || distance(taxi, 1, request.lat, request.lon) < distance(nearest, 1, request.lat, request.lon))) {
				nearest = taxi;
			}
		}
		if (nearest != null) {
			request.plate = nearest[0];
			request.assigned = now();
		}
	}

	/** address=: the places whose address holds every word asked for; latlng=: every place, nearest first. */
	private static synchronized JSONObject geocode(Map<String, String> in) throws JSONException {
		List<String[]> found = new ArrayList<String[]>();
		if (in.containsKey("latlng")) {
			final String[] point = in.get("latlng").split(",");
			// For a latlng query, every known place comes back, ranked by plain distance in
			// degrees from the point, whereas the real reverse geocoder returns only addresses at
			// or around that point.
			found.addAll(places);
			found.sort(Comparator.comparingDouble(p -> distance(p, 3, Double.parseDouble(point[0]), Double.parseDouble(point[1]))));
		} else {
			List<String> asked = words(in.get("address"));
			for (String[] place : places) {
				// An address matches only when every lowercased letter-or-digit word of the query
				// appears in the place's formatted address, so one misspelt or extra word gives
				// ZERO_RESULTS where the real service can still return a partial match.
				if (!asked.isEmpty() && words(place[0]).containsAll(asked)) {
					found.add(place);
				}
			}
		}
		JSONArray results = new JSONArray();
		for (String[] place : found) {
			// Each result carries just a sublocality and a locality component, while the real
			// service also lists the route, country and the other levels it knows.
			JSONArray components = new JSONArray()
					.put(new JSONObject().put("long_name", place[1]).put("types", new JSONArray().put("sublocality").put("political")))
					.put(new JSONObject().put("long_name", place[2]).put("types", new JSONArray().put("locality").put("political")));
			results.put(new JSONObject().put("formatted_address", place[0]).put("address_components", components)
					.put("geometry", new JSONObject().put("location",
							new JSONObject().put("lat", Double.parseDouble(place[3])).put("lng", Double.parseDouble(place[4])))));
		}
		return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static double distance(String[] row, int latColumn, double lat, double lon) {
		return Math.hypot(Double.parseDouble(row[latColumn]) - lat, Double.parseDouble(row[latColumn + 1]) - lon);
	}

	private static String[] find(List<String[]> rows, int column, String value) {
		for (String[] row : rows) {
			if (row[column].equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
