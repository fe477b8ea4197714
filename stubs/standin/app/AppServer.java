/*
 * Stand-in for the app's own server (login, routes, route upload, favourites), on this machine.
 * It keeps its own users and answers from what it holds and what it is sent.
 */
package standin.app;

import standin.Http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppServer {

	/** The salt that the app appends to a password before hashing it. */
	static final String SALT = "lUtuPs5L2";

	public static class User {
		final String password, displayName, eui, x2tvUsername;
		final int accessLevel;

		User(String password, int accessLevel, String displayName, String eui, String x2tvUsername) {
			this.password = password;
			this.accessLevel = accessLevel;
			this.displayName = displayName;
			this.eui = eui;
			this.x2tvUsername = x2tvUsername;
		}
	}

	/**
	 * A route as /routes lists it (the fields of the app's Route); transient fields are the
	 * stand-in's own.
	 */
	public static class StoredRoute {
		public String id, title, username, description, creationDate;
		String distance = "0", distancemeasure = "km", duration = "0", durationmeasure = "min", poiNumber = "0", image = "", favourite;
		transient String owner, region = "";
		transient double lat, lng;
		transient int votes;
		transient boolean featured;

		StoredRoute(String id, String owner, String title, String description, long creationDate) {
			this.id = id;
			this.owner = owner;
			this.username = owner;
			this.title = title;
			this.description = description;
			this.creationDate = String.valueOf(creationDate);
		}
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Every route, oldest first. */
	public final List<StoredRoute> routes = new ArrayList<StoredRoute>();
	/** Username to the ids of that user's favourite routes. */
	final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	/** Session cookie value to username. */
	final Map<String, String> sessions = new LinkedHashMap<String, String>();
	/** Username to the itineraries that user has uploaded, oldest first (UploadContexts). */
	public final Map<String, List<UploadContexts.Upload>> uploads = new HashMap<String, List<UploadContexts.Upload>>();
	final HttpServer server;
	final Gson gson = new Gson();

	public AppServer() throws IOException {
		users.put("mario", new User("rossi", 3, "Mario Rossi", "EUI-0001", "mario.x2tv"));
		users.put("luigi", new User("verdi", 1, "Luigi Verdi", "EUI-0002", "luigi.x2tv"));
		StoredRoute lake = new StoredRoute("101", "luigi", "Lago di Garda", "Giro del lago", 1700000000L);
		lake.region = "Trentino-Alto Adige";
		lake.featured = true;
		lake.votes = 12;
		StoredRoute hills = new StoredRoute("102", "luigi", "Colline del Chianti", "Tra i vigneti", 1700100000L);
		hills.region = "Toscana";
		hills.votes = 30;
		StoredRoute coast = new StoredRoute("103", "mario", "San Marino e la costa", "Dal Titano al mare", 1700200000L);
		coast.region = "Emilia-Romagna";
		coast.featured = true;
		coast.votes = 5;
		routes.addAll(Arrays.asList(lake, hills, coast));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", exchange -> {
			JsonObject body = gson.fromJson(new String(Http.read(exchange.getRequestBody()), "UTF-8"), JsonObject.class);
			String username = body.get("username").getAsString();
			User user = users.get(username);
			JsonObject reply = new JsonObject();
			if (user != null && md5(user.password + SALT).equals(body.get("password").getAsString())) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, username);
				setCookie(exchange, "session=" + session + "; Path=/");
				reply.addProperty("result", "OK");
				reply.addProperty("accesslevel", user.accessLevel);
				reply.addProperty("displayName", user.displayName);
				reply.addProperty("eui", user.eui);
				reply.addProperty("x2tvusername", user.x2tvUsername);
			} else {
				reply.addProperty("result", "KO");
			}
			Http.send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
		});
		RouteContexts.register(this);
		UploadContexts.register(this);
	}

	private static AppServer running;

	/**
	 * Starts once on a free port of 127.0.0.1 and points the app at it through its host and port
	 * setting; later calls give the same server and point the setting at it again (each Robolectric
	 * sandbox has its own server).
	 */
	public static synchronized AppServer start() throws IOException {
		if (running == null) {
			running = new AppServer();
			running.server.start();
		}
		System.setProperty("connectionbox.host", "127.0.0.1");
		System.setProperty("connectionbox.port", String.valueOf(running.getPort()));
		return running;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The user of the request's session cookie, or null. */
	String sessionUser(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		return null;
	}

	/**
	 * Adds a "Set-Cookie" header spelt as servers spell it: the JDK's Headers would send
	 * "Set-cookie", which the app's login does not read (needs --add-opens
	 * jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED, as the pom gives the tests).
	 */
	@SuppressWarnings("unchecked")
	static void setCookie(HttpExchange exchange, String cookie) {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put("Set-Cookie", Arrays.asList(cookie));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
