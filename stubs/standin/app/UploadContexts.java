/*
 * Stand-in for the app's server's itinerary upload: POST /route/xy (the recorded points),
 * /route/poi (one POI, multipart, with its photo or video file) and /route/data (title,
 * description, duration, publish state), which finishes the itinerary as a route of the server.
 * It keeps what each user sends, for the user of the session cookie; without a valid session it
 * refuses (401, result KO), which the app takes as a failed upload.
 */
package standin.app;

import standin.Http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadContexts {

	/** One itinerary as a user sends it; route is the id of the route it became, once finished. */
	public static class Upload {
		public JsonObject xy, data;
		public final List<Poi> pois = new ArrayList<Poi>();
		public String route;
	}

	/** One POI: its text parts by name, and its file (null when it came without one). */
	public static class Poi {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public String fileName;
		public byte[] file;
	}

	private interface Step {
		void take(String user, Upload upload, HttpExchange exchange) throws IOException;
	}

	static void register(final AppServer app) {
		context(app, "/route/xy", true, (user, upload, exchange) -> upload.xy = json(app, exchange));
		context(app, "/route/poi", false, (user, upload, exchange) -> upload.pois.add(poi(exchange)));
		context(app, "/route/data", false, (user, upload, exchange) -> {
			upload.data = json(app, exchange);
			finish(app, user, upload);
		});
	}

	private static void context(final AppServer app, String path, final boolean fresh, final Step step) {
		app.server.createContext(path, exchange -> {
			String user = app.sessionUser(exchange);
			JsonObject reply = new JsonObject();
			reply.addProperty("result", user == null ? "KO" : "OK");
			if (user != null) {
				step.take(user, pending(app, user, fresh), exchange);
			}
			Http.send(exchange, user == null ? 401 : 200, "application/json", reply.toString().getBytes("UTF-8"));
		});
	}

	/** The user's unfinished upload; fresh (points of a new itinerary) starts a new one in its place. */
	private static Upload pending(AppServer app, String user, boolean fresh) {
		List<Upload> uploads = app.uploads.get(user);
		if (uploads == null) {
			uploads = new ArrayList<Upload>();
			app.uploads.put(user, uploads);
		}
		Upload last = uploads.isEmpty() ? null : uploads.get(uploads.size() - 1);
		if (last != null && last.route == null) {
			if (!fresh) {
				return last;
			}
			uploads.remove(last);
		}
		last = new Upload();
		uploads.add(last);
		return last;
	}

	private static JsonObject json(AppServer app, HttpExchange exchange) throws IOException {
		return app.gson.fromJson(new String(Http.read(exchange.getRequestBody()), "UTF-8"), JsonObject.class);
	}

	/** Reads a multipart/form-data body: file parts give the POI's file, the others its fields (UTF-8). */
	private static Poi poi(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String body = new String(Http.read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		Poi poi = new Poi();
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
			if (file.find()) {
				poi.fileName = file.group(1);
				poi.file = content;
			} else {
				poi.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return poi;
	}

	/** Makes the upload a route of its user: distance (km) along its points, duration in minutes, its POIs. */
	private static void finish(AppServer app, String user, Upload upload) {
		JsonObject data = upload.data.getAsJsonObject("data");
		JsonArray xy = upload.xy == null ? new JsonArray() : upload.xy.getAsJsonArray("xy");
		double km = 0;
		for (int i = 1; i < xy.size(); i++) {
			km += km(xy.get(i - 1).getAsJsonObject(), xy.get(i).getAsJsonObject());
		}
		AppServer.StoredRoute route = new AppServer.StoredRoute(String.valueOf(101 + app.routes.size()), user,
				data.get("title").getAsString(), data.has("description") ? data.get("description").getAsString() : "",
				System.currentTimeMillis() / 1000);
		route.distance = String.format(Locale.ROOT, "%.1f", km);
		route.duration = String.valueOf(Math.round(data.get("duration").getAsLong() / 60.0));
		route.poiNumber = String.valueOf(upload.pois.size());
		if (xy.size() > 0) {
			route.lat = xy.get(0).getAsJsonObject().get("lat").getAsDouble();
			route.lng = xy.get(0).getAsJsonObject().get("lng").getAsDouble();
		}
		app.routes.add(route);
		upload.route = route.id;
	}

	/** Great-circle distance in km between two points {lat, lng}. */
	private static double km(JsonObject a, JsonObject b) {
		double lat1 = Math.toRadians(a.get("lat").getAsDouble()), lat2 = Math.toRadians(b.get("lat").getAsDouble());
		double lng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(lng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}
}
