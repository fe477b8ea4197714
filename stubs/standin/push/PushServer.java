/*
 * Stand-in for the push server that com.soldanor.ls_client talks to, on this machine. It speaks
 * the protocol that PushServerTranslator writes and reads: create and bind session (streaming or
 * polling), the control requests add, delete and constrain (one a line when batched), send
 * message, and the stream with its header, data lines, PROBE, LOOP and END. Its own data:
 * "item1".."item3" (fields name, value, time), whose value and time change at every tick;
 * "messages" (fields message, user), with each message it is sent, which it also keeps; and
 * "sessions" (COMMAND: key, command, user, bandwidth), one row for each session.
 */
package standin.push;

import standin.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushServer {

	static final int HISTORY = 20, DEFAULT_SNAPSHOT = 10, REQUEST_LIMIT = 50000;
	static final long DEFAULT_KEEPALIVE = 1000;

	private static class ItemState {
		final Map<String, String> values = new HashMap<>();
		final LinkedList<Map<String, String>> history = new LinkedList<>();
		final Map<String, Map<String, String>> rows = new LinkedHashMap<>();
	}

	private static class Table {
		final String code, mode;
		final String[] items, fields;
		final Map<Integer, String[]> last = new HashMap<>();

		Table(String code, String mode, String[] items, String[] fields) {
			this.code = code;
			this.mode = mode;
			this.items = items;
			this.fields = fields;
		}
	}

	private static class Session {
		final String id, user;
		final Map<String, Table> tables = new HashMap<>();
		final LinkedList<String> queue = new LinkedList<>();
		double maxBandwidth = 0;
		int streams = 0;

		Session(String id, String user) {
			this.id = id;
			this.user = user;
		}

		synchronized void enqueue(String line) {
			queue.addLast(line);
			notifyAll();
		}
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Timer ticker = new Timer(true);
	private final Random random = new Random();
	private final Map<String, ItemState> items = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private int lastSession = 0;
	private boolean holdingStreams = false;
	private volatile boolean stopped = false;

	/** Starts on 127.0.0.1 with an ephemeral port; the items change every tickMillis. */
	public PushServer(long tickMillis) throws IOException {
		for (int i = 1; i <= 3; i++) {
			items.put("item" + i, new ItemState());
			publish("item" + i, fields("name", "Item " + i, "value", String.format(Locale.ROOT, "%.2f", 10.0 * i), "time", now()));
		}
		items.put("messages", new ItemState());
		items.put("sessions", new ItemState());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/soldanor/create_session.txt", ex -> handle(ex, "create"));
		http.createContext("/soldanor/bind_session.txt", ex -> handle(ex, "bind"));
		http.createContext("/soldanor/control.txt", ex -> handle(ex, "control"));
		http.createContext("/soldanor/send_message.txt", ex -> handle(ex, "message"));
		http.setExecutor(executor);
		http.start();
		ticker.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, tickMillis, tickMillis);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The messages sent to the server, oldest first. */
	public synchronized List<String> getMessages() {
		return new ArrayList<>(messages);
	}

	/** Like a proxy that buffers whole answers: stream connections get no answer until the server stops. */
	public synchronized void setHoldingStreams(boolean hold) {
		holdingStreams = hold;
	}

	/** Ends every stream with END 1 and closes. */
	public void stop() {
		stopped = true;
		ticker.cancel();
		synchronized (this) {
			notifyAll();
			for (Session s : sessions.values()) {
				synchronized (s) {
					s.notifyAll();
				}
			}
		}
		http.stop(1);
		executor.shutdownNow();
	}

	private static String now() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	private static Map<String, String> fields(String... namesAndValues) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	private synchronized void tick() {
		for (int i = 1; i <= 3; i++) {
			double value = Double.parseDouble(items.get("item" + i).values.get("value"));
			value *= 1 + (random.nextDouble() - 0.5) / 50;
			publish("item" + i, fields("value", String.format(Locale.ROOT, "%.2f", value), "time", now()));
		}
	}

	/** Changes an item and sends the change to every table that holds it. */
	private synchronized void publish(String name, Map<String, String> changes) {
		ItemState item = items.get(name);
		item.values.putAll(changes);
		item.history.addLast(new HashMap<>(item.values));
		if (item.history.size() > HISTORY) {
			item.history.removeFirst();
		}
		Map<String, String> row = changes;
		String key = changes.get("key");
		if (key != null) {
			if ("DELETE".equals(changes.get("command"))) {
				item.rows.remove(key);
			} else {
				row = new HashMap<>(item.rows.containsKey(key) ? item.rows.get(key) : changes);
				row.putAll(changes);
				item.rows.put(key, row);
			}
		}
		for (Session s : sessions.values()) {
			for (Table t : s.tables.values()) {
				for (int pos = 1; pos <= t.items.length; pos++) {
					if (t.items[pos - 1].equals(name)) {
						s.enqueue(line(t, pos, t.mode.equals("COMMAND") ? row : item.values, t.mode.equals("MERGE")));
					}
				}
			}
		}
	}

	/** A data line; with compress, a value equal to the last one sent for the item goes empty. */
	private static String line(Table t, int pos, Map<String, String> values, boolean compress) {
		StringBuilder line = new StringBuilder(t.code + "," + pos);
		String[] last = t.last.get(pos);
		String[] sent = new String[t.fields.length];
		for (int i = 0; i < t.fields.length; i++) {
			sent[i] = values.get(t.fields[i]);
			boolean same = compress && last != null && (sent[i] == null ? last[i] == null : sent[i].equals(last[i]));
			line.append('|').append(same ? "" : encode(sent[i]));
		}
		t.last.put(pos, sent);
		return line.toString();
	}

	private static String encode(String value) {
		if (value == null) {
			return "#";
		}
		if (value.isEmpty()) {
			return "$";
		}
		StringBuilder enc = new StringBuilder(value.charAt(0) == '$' || value.charAt(0) == '#' ? "$" : "");
		for (char c : value.toCharArray()) {
			if (c == '|' || c == '\\' || c < 32 || c > 126) {
				enc.append(String.format("\\u%04X", (int) c));
			} else {
				enc.append(c);
			}
		}
		return enc.toString();
	}

	private void handle(HttpExchange ex, String kind) throws IOException {
		try {
			String body = readBody(ex.getRequestBody());
			if (kind.equals("control")) {
				StringBuilder answer = new StringBuilder();
				for (String request : body.split("\r\n")) {
					if (!request.isEmpty()) {
						answer.append(control(parse(request)));
					}
				}
				respond(ex, answer.toString());
				return;
			}
			Map<String, String> p = parse(body);
			Session s;
			synchronized (this) {
				if (kind.equals("create")) {
					if (!p.get("LS_adapter_set").equals("DEFAULT")) {
						respond(ex, "ERROR\r\n2\r\nUnknown adapter set\r\n");
						return;
					}
					s = new Session("S" + (++lastSession), p.get("LS_user"));
					sessions.put(s.id, s);
				} else {
					s = sessions.get(p.get("LS_session"));
				}
				if (s != null && p.containsKey("LS_requested_max_bandwidth")) {
					s.maxBandwidth = Double.parseDouble(p.get("LS_requested_max_bandwidth"));
				}
			}
			if (s == null) {
				respond(ex, "SYNC ERROR\r\n");
			} else if (kind.equals("message")) {
				synchronized (this) {
					messages.add(p.get("LS_message"));
					publish("messages", fields("message", p.get("LS_message"), "user", s.user));
				}
				respond(ex, "OK\r\n");
			} else {
				if (kind.equals("create")) {
					publishSession(s, "ADD");
				}
				stream(ex, s, p);
			}
		} catch (InterruptedException e) {
		} finally {
			ex.close();
		}
	}

	private synchronized void publishSession(Session s, String command) {
		publish("sessions", fields("key", s.id, "command", command, "user", s.user,
				"bandwidth", s.maxBandwidth > 0 ? Double.toString(s.maxBandwidth) : "unlimited"));
	}

	private synchronized String control(Map<String, String> p) {
		Session s = sessions.get(p.get("LS_session"));
		if (s == null) {
			return "SYNC ERROR\r\n";
		}
		String op = p.get("LS_op");
		if (op.equals("add")) {
			List<String> suffixes = new ArrayList<>();
			if (p.containsKey("LS_table")) {
				suffixes.add("");
			}
			for (int n = 1; p.containsKey("LS_table" + n); n++) {
				suffixes.add(Integer.toString(n));
			}
			for (String n : suffixes) {
				for (String name : p.get("LS_id" + n).split(" ")) {
					if (!items.containsKey(name)) {
						return "ERROR\r\n17\r\nUnknown item " + name + "\r\n";
					}
				}
			}
			for (String n : suffixes) {
				Table t = new Table(p.get("LS_table" + n), p.get("LS_mode"), p.get("LS_id" + n).split(" "), p.get("LS_schema").split(" "));
				s.tables.put(t.code, t);
				if (p.containsKey("LS_Snapshot" + n)) {
					sendSnapshot(s, t, p.get("LS_Snapshot" + n));
				}
			}
		} else if (op.equals("delete")) {
			for (int n = 1; p.containsKey("LS_table" + n); n++) {
				s.tables.remove(p.get("LS_table" + n));
			}
		} else if (op.equals("constrain")) {
			String bandwidth = p.get("LS_requested_max_bandwidth");
			s.maxBandwidth = bandwidth == null ? 0 : Double.parseDouble(bandwidth);
			publishSession(s, "UPDATE");
		} else {
			return "ERROR\r\n20\r\nUnknown operation\r\n";
		}
		return "OK\r\n";
	}

	private void sendSnapshot(Session s, Table t, String snapshot) {
		for (int pos = 1; pos <= t.items.length; pos++) {
			ItemState item = items.get(t.items[pos - 1]);
			if (t.mode.equals("MERGE")) {
				if (!item.values.isEmpty()) {
					s.enqueue(line(t, pos, item.values, true));
				}
			} else if (t.mode.equals("DISTINCT")) {
				int length = snapshot.equals("true") ? DEFAULT_SNAPSHOT : Integer.parseInt(snapshot);
				List<Map<String, String>> history = item.history;
				for (Map<String, String> event : history.subList(Math.max(0, history.size() - length), history.size())) {
					s.enqueue(line(t, pos, event, false));
				}
				s.enqueue(t.code + "," + pos + ",EOS");
			} else if (t.mode.equals("COMMAND")) {
				for (Map<String, String> row : item.rows.values()) {
					Map<String, String> add = new HashMap<>(row);
					add.put("command", "ADD");
					s.enqueue(line(t, pos, add, false));
				}
				s.enqueue(t.code + "," + pos + ",EOS");
			}
		}
	}

	/**
	 * The header, then the session's lines as they come. A stream ends with LOOP once its content
	 * length is reached; a poll waits for lines up to its idle time and ends with LOOP and the
	 * polling time. A newer stream of the session ends the older one.
	 */
	private void stream(HttpExchange ex, Session s, Map<String, String> p) throws IOException, InterruptedException {
		boolean polling = "true".equals(p.get("LS_polling"));
		synchronized (this) {
			while (holdingStreams && !polling && !stopped) {
				wait();
			}
		}
		if (stopped) {
			return;
		}
		long keepalive = p.containsKey("LS_keepalive_millis") ? Long.parseLong(p.get("LS_keepalive_millis")) : DEFAULT_KEEPALIVE;
		long contentLength = p.containsKey("LS_content_length") ? Long.parseLong(p.get("LS_content_length")) : Long.MAX_VALUE;
		long idleDeadline = System.currentTimeMillis() + (p.containsKey("LS_idle_millis") ? Long.parseLong(p.get("LS_idle_millis")) : 0);
		int mine;
		synchronized (s) {
			mine = ++s.streams;
			s.notifyAll();
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long written = 0, lastWrite = System.currentTimeMillis();
		try {
			write(out, "OK\r\nSessionId:" + s.id + "\r\nKeepaliveMillis:" + keepalive
					+ "\r\nMaxBandwidth:" + (s.maxBandwidth > 0 ? s.maxBandwidth : "unlimited")
					+ "\r\nRequestLimit:" + REQUEST_LIMIT + "\r\n\r\n");
			for (;;) {
				String line = null;
				synchronized (s) {
					long wait = polling ? (written > 0 ? 0 : idleDeadline - System.currentTimeMillis())
							: keepalive - (System.currentTimeMillis() - lastWrite);
					if (s.queue.isEmpty() && !stopped && s.streams == mine && wait > 0) {
						s.wait(wait);
					}
					if (stopped) {
						line = "END 1";
					} else if (s.streams != mine) {
						return;
					} else if (!s.queue.isEmpty()) {
						line = s.queue.removeFirst();
					}
				}
				if (line == null) {
					if (polling && (written > 0 || System.currentTimeMillis() >= idleDeadline)) {
						write(out, "LOOP " + (p.containsKey("LS_polling_millis") ? p.get("LS_polling_millis") : "0") + "\r\n");
						return;
					}
					if (!polling && System.currentTimeMillis() - lastWrite >= keepalive) {
						write(out, "PROBE\r\n");
						lastWrite = System.currentTimeMillis();
					}
					continue;
				}
				write(out, line + "\r\n");
				if (line.startsWith("END")) {
					return;
				}
				written += line.length() + 2;
				lastWrite = System.currentTimeMillis();
				if (s.maxBandwidth > 0) {
					Thread.sleep((long) ((line.length() + 2) * 8 / s.maxBandwidth));
				}
				if (!polling && written >= contentLength) {
					write(out, "LOOP\r\n");
					return;
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (sessions.remove(s.id) != null) {
					publishSession(s, "DELETE");
				}
			}
		} finally {
			out.close();
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	private static void respond(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String readBody(InputStream in) throws IOException {
		return new String(Http.read(in), "UTF-8");
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
