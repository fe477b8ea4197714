/*
 * Stand-in for Twitter (sign-in and status service), on this machine: the OAuth 1.0a steps that
 * twitter4j makes (request token, authorization page, access token) and the status calls of its
 * REST API 1.1 (update, with or without in_reply_to_status_id, and retweet). The authorization
 * page signs in loginName and redirects to the application's callback with a verifier. Tokens are
 * tied together by the oauth_token that each signed call carries; the HMAC itself is not checked.
 * The statuses it is sent are kept in statuses, in memory.
 */
package standin.twitter;

import standin.Http;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

	/** A status as the server keeps it; retweeted is the status that this one retweets, or null. */
	public static class Status {
		public final long id, inReplyToStatusId;
		public final String screenName, text;
		public final Status retweeted;
		final Date createdAt = new Date();

		Status(long id, String screenName, String text, long inReplyToStatusId, Status retweeted) {
			this.id = id;
			this.screenName = screenName;
			this.text = text;
			this.inReplyToStatusId = inReplyToStatusId;
			this.retweeted = retweeted;
		}
	}

	/** The user that the authorization page signs in. */
	public static String loginName = "utente_twitter";

	/** Every status, oldest first. */
	public final List<Status> statuses = new CopyOnWriteArrayList<Status>();
	/** Request token to its secret, callback and, once authorized, verifier and user. */
	private final Map<String, Map<String, String>> requestTokens = new ConcurrentHashMap<String, Map<String, String>>();
	/** Access token to its user's screen name. */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	/** Screen name to user id. */
	private final Map<String, Long> users = new ConcurrentHashMap<String, Long>();
	private final HttpServer server;

	public TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/request_token", exchange -> {
			Map<String, String> params = params(exchange);
			// Any non-null consumer key gets a request token in this stub, unlike Twitter, which
			// answers 401 to a consumer key it does not know or to a bad signature.
			if (params.get("oauth_consumer_key") == null) {
				send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
				return;
			}
			Map<String, String> token = new HashMap<String, String>();
			token.put("secret", newToken());
			token.put("callback", params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob");
			String key = newToken();
			requestTokens.put(key, token);
			send(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + token.get("secret")
					+ "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", exchange -> {
			String key = params(exchange).get("oauth_token");
			Map<String, String> token = key == null ? null : requestTokens.get(key);
			if (token == null) {
				send(exchange, 404, "text/html", "<html><body>Token non valido</body></html>");
				return;
			}
			token.put("verifier", newToken());
			token.put("user", loginName);
			String callback = token.get("callback");
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + key + "&oauth_verifier=" + token.get("verifier"));
			send(exchange, 302, "text/html", "");
		});
		server.createContext("/oauth/access_token", exchange -> {
			Map<String, String> params = params(exchange);
			Map<String, String> token = params.get("oauth_token") == null ? null : requestTokens.get(params.get("oauth_token"));
			if (token == null || token.get("verifier") == null || !token.get("verifier").equals(params.get("oauth_verifier"))) {
				send(exchange, 401, "text/plain", "Invalid request token or verifier");
				return;
			}
			requestTokens.remove(params.get("oauth_token"));
			String user = token.get("user");
			String key = newToken();
			accessTokens.put(key, user);
			send(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + newToken()
					+ "&user_id=" + userId(user) + "&screen_name=" + URLEncoder.encode(user, "UTF-8"));
		});
		server.createContext("/1.1/statuses/update.json", exchange -> {
			Map<String, String> params = params(exchange);
			String user = signedUser(exchange, params);
			if (user != null) {
				String reply = params.get("in_reply_to_status_id");
				// Any status text is stored and answered with 200 in this stub, even a missing one
				// or one repeating the user's last status. Twitter refuses those, and over-long
				// text, with an error code instead.
				send(exchange, 200, "application/json", json(add(user, params.get("status"), reply == null ? -1 : Long.parseLong(reply), null)).toString());
			}
		});
		server.createContext("/1.1/statuses/retweet/", exchange -> {
			Map<String, String> params = params(exchange);
			String user = signedUser(exchange, params);
			if (user == null) {
				return;
			}
			String path = exchange.getRequestURI().getPath();
			long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length()));
			// Every call here makes a new retweet, even when the same user has already retweeted
			// this status. Twitter refuses a second retweet of a status by the same user with an
			// error.
			for (Status status : statuses) {
				if (status.id == id) {
					send(exchange, 200, "application/json", json(add(user, "RT @" + status.screenName + ": " + status.text, -1, status)).toString());
					return;
				}
			}
			send(exchange, 404, "application/json", "{\"errors\":[{\"message\":\"No status found with that ID.\",\"code\":144}]}");
		});
	}

	private static TwitterServer running;

	/**
	 * Starts once on a free port of 127.0.0.1 and points twitter4j at it through its own system
	 * properties (read when a configuration is built); later calls give the same server.
	 */
	public static synchronized TwitterServer start() throws IOException {
		if (running == null) {
			running = new TwitterServer();
			running.server.start();
			String base = "http://127.0.0.1:" + running.server.getAddress().getPort();
			System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		}
		return running;
	}

	/** The status with the given id, or null. */
	public Status status(long id) {
		for (Status status : statuses) {
			if (status.id == id) {
				return status;
			}
		}
		return null;
	}

	private synchronized Status add(String user, String text, long inReplyToStatusId, Status retweeted) {
		// Ids in this stub count up from 1000 in the order statuses arrive, so the first status is
		// 1000 and the first retweet after it 1001. Twitter gives large, time-based ids instead.
		Status status = new Status(1000 + statuses.size(), user, text, inReplyToStatusId, retweeted);
		statuses.add(status);
		return status;
	}

	private long userId(String screenName) {
		if (!users.containsKey(screenName)) {
			users.put(screenName, 500L + users.size());
		}
		return users.get(screenName);
	}

	/** The user of the call's access token; answers 401 itself and gives null when there is none. */
	private String signedUser(HttpExchange exchange, Map<String, String> params) throws IOException {
		String user = params.get("oauth_token") == null ? null : accessTokens.get(params.get("oauth_token"));
		if (user == null) {
			send(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
		}
		return user;
	}

	/** The status in the JSON of the REST API, as twitter4j reads it. */
	private JsonObject json(Status status) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		JsonObject user = new JsonObject();
		user.addProperty("id", userId(status.screenName));
		user.addProperty("screen_name", status.screenName);
		user.addProperty("name", status.screenName);
		JsonObject json = new JsonObject();
		json.addProperty("id", status.id);
		json.addProperty("id_str", String.valueOf(status.id));
		json.addProperty("text", status.text);
		json.addProperty("created_at", format.format(status.createdAt));
		if (status.inReplyToStatusId != -1) {
			json.addProperty("in_reply_to_status_id", status.inReplyToStatusId);
			Status original = status(status.inReplyToStatusId);
			if (original != null) {
				json.addProperty("in_reply_to_screen_name", original.screenName);
			}
		}
		json.add("user", user);
		if (status.retweeted != null) {
			json.add("retweeted_status", json(status.retweeted));
		}
		return json;
	}

	/** The query, form body and OAuth Authorization header parameters of a call, decoded. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		decode(new String(Http.read(exchange.getRequestBody()), "UTF-8"), params);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
			while (pair.find()) {
				params.put(pair.group(1), URLDecoder.decode(pair.group(2), "UTF-8"));
			}
		}
		return params;
	}

	private static void decode(String query, Map<String, String> params) throws IOException {
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		Http.send(exchange, status, type + "; charset=utf-8", body.getBytes("UTF-8"));
	}
}
