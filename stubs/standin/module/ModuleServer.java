/*
 * Stand-in for the server of the module com.evdario (authorization, channels, frames and their
 * images, the push long poll, story timelines), on this machine. It keeps its own users, one
 * channel for each route of the app's stand-in (AppServer.routes) plus a live and a story channel
 * of its own, and the frames of each channel; it answers from those and from what it is sent.
 * Other endpoints are added on top of it (SocialContexts) through handle().
 */
package standin.module;

import standin.Http;
import standin.Png;

import com.facebook.android.Facebook;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import standin.app.AppServer;

public class ModuleServer {

	public static class User {
		public final String username, password, displayName;
		/** The channel that the authorization names as the user's start channel. */
		public String startChannel;
		/** The users that this one follows, and the channels it follows with the time (seconds) of following. */
		public final Set<String> follows = new LinkedHashSet<String>();
		public final Map<String, Long> channels = new LinkedHashMap<String, Long>();

		public User(String username, String password, String displayName, String startChannel) {
			this.username = username;
			this.password = password;
			this.displayName = displayName;
			this.startChannel = startChannel;
		}
	}

	/** An icon of a frame; target is one that FrameView.onClick tells apart ("" opens the browser). */
	public static class Icon {
		public final String id, name, link, target;
		public String tags = "", actionLabel = "";
		public boolean actionComment;
		public int gridPosition, color;

		public Icon(String id, String name, String link, String target, int gridPosition, int color) {
			this.id = id;
			this.name = name;
			this.link = link;
			this.target = target;
			this.gridPosition = gridPosition;
			this.color = color;
		}
	}

	/** A text box of a frame: the html layer places its text where FrameView puts @PREFIX_LEFT@ and the rest. */
	public static class Text {
		public final String prefix, text;
		public int gridPosition, hCells = 3, vCells = 1;

		public Text(String prefix, String text, int gridPosition) {
			this.prefix = prefix;
			this.text = text;
			this.gridPosition = gridPosition;
		}
	}

	public static class Frame {
		public final String id, channel, title, author;
		/** The background's colour (the image is made from it). */
		public final int color;
		public final List<Icon> icons = new ArrayList<Icon>();
		public final List<Text> texts = new ArrayList<Text>();
		/** Seconds from the start of a story, and where the frame is. */
		public int time;
		public double latitude, longitude;
		public long created = System.currentTimeMillis() / 1000;

		public Frame(String id, String channel, String title, String author, int color) {
			this.id = id;
			this.channel = channel;
			this.title = title;
			this.author = author;
			this.color = color;
		}
	}

	/** A frame pushed on a channel, as the poll answers it. */
	public static class Push {
		public final String id, frameId, pushUser;
		public final long timestamp = System.currentTimeMillis() / 1000;

		Push(String id, String frameId, String pushUser) {
			this.id = id;
			this.frameId = frameId;
			this.pushUser = pushUser;
		}
	}

	public static class Channel {
		public final String id, name, subtitle, description, mode;
		public String timelineId = "", streamingType = "", streamingUrl = "", streamingUrlHigh = "", language = "it", country = "it";
		public int order, maxFrames = 10;
		/** The frames, oldest first; a live channel opens on the last, a story on the first. */
		public final List<Frame> frames = new ArrayList<Frame>();
		public final List<Push> pushes = new ArrayList<Push>();
		/** The polls received on the channel, and those waiting on it now. */
		public volatile int polls, waiting;

		public Channel(String id, String name, String subtitle, String description, String mode) {
			this.id = id;
			this.name = name;
			this.subtitle = subtitle;
			this.description = description;
			this.mode = mode;
		}
	}

	/** How long the poll waits for a pushed frame before answering without one (a setting). */
	public long pollMillis = 20000;

	/** By username; the anonymous user has the empty username. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Facebook token to the username it authorized. */
	public final Map<String, String> facebookUsers = new HashMap<String, String>();
	/** The channels of the server's own, and those made for the app's routes, by id. */
	public final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	/** The frames of each timeline (a story channel's, or a frame stack's) by timeline id. */
	public final Map<String, List<Frame>> timelines = new HashMap<String, List<Frame>>();
	final HttpServer server;
	final String base;
	private int pushCount;

