/*
 * Stand-in for the app server's route lists (GET /routes...), favourites (/add/favourite/{id},
 * /remove/favourite/{id}) and route images (/image/route/{id}, a PNG it makes), answered from
 * AppServer's routes and favourites.
 */
package standin.app;

import standin.Http;
import standin.Png;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import it.audi.connectionbox.Constants;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.app.AppServer.StoredRoute;

/**
 * register mounts four handlers on the AppServer's HttpServer; routes and favourite read and
 * change the AppServer's routes and favourites, so a favourite added by one request shows in the
 * favourite flag of later /routes listings.
 */
public class RouteContexts {

	/** The colours of the route images, one picked by the route's id. */
	private static final int[] COLOURS = {0x3C78B4, 0x33A045, 0xC89B00, 0x8A52BC, 0x2AA198, 0xB05A28};

	public static void register(final AppServer app) {
		app.server.createContext("/routes", exchange -> routes(app, exchange));
		app.server.createContext("/add/favourite/", exchange -> favourite(app, exchange, true));
		app.server.createContext("/remove/favourite/", exchange -> favourite(app, exchange, false));
		app.server.createContext("/image/route/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring("/image/route/".length());
			if (find(app, id) == null) {
				Http.send(exchange, 404, "text/plain", new byte[0]);
			} else {
				// Math.abs of the remainder keeps the index within 0 to 5 for a negative hash too,
				// so each id always maps to the same colour.
				Http.send(exchange, 200, "image/png", Png.of(160, 90, COLOURS[Math.abs(id.hashCode() % COLOURS.length)]));
			}
		});
	}

	/**
	 * /routes/{featured|votati|ultimi|preferiti} and /routes with search, region or only offset page by
	 * offset; /routes without offset lists the session user's own routes, /routes/{id} those after id.
	 * Newest first; with lat and lng, nearest first.
	 */
	static void routes(AppServer app, HttpExchange exchange) throws IOException {
		String user = app.sessionUser(exchange);
		Set<String> favourites = app.favourites.containsKey(user) ? app.favourites.get(user) : Collections.<String>emptySet();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String key = exchange.getRequestURI().getPath().replaceFirst("^/routes/?", "");
		String search = query.get("search"), region = query.get("region");
		boolean mine = !query.containsKey("offset");
		List<StoredRoute> found = new ArrayList<StoredRoute>();
		for (int i = app.routes.size() - 1; i >= 0; i--) {
			StoredRoute route = app.routes.get(i);
			boolean listed;
			if (mine) {
				listed = route.owner.equals(user);
			} else if (key.equals("featured")) {
				listed = route.featured;
			} else if (key.equals("preferiti")) {
				listed = favourites.contains(route.id);
			} else {
				listed = (search == null || (route.title + " " + route.description).toLowerCase().contains(search.toLowerCase()))
						&& (region == null || route.region.equalsIgnoreCase(region));
			}
			if (listed) {
				found.add(route);
			}
		}
		if (key.equals("votati")) {
			Collections.sort(found, Comparator.comparingInt((StoredRoute route) -> -route.votes));
		}
		if (query.containsKey("lat") && query.containsKey("lng")) {
			final double lat = Double.parseDouble(query.get("lat")), lng = Double.parseDouble(query.get("lng"));
			Collections.sort(found, Comparator.comparingDouble((StoredRoute route) -> Math.hypot(route.lat - lat, route.lng - lng)));
		}
		int from;
		if (!mine) {
			from = Integer.parseInt(query.get("offset")) * Constants.ROUTES_FOR_PAGE;
		} else if (key.isEmpty()) {
			from = 0;
		} else {
			// A cursor id missing from the found routes gives an empty page; otherwise the page
			// begins at the route just after it.
			int cursor = found.indexOf(find(app, key));
			from = cursor < 0 ? found.size() : cursor + 1;
		}
		JsonArray channels = new JsonArray();
		for (StoredRoute route : found.subList(Math.min(from, found.size()), Math.min(from + Constants.ROUTES_FOR_PAGE, found.size()))) {
			JsonObject channel = app.gson.toJsonTree(route).getAsJsonObject();
			channel.addProperty("favourite", String.valueOf(favourites.contains(route.id)));
			if (route.image.isEmpty()) {
				channel.addProperty("image", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/image/route/" + route.id);
			}
			channels.add(channel);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("result", "OK");
		reply.add("channels", channels);
		Http.send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}

	/** Adds or removes a known route in the session user's favourites. */
	static void favourite(AppServer app, HttpExchange exchange, boolean add) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring(path.lastIndexOf('/') + 1);
		String user = app.sessionUser(exchange);
		JsonObject reply = new JsonObject();
		reply.addProperty("channelId", id);
		if (user != null && find(app, id) != null) {
			if (!app.favourites.containsKey(user)) {
				app.favourites.put(user, new LinkedHashSet<String>());
			}
			if (add) {
				app.favourites.get(user).add(id);
			} else {
				app.favourites.get(user).remove(id);
			}
			reply.addProperty("status", "OK");
		} else {
			reply.addProperty("status", "KO");
		}
		Http.send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}

	static StoredRoute find(AppServer app, String id) {
		for (StoredRoute route : app.routes) {
			if (route.id.equals(id)) {
				return route;
			}
		}
		return null;
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}
}
