/*
 * Stand-in for the social side of the module's server (added to ModuleServer): the channel lists
 * (featured, live and story, followed, each with search), following channels and users, a user's
 * relations, profile, picture and activities, user search, a channel's frame history, and the
 * pages that the settings and the sign-in open. It answers from ModuleServer's users (who each
 * follows), channels and frames. It knows the caller by a session cookie that it adds to the
 * authorization's reply.
 */
package standin.module;

import standin.Http;
import standin.Png;

import com.facebook.android.Facebook;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.app.AppServer;
import standin.module.ModuleServer.Channel;
import standin.module.ModuleServer.Frame;
import standin.module.ModuleServer.User;

public class SocialContexts {

	static final String COOKIE = "x2tvsession";
	/** The first and last values of the time lines, which count down: 9999999999 less the seconds. */
	static final long MAX_TIMESTAMP = 9999999999L;

	final ModuleServer m;
	/** Session cookie to the username that its authorization signed in ("" anonymous). */
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Username to the time (seconds) of its last authorization. */
	final Map<String, Long> logins = new ConcurrentHashMap<String, Long>();

	SocialContexts(ModuleServer m) {
		this.m = m;
	}

	public static void register(ModuleServer m) {
		SocialContexts s = new SocialContexts(m);
		long now = System.currentTimeMillis() / 1000;
		m.users.put("anna.x2tv", new User("anna.x2tv", "bianchi", "Anna Bianchi", "live"));
		m.users.put("paolo.x2tv", new User("paolo.x2tv", "neri", "Paolo Neri", "story"));
		m.users.get("mario.x2tv").follows.addAll(java.util.Arrays.asList("luigi.x2tv", "anna.x2tv"));
		m.users.get("luigi.x2tv").follows.add("mario.x2tv");
		m.users.get("paolo.x2tv").follows.add("mario.x2tv");
		m.users.get("mario.x2tv").channels.put("live", now - 3600);
		m.users.get("luigi.x2tv").channels.put("story", now - 7200);
		m.users.get("anna.x2tv").channels.put("story", now - 600);

		m.server.removeContext("/x2tvsc/public/auth/auth");
		m.server.createContext("/x2tvsc/public/auth/auth", m::authorize).getFilters().add(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				byte[] body = Http.read(exchange.getRequestBody());
				String session = UUID.randomUUID().toString();
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
				exchange.setStreams(new ByteArrayInputStream(body), null);
				chain.doFilter(exchange);
				s.signedIn(session, ModuleServer.query(new String(body, "UTF-8")));
			}

			@Override
			public String description() {
				return "session cookie";
			}
		});

		String[] channelLists = { "/x2tvsc/public/mobile/channels/get-featured-channels", "/x2tvsc/public/mobile/channels/get-live-channels",
				"/x2tvsc/public/mobile/user/get-followed-channels" };
		for (String path : channelLists) {
			m.handle(path, exchange -> ModuleServer.sendJson(exchange, s.channelList(exchange)));
		}
		m.handle("/x2tvsc/public/mobile/channels/follow", exchange -> ModuleServer.sendJson(exchange, s.followChannel(exchange, true)));
		m.handle("/x2tvsc/public/mobile/channels/unfollow", exchange -> ModuleServer.sendJson(exchange, s.followChannel(exchange, false)));
		m.handle("/x2tvsc/public/mobile/user/follow", exchange -> ModuleServer.sendJson(exchange, s.followUser(exchange, true)));
		m.handle("/x2tvsc/public/mobile/user/unfollow", exchange -> ModuleServer.sendJson(exchange, s.followUser(exchange, false)));
		m.handle("/sc/public/mobile/user/get-relations", exchange -> ModuleServer.sendJson(exchange, s.relations(exchange)));
		m.handle("/sc/public/mobile/user/search", exchange -> ModuleServer.sendJson(exchange, s.search(exchange)));
		m.handle("/sc/public/mobile/user/get-profile", exchange -> {
			User user = m.users.get(param(exchange, "username"));
			ModuleServer.sendJson(exchange, user == null ? ModuleServer.error("not_found") : s.userJson(user, s.viewer(exchange)));
		});
		m.handle("/sc/public/mobile/user/get-activities", exchange -> ModuleServer.sendJson(exchange, s.activities(exchange)));
		m.handle("/app/public/mobile/user/get-image", exchange -> {
			User user = m.users.get(param(exchange, "username"));
			byte[] png = user == null ? new byte[0] : Png.of(64, 64, 0x404040 + (user.username.hashCode() & 0x7F7F7F));
			Http.send(exchange, user == null ? 404 : 200, "image/png", png);
		});
		m.handle("/itv/public/mobile/contenthistory/getlistframe", exchange -> ModuleServer.sendJson(exchange, s.history(exchange)));
		String[][] pages = { { "more-options", "Altre opzioni" }, { "terms", "Termini d'uso" }, { "privacy", "Privacy" }, { "get-password", "Recupero password" } };
		for (String[] page : pages) {
			m.handle("/m/" + page[0], exchange -> Http.send(exchange, 200, "text/html; charset=UTF-8", s.page(exchange, page[1]).getBytes("UTF-8")));
		}
	}

	/**
	 * The settings' pages: each names the signed-in user; the password page takes a username and
	 * tells whether the server knows it.
	 */
	String page(HttpExchange exchange, String title) throws IOException {
		User viewer = viewer(exchange);
		StringBuilder html = new StringBuilder("<html><body><h1>" + title + "</h1><p>"
				+ (viewer == null || viewer.username.isEmpty() ? "Utente anonimo" : viewer.displayName) + "</p>");
		if (exchange.getRequestURI().getPath().endsWith("get-password")) {
			String username = param(exchange, "username");
			html.append(username == null ? "<form><input name=\"username\"/><input type=\"submit\"/></form>"
					: m.users.containsKey(username) ? "<p>Istruzioni inviate a " + username + "</p>" : "<p>Utente sconosciuto</p>");
		}
		return html.append("</body></html>").toString();
	}

	/** Keeps who the authorization of that session signed in, when it did. */
	void signedIn(String session, Map<String, String> form) {
		String token = form.get("facebookToken");
		boolean facebook = token != null && !token.isEmpty();
		String username;
		synchronized (m) {
			username = facebook ? (Facebook.sessions.containsKey(token) ? m.facebookUsers.get(token) : null) : form.get("username") == null ? "" : form.get("username");
		}
		User user = username == null ? null : m.users.get(username);
		if (user != null && (facebook || user.username.isEmpty() || String.valueOf(form.get("password")).equals(user.password))) {
			sessions.put(session, user.username);
			logins.put(user.username, System.currentTimeMillis() / 1000);
		}
	}

	/** The user of the request's session, or null. */
	User viewer(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
					return m.users.get(sessions.get(kv[1]));
				}
			}
		}
		return null;
	}

	static String param(HttpExchange exchange, String name) throws IOException {
		return ModuleServer.query(exchange.getRequestURI().getRawQuery()).get(name);
	}

	static boolean matches(String query, String... texts) {
		for (String text : texts) {
			if (query == null || text != null && text.toLowerCase().contains(query.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** The followers of a channel. */
	int followers(Channel channel) {
		int count = 0;
		for (User user : m.users.values()) {
			count += user.channels.containsKey(channel.id) ? 1 : 0;
		}
		return count;
	}

	/**
	 * A channel list grouped by section as the app reads it: featured (most followed first) and a
	 * user's followed channels under "live", the live list split in "live" and "story" by mode.
	 */
	JsonObject channelList(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = param(exchange, "search");
		String offset = param(exchange, "offset");
		User viewer = viewer(exchange);
		for (AppServer.StoredRoute route : new ArrayList<AppServer.StoredRoute>(AppServer.start().routes)) {
			m.channel(route.id);
		}
		List<Channel> channels;
		synchronized (m) {
			channels = new ArrayList<Channel>(m.channels.values());
		}
		if (path.endsWith("get-featured-channels")) {
			channels.sort(Comparator.comparingInt((Channel channel) -> -followers(channel)).thenComparingInt(channel -> channel.order));
		} else if (path.endsWith("get-followed-channels")) {
			User user = m.users.get(param(exchange, "username"));
			if (user == null) {
				return ModuleServer.error("not_found");
			}
			channels.clear();
			for (String id : user.channels.keySet()) {
				channels.add(m.channel(id));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("live", new JsonArray());
		if (path.endsWith("get-live-channels")) {
			reply.add("story", new JsonArray());
		}
		int skip = offset == null || offset.isEmpty() ? 0 : Integer.parseInt(offset);
		for (Channel channel : channels) {
			if (matches(query, channel.name, channel.subtitle, channel.description) && skip-- <= 0) {
				JsonObject json = m.channelJson(channel);
				json.addProperty("favorite", viewer != null && viewer.channels.containsKey(channel.id));
				reply.getAsJsonArray(reply.has("story") && "story".equals(channel.mode) ? "story" : "live").add(json);
			}
		}
		return reply;
	}

	/** Follows (or unfollows) a channel for the signed-in user; answers true. */
	Object followChannel(HttpExchange exchange, boolean follow) throws IOException {
		User viewer = viewer(exchange);
		Channel channel = m.channel(param(exchange, "channelId"));
		if (viewer == null || viewer.username.isEmpty()) {
			return ModuleServer.error("not_signed_in");
		}
		if (channel == null) {
			return ModuleServer.error("not_found");
		}
		synchronized (m) {
			if (follow) {
				viewer.channels.put(channel.id, System.currentTimeMillis() / 1000);
			} else {
				viewer.channels.remove(channel.id);
			}
		}
		return true;
	}

	Object followUser(HttpExchange exchange, boolean follow) throws IOException {
		User viewer = viewer(exchange);
		User user = m.users.get(param(exchange, "username"));
		if (viewer == null || viewer.username.isEmpty()) {
			return ModuleServer.error("not_signed_in");
		}
		if (user == null || user.username.isEmpty() || user == viewer) {
			return ModuleServer.error("not_found");
		}
		synchronized (m) {
			if (follow) {
				viewer.follows.add(user.username);
			} else {
				viewer.follows.remove(user.username);
			}
		}
		return true;
	}

	/** How the viewer stands to the user: friends (both follow), followed (by the viewer), following (the viewer), none. */
	static String relation(User viewer, User user) {
		boolean follows = viewer != null && viewer.follows.contains(user.username);
		boolean followed = viewer != null && user.follows.contains(viewer.username);
		return follows && followed ? "friends" : follows ? "followed" : followed ? "following" : "none";
	}

	/** A user's relations by kind: friends (both follow), followings (only the user follows), followers (only they follow). */
	Object relations(HttpExchange exchange) throws IOException {
		User user = m.users.get(param(exchange, "username"));
		if (user == null || user.username.isEmpty()) {
			return ModuleServer.error("not_found");
		}
		User viewer = viewer(exchange);
		JsonObject reply = new JsonObject();
		for (String kind : new String[] { "friends", "followings", "followers" }) {
			reply.add(kind, new JsonArray());
		}
		synchronized (m) {
			for (User other : m.users.values()) {
				String kind = relation(user, other);
				if (!"none".equals(kind) && other != user) {
					kind = "friends".equals(kind) ? kind : "followed".equals(kind) ? "followings" : "followers";
					reply.getAsJsonArray(kind).add(userJson(other, viewer));
				}
			}
		}
		return reply;
	}

	/** The users whose username or name holds the filter. */
	JsonObject search(HttpExchange exchange) throws IOException {
		String filter = param(exchange, "filter");
		User viewer = viewer(exchange);
		JsonArray users = new JsonArray();
		synchronized (m) {
			for (User user : m.users.values()) {
				if (!user.username.isEmpty() && matches(filter == null ? "" : filter, user.username, user.displayName)) {
					users.add(userJson(user, viewer));
				}
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("users", users);
		return reply;
	}

	/** A user as the relations, search and profile calls read it; relation is the viewer's. */
	JsonObject userJson(User user, User viewer) {
		JsonObject json = new JsonObject();
		json.addProperty("username", user.username);
		json.addProperty("displayName", user.displayName);
		json.addProperty("picture", m.base + "/app/public/mobile/user/get-image?username=" + user.username);
		json.addProperty("mood", "");
		json.addProperty("status", logins.containsKey(user.username) ? "online" : "offline");
		json.addProperty("relation", relation(viewer, user));
		List<JsonObject> feed = feed(user);
		json.addProperty("points", feed.size());
		json.addProperty("isWatching", "");
		if (feed.isEmpty()) {
			json.addProperty("lastWatched", "");
		} else {
			JsonObject channel = new JsonObject();
			channel.addProperty("name", feed.get(0).get("channelTitle").getAsString());
			json.add("lastWatched", channel);
		}
		json.addProperty("lastLogin", logins.containsKey(user.username) ? logins.get(user.username) : 0);
		int friends = 0, followings = 0, followers = 0;
		for (User other : m.users.values()) {
			String kind = relation(user, other);
			friends += "friends".equals(kind) ? 1 : 0;
			followings += "followed".equals(kind) ? 1 : 0;
			followers += "following".equals(kind) ? 1 : 0;
		}
		json.addProperty("followers", followers);
		json.addProperty("followings", followings);
		json.addProperty("friends", friends);
		return json;
	}

	/**
	 * What a user did, newest first: the frames it made on every channel ("push", which open that
	 * frame) and the channels it follows ("channel", which switch to the channel).
	 */
	List<JsonObject> feed(User user) {
		List<JsonObject> feed = new ArrayList<JsonObject>();
		synchronized (m) {
			for (Channel channel : m.channels.values()) {
				for (Frame frame : channel.frames) {
					if (frame.author.split("#")[0].equals(user.username)) {
						JsonObject item = activity(user, channel, "push-" + frame.id, frame.created);
						item.addProperty("type", "push");
						item.addProperty("iconLabel", "ha pubblicato");
						item.addProperty("message", frame.title);
						item.addProperty("frameId", frame.id);
						item.addProperty("frameTitle", frame.title);
						item.addProperty("frameThumb", m.base + "/x2tvsc/public/mobile/frames/getImage/" + frame.id + ".png");
						feed.add(item);
					}
				}
				if (user.channels.containsKey(channel.id)) {
					JsonObject item = activity(user, channel, "channel-" + channel.id, user.channels.get(channel.id));
					item.addProperty("type", "channel");
					item.addProperty("iconLabel", "segue il canale");
					item.addProperty("message", channel.subtitle);
					item.addProperty("frameId", "");
					feed.add(item);
				}
			}
		}
		feed.sort(Comparator.comparingLong((JsonObject item) -> -item.get("timestamp").getAsLong()).thenComparing(item -> item.get("id").getAsString()));
		return feed;
	}

	JsonObject activity(User user, Channel channel, String id, long timestamp) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("userImage", m.base + "/app/public/mobile/user/get-image?username=" + user.username);
		item.addProperty("username", user.username);
		item.addProperty("displayName", user.displayName);
		item.addProperty("timestamp", timestamp);
		item.addProperty("channelId", channel.id);
		item.addProperty("channelTitle", channel.name);
		item.addProperty("channelThumb", m.channelJson(channel).get("image").getAsString());
		return item;
	}

	/** A page of a user's activities: limit of them after the one with id start. */
	JsonObject activities(HttpExchange exchange) throws IOException {
		User user = m.users.get(param(exchange, "username"));
		if (user == null) {
			return ModuleServer.error("not_found");
		}
		String start = param(exchange, "start");
		String limit = param(exchange, "limit");
		List<JsonObject> feed = feed(user);
		int from = 0;
		for (int i = 0; start != null && i < feed.size(); i++) {
			from = feed.get(i).get("id").getAsString().equals(start) ? i + 1 : from;
		}
		JsonArray page = new JsonArray();
		for (int i = from; i < feed.size() && (limit == null || page.size() < Integer.parseInt(limit)); i++) {
			page.add(feed.get(i));
		}
		JsonObject reply = new JsonObject();
		reply.add("activities", page);
		return reply;
	}

	/**
	 * A page of a channel's frame history (of its timeline when one is named), newest first: up to
	 * itemsToLoadEachTime frames older than startTimestamp.
	 */
	JsonArray history(HttpExchange exchange) throws IOException {
		Map<String, String> query = ModuleServer.query(exchange.getRequestURI().getRawQuery());
		Channel channel = m.channel(query.get("channelId"));
		String timelineId = query.get("timelineId");
		List<Frame> timeline = timelineId == null || timelineId.isEmpty() ? null : m.timeline(timelineId);
		JsonArray reply = new JsonArray();
		if (channel == null) {
			reply.add(ModuleServer.error("not_found"));
			return reply;
		}
		List<Frame> frames;
		synchronized (m) {
			frames = new ArrayList<Frame>(timeline != null ? timeline : channel.frames);
		}
		Collections.reverse(frames);
		frames.sort(Comparator.comparingLong((Frame frame) -> -frame.created));
		long after = query.get("startTimestamp") == null ? 0 : Long.parseLong(query.get("startTimestamp"));
		int count = query.get("itemsToLoadEachTime") == null ? 50 : Integer.parseInt(query.get("itemsToLoadEachTime"));
		for (Frame frame : frames) {
			if (MAX_TIMESTAMP - frame.created > after && reply.size() < count) {
				JsonObject item = new JsonObject();
				item.addProperty("frameId", frame.id);
				item.addProperty("frameTimestamp", MAX_TIMESTAMP - frame.created);
				item.addProperty("frameTitle", frame.title);
				item.addProperty("pushUser", frame.author);
				item.addProperty("frameImageUrl", m.base + "/x2tvsc/public/mobile/frames/getImage/" + frame.id + ".png");
				reply.add(item);
			}
		}
		return reply;
	}
}