	public ModuleServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		users.put("", new User("", "", "", "live"));
		users.put("mario.x2tv", new User("mario.x2tv", "rossi", "Mario Rossi", "live"));
		users.put("luigi.x2tv", new User("luigi.x2tv", "verdi", "Luigi Verdi", "story"));

		Channel live = new Channel("live", "In diretta", "Le strade di oggi", "Notizie dal percorso", "live");
		live.order = 1;
		channels.put(live.id, live);
		Frame news = new Frame("live-1", live.id, "Traffico in tangenziale", "mario.x2tv#Mario Rossi", 0x3060A0);
		news.texts.add(new Text("T1", "Code a Milano Est", 6));
		news.icons.add(new Icon("live-1-web", "Meteo", base + "/m/meteo", "", 0, 0xE0A020));
		live.frames.add(news);

		Channel story = new Channel("story", "Racconto di viaggio", "Dalle Alpi al mare", "Un viaggio in cinque tappe", "story");
		story.order = 2;
		story.timelineId = "tl-story";
		channels.put(story.id, story);
		timelines.put(story.timelineId, story.frames);
		String[] stops = { "Aosta", "Torino", "Genova", "La Spezia", "Pisa" };
		for (int i = 0; i < stops.length; i++) {
			Frame stop = new Frame("story-" + (i + 1), story.id, stops[i], "luigi.x2tv#Luigi Verdi", 0x208040 + i * 0x100810);
			stop.time = i * 60;
			stop.latitude = 45.7 - i * 0.6;
			stop.longitude = 7.3 + i * 0.6;
			stop.texts.add(new Text("T1", "Tappa " + (i + 1) + ": " + stops[i], 6));
			story.frames.add(stop);
		}

		server.createContext("/", exchange -> Http.send(exchange, 404, "text/plain", new byte[0]));
		server.createContext("/x2tvsc/public/auth/auth", this::authorize);
		server.createContext("/x2tvsc/public/mobile/channels/get-channel", exchange -> {
			Channel channel = channel(query(exchange.getRequestURI().getRawQuery()).get("channelId"));
			sendJson(exchange, channel == null ? error("not_found") : channelJson(channel));
		});
		server.createContext("/x2tvsc/public/mobile/frames/getFrame/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring("/x2tvsc/public/mobile/frames/getFrame/".length());
			Channel channel = channel(query(exchange.getRequestURI().getRawQuery()).get("channelId"));
			Frame frame = id.isEmpty() ? (channel == null || channel.frames.isEmpty() ? null
					: channel.frames.get("story".equals(channel.mode) ? 0 : channel.frames.size() - 1)) : frame(id);
			if (frame == null && id.isEmpty()) {
				sendJson(exchange, error("empty_frame"));
			} else {
				Http.send(exchange, 200, "application/json", (frame == null ? "false" : frameJson(frame).toString()).getBytes("UTF-8"));
			}
		});
		server.createContext("/x2tvsc/public/mobile/frames/getImage/", exchange -> {
			Frame frame = frame(exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", ""));
			Http.send(exchange, frame == null ? 404 : 200, "image/png", frame == null ? new byte[0] : Png.of(480, 320, frame.color));
		});
		server.createContext("/x2tvsc/public/mobile/frames/getIcon/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Icon icon = icon(path[path.length - 1]);
			int size = Integer.parseInt(path[path.length - 2]);
			Http.send(exchange, icon == null ? 404 : 200, "image/png", icon == null ? new byte[0] : Png.of(size, size, icon.color));
		});
		server.createContext("/itv/public/mobile/timeline/getTimelineInfo", exchange -> {
			List<Frame> frames = timeline(query(exchange.getRequestURI().getRawQuery()).get("timelineId"));
			JsonArray reply = new JsonArray();
			if (frames == null) {
				reply.add(error("not_found"));
			} else {
				for (Frame frame : frames) {
					JsonObject info = new JsonObject();
					info.addProperty("id", frame.id);
					info.addProperty("time", frame.time);
					info.addProperty("latitude", frame.latitude);
					info.addProperty("longitude", frame.longitude);
					reply.add(info);
				}
			}
			sendJson(exchange, reply);
		});
		server.createContext("/tornado/poll", this::poll);
		server.createContext("/m/", exchange -> {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Channel channel = channel(query.get("id"));
			String user = query.containsKey("facebookToken") ? Facebook.sessions.get(query.get("facebookToken")) : null;
			String page = channel == null ? "" : "<html><body><h1>" + channel.name + "</h1><p>" + channel.description + "</p>"
					+ (user == null ? "" : "<p>Condiviso da " + user + "</p>") + "</body></html>";
			Http.send(exchange, channel == null ? 404 : 200, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
		});
		SocialContexts.register(this);
	}

	/**
	 * The authorization: with a Facebook token that the Facebook stand-in gave, with a user's name
	 * and password, or anonymous with neither. The reply names the service addresses.
	 */
	void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> form = query(new String(Http.read(exchange.getRequestBody()), "UTF-8"));
		String token = form.get("facebookToken");
		User user;
		synchronized (this) {
			if (token != null && !token.isEmpty()) {
				String name = Facebook.sessions.get(token);
				user = null;
				if (name != null) {
					String username = "fb:" + name.toLowerCase().replace(' ', '.');
					if (!users.containsKey(username)) {
						users.put(username, new User(username, null, name, "live"));
					}
					facebookUsers.put(token, username);
					user = users.get(username);
				}
			} else {
				user = users.get(form.get("username") == null ? "" : form.get("username"));
				if (user != null && !user.username.isEmpty() && !user.password.equals(form.get("password"))) {
					user = null;
				}
			}
		}
		if (user == null) {
			sendJson(exchange, error("bad_credentials"));
			return;
		}
		JsonObject reply = new JsonObject();
		String[][] urls = { { "urlGetFrame", "/x2tvsc/public/mobile/frames/getFrame/" }, { "urlGetIcon", "/x2tvsc/public/mobile/frames/getIcon/" },
				{ "urlTornado", "/tornado/poll" }, { "urlGetChannel", "/x2tvsc/public/mobile/channels/get-channel" },
				{ "urlGetChannels", "/x2tvsc/public/mobile/channels/get-channels" }, { "urlTimelineFrames", "/itv/public/mobile/contenthistory/getlistframe" },
				{ "urlGetProfile", "/x2tvsc/public/mobile/user/get-profile" }, { "urlRecoveryPassword", "/m/get-password" } };
		for (String[] url : urls) {
			reply.addProperty(url[0], base + url[1]);
		}
		reply.addProperty("displayName", user.displayName);
		reply.addProperty("username", user.username);
		reply.addProperty("startChannel", user.startChannel);
		sendJson(exchange, reply);
	}

	/**
	 * The long poll: answers the first frame pushed on the channel after the push last_frame (after
	 * the poll's arrival when the server does not know that push), or nothing after pollMillis.
	 */
	void poll(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Channel channel = channel(query.get("channel"));
		Push push = null;
		if (channel != null) {
			synchronized (channel) {
				int next = channel.pushes.size();
				for (int i = 0; i < channel.pushes.size(); i++) {
					if (channel.pushes.get(i).id.equals(query.get("last_frame"))) {
						next = i + 1;
					}
				}
				long end = System.currentTimeMillis() + pollMillis;
				channel.polls++;
				channel.waiting++;
				try {
					long left;
					while (channel.pushes.size() <= next && (left = end - System.currentTimeMillis()) > 0) {
						channel.wait(left);
					}
				} catch (InterruptedException e) {
				} finally {
					channel.waiting--;
				}
				push = channel.pushes.size() > next ? channel.pushes.get(next) : null;
			}
		}
		if (push == null) {
			Http.send(exchange, 204, "application/json", new byte[0]);
			return;
		}
		// the client reads "id" and "body" by their place: id first, each followed by a comma
		String reply = "{\"id\":\"" + push.id + "\",\"body\":\"show:" + push.frameId + "\",\"pushUser\":\"" + push.pushUser + "\",\"timestamp\":"
				+ (9999999999L - push.timestamp) + "}";
		Http.send(exchange, 200, "application/json", reply.getBytes("UTF-8"));
	}

	public JsonObject channelJson(Channel channel) {
		JsonObject json = new JsonObject();
		json.addProperty("id", channel.id);
		json.addProperty("order", channel.order);
		json.addProperty("name", channel.name);
		json.addProperty("image", base + "/x2tvsc/public/mobile/frames/getImage/" + (channel.frames.isEmpty() ? "" : channel.frames.get(0).id) + ".png");
		json.addProperty("description", channel.description);
		json.addProperty("streamingType", channel.streamingType);
		json.addProperty("streamingUrl", channel.streamingUrl);
		json.addProperty("streamingUrlHigh", channel.streamingUrlHigh);
		json.addProperty("subtitle", channel.subtitle);
		json.addProperty("timelineId", channel.timelineId);
		json.addProperty("mode", channel.mode);
		json.addProperty("language", channel.language);
		json.addProperty("country", channel.country);
		json.addProperty("favorite", false);
		return json;
	}

	/** A frame as FrameView.parseJSON reads it; its texts are placed by the html layer. */
	public synchronized JsonObject frameJson(Frame frame) {
		JsonObject json = new JsonObject();
		json.addProperty("id", frame.id);
		json.addProperty("title", frame.title);
		json.addProperty("author", frame.author);
		json.addProperty("type", "");
		json.addProperty("x-x2tv-maxFrames", channels.get(frame.channel).maxFrames);
		json.addProperty("image", base + "/x2tvsc/public/mobile/frames/getImage/" + frame.id + ".png");
		json.addProperty("bgHAlign", "center");
		json.addProperty("bgVAlign", "middle");
		json.addProperty("defaultOrientation", "portrait");
		JsonArray matrix = new JsonArray();
		for (int i = 0; i < 18; i++) {
			matrix.add(i % 3 * 6 + i / 3 % 6);
		}
		json.add("mappingMatrix", matrix);
		StringBuilder html = new StringBuilder("<html><body style=\"font-size:@EM_UNIT@px\">");
		JsonArray texts = new JsonArray();
		for (Text text : frame.texts) {
			JsonObject item = new JsonObject();
			item.addProperty("prefix", text.prefix);
			item.addProperty("gridPosition", text.gridPosition);
			item.addProperty("hCells", text.hCells);
			item.addProperty("vCells", text.vCells);
			texts.add(item);
			String p = text.prefix;
			html.append("<div style=\"position:absolute;left:@" + p + "_LEFT@px;top:@" + p + "_TOP@px;width:@" + p + "_WIDTH@px;height:@" + p
					+ "_HEIGHT@px;AUDIX2TVPADDING\">" + text.text + "</div>");
		}
		json.add("texts", texts);
		json.addProperty("htmlLayer", Base64.getEncoder().encodeToString(html.append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		JsonArray icons = new JsonArray();
		for (Icon icon : frame.icons) {
			JsonObject item = new JsonObject();
			item.addProperty("id", icon.id);
			item.addProperty("name", icon.name);
			item.addProperty("link", icon.link);
			item.addProperty("target", icon.target);
			item.addProperty("tags", icon.tags);
			item.addProperty("gridPosition", icon.gridPosition);
			item.addProperty("actionComment", icon.actionComment);
			item.addProperty("actionLabel", icon.actionLabel);
			icons.add(item);
		}
		json.add("icons", icons);
		return json;
	}

	static JsonObject error(String error) {
		JsonObject json = new JsonObject();
		json.addProperty("error", error);
		return json;
	}

	/** Adds the handler of an endpoint (for the contexts of the module's other screens). */
	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	private static ModuleServer running;

	/**
	 * Starts once on a free port of 127.0.0.1 (with the app's stand-in, whose routes it shows) and
	 * points the module's hosts at it through their setting; later calls give the same server and
	 * point the setting at it again.
	 */
	public static synchronized ModuleServer start() throws IOException {
		AppServer.start();
		if (running == null) {
			running = new ModuleServer();
			running.server.start();
		}
		System.setProperty("evdario.host", "127.0.0.1:" + running.server.getAddress().getPort());
		return running;
	}

	/** The channel of that id: one of the server's own, or the one of the app's route with that id. */
	public synchronized Channel channel(String id) {
		Channel channel = channels.get(id);
		if (channel == null) {
			for (AppServer.StoredRoute route : new ArrayList<AppServer.StoredRoute>(appRoutes())) {
				if (route.id.equals(id)) {
					channel = routeChannel(route);
					channels.put(id, channel);
				}
			}
		}
		return channel;
	}

	private static List<AppServer.StoredRoute> appRoutes() {
		try {
			return AppServer.start().routes;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A route's channel: a story whose timeline is the route's cover and stops; the cover's icons
	 * lead to each kind of target, one of them to a stack of the route's pictures.
	 */
	Channel routeChannel(AppServer.StoredRoute route) {
		String id = route.id, author = route.username + "#" + route.username;
		Channel channel = new Channel(id, route.title, route.description, route.description, "story");
		channel.timelineId = "route-" + id;
		channel.maxFrames = 2;
		timelines.put(channel.timelineId, channel.frames);
		Frame cover = new Frame(id + "-1", id, route.title, author, 0x2050A0);
		cover.texts.add(new Text("T1", route.description, 6));
		cover.icons.add(new Icon(id + "-web", "Scheda", base + "/m/route?id=" + id, "", 0, 0xE0A020));
		cover.icons.add(new Icon(id + "-jump", "Arrivo", frameUrl(id + "-4"), "_self", 1, 0x20A0E0));
		cover.icons.add(new Icon(id + "-stack", "Foto", base + "/itv/public/mobile/timeline/getTimelineInfo?timelineId=stack-" + id, "stack", 2, 0x40C040));
		cover.icons.add(new Icon(id + "-app", "Mappa", base + "/m/map?id=" + id, "application", 3, 0xC040C0));
		cover.icons.add(new Icon(id + "-login", "Accedi", "login", "system", 4, 0x808080));
		Icon share = new Icon(id + "-share", "Condividi", base + "/m/share?id=" + id, "", 5, 0x3B5998);
		share.actionLabel = "Condividi";
		share.actionComment = true;
		cover.icons.add(share);
		channel.frames.add(cover);
		List<Frame> stack = new ArrayList<Frame>();
		for (int i = 1; i <= 3; i++) {
			Frame stop = new Frame(id + "-" + (i + 1), id, route.title + ", tappa " + i, author, 0xA05020 + i * 0x101000);
			stop.time = i * 60;
			stop.texts.add(new Text("T1", "Tappa " + i, 6));
			channel.frames.add(stop);
			Frame picture = new Frame(id + "-foto-" + i, id, route.title + ", foto " + i, author, 0x40C040 + i * 0x201000);
			picture.texts.add(new Text("T1", "Foto " + i, 6));
			stack.add(picture);
		}
		timelines.put("stack-" + id, stack);
		return channel;
	}

	public String frameUrl(String frameId) {
		return base + "/x2tvsc/public/mobile/frames/getFrame/" + frameId;
	}

	/** The frame of that id on any channel or timeline, or null. */
	public synchronized Frame frame(String id) {
		List<List<Frame>> lists = new ArrayList<List<Frame>>(timelines.values());
		for (Channel channel : channels.values()) {
			lists.add(channel.frames);
		}
		for (List<Frame> frames : lists) {
			for (Frame frame : frames) {
				if (frame.id.equals(id)) {
					return frame;
				}
			}
		}
		return null;
	}

	synchronized Icon icon(String id) {
		for (Channel channel : channels.values()) {
			for (Frame frame : channel.frames) {
				for (Icon icon : frame.icons) {
					if (icon.id.equals(id)) {
						return icon;
					}
				}
			}
		}
		return null;
	}

	/** The frames of a timeline; a route's frame stack is made with the route's channel. */
	public synchronized List<Frame> timeline(String id) {
		if (id != null && id.startsWith("stack-")) {
			channel(id.substring("stack-".length()));
		}
		return timelines.get(id);
	}

	/** Adds a frame to its channel and pushes it to the polls that wait on the channel. */
	public void push(Frame frame, String pushUser) {
		Channel channel = channel(frame.channel);
		synchronized (channel) {
			synchronized (this) {
				channel.frames.add(frame);
			}
			channel.pushes.add(new Push("push-" + (++pushCount), frame.id, pushUser));
			channel.notifyAll();
		}
	}

	static Map<String, String> query(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	static void sendJson(HttpExchange exchange, Object json) throws IOException {
		Http.send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
	}
}
