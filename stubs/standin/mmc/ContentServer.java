/*
 * Stand-in for the content server that com.lorvozo.mmc.net.MMCService calls
 * (http://HOST:PORT/mtv/actions/<endpoint>), with its billing and PIN store. It answers from its
 * own catalogue in the XML that the com.lorvozo.mmc responses parse. As a billing stand-in it
 * takes no payment: a purchase answers unpaid, and only a test's own markPaid call makes an item
 * paid.
 */
package standin.mmc;

import standin.Http;
import standin.Png;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Node tree from CATALOGUE, then serves every request under /mtv/actions/ through handle,
 * which parses the query, lets answer pick the endpoint and either write a success body or return
 * a "code|name|description" error string, and wraps the result in a response element. search runs
 * a small XPath subset over the tree with tokens, step and matches. handle and markPaid are
 * synchronized on the server object, so paid, pins, sessions and node properties change under one
 * lock.
 */
public class ContentServer implements HttpHandler {

	/** path | type | id | image colour | properties (name=value, several values split by ','). */
	private static final String[] CATALOGUE = {
		"/bwb:catalog|nt:folder|catalog||",
		"/bwb:catalog/mod|nt:folder|mod||",
		"/bwb:catalog/mod/neri|bwb:artist|a1|#303030|itemName=I Neri;genre=rock",
		"/bwb:catalog/mod/neri/notte|bwb:album|b1|#3050c0|itemName=Notte fonda;genre=rock;year=1998;tags=estate,viaggio",
		"/bwb:catalog/mod/neri/notte/strada|bwb:musicTrack|t1|#5070e0|itemName=Strada aperta;genre=rock",
		"/bwb:catalog/mod/neri/notte/luna|bwb:musicTrack|t2|#7090f0|itemName=Luna piena;genre=rock;price=0.99;fcs=true",
		"/bwb:catalog/mod/sole|bwb:artist|a2|#c08020|itemName=Sole blu;genre=pop",
		"/bwb:catalog/mod/sole/onde|bwb:album|b2|#e0a030|itemName=Onde;genre=pop;year=2005;tags=estate;charts=top",
		"/bwb:catalog/mod/sole/onde/mare|bwb:musicTrack|t3|#f0c040|itemName=Mare calmo;genre=pop;price=1.29",
		"/bwb:catalog/mod/sole/onde/vento|bwb:musicTrack|t4|#f0d070|itemName=Vento;genre=pop;charts=top",
		"/bwb:campaigns|nt:folder|campaigns||",
		"/bwb:campaigns/estate|bwb:item|c1|#20a060|itemName=Estate in musica;placeHolder=home",
	};

	private static final Pattern ELEMENT = Pattern.compile("element\\(\\s*([^,\\s]+)\\s*,\\s*([^)\\s]+)\\s*\\)");
	private static final Pattern LIKE = Pattern.compile("jcr:like\\(\\s*@([\\w:]+)\\s*,\\s*'(.*)'\\s*\\)");
	private static final Pattern COMPARE = Pattern.compile("@([\\w:]+)\\s*([=<>])\\s*'?([^']*)'?");

	private final HttpServer server;
	private final Node root = new Node("", "nt:folder", "root", null);
	private final Map<String, Node> byId = new HashMap<String, Node>();
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, String> pins = new HashMap<String, String>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, String> clientConfig = new LinkedHashMap<String, String>();

	public ContentServer() throws IOException {
		for (String row : CATALOGUE) {
			String[] f = row.split("\\|", -1);
			Node node = new Node(f[0].substring(f[0].lastIndexOf('/') + 1), f[1], f[2], f[3].length() > 0 ? f[3] : null);
			for (String prop : f[4].split(";")) {
				if (prop.length() > 0) {
					String[] nv = prop.split("=", 2);
					node.props.put(nv[0], new ArrayList<String>(Arrays.asList(nv[1].split(","))));
				}
			}
			byId.put(node.id, node);
			node.parent = find(f[0].substring(0, f[0].lastIndexOf('/')));
			node.parent.children.add(node);
		}
		pins.put("", "1234");
		clientConfig.put("maxItems", "20");
		clientConfig.put("imageName", "cover");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mtv/actions/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getHost() {
		return server.getAddress().getHostString();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Billing: only a test calls this, standing in for a payment that went through. */
	public synchronized void markPaid(String itemId) {
		paid.add(itemId);
	}

	private Node find(String path) {
		Node node = root;
		for (String name : path.split("/")) {
			if (name.length() > 0) {
				node = node.child(name);
			}
		}
		return node;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring("/mtv/actions/".length());
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nv = pair.split("=", 2);
				p.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
			}
		}
		StringBuilder body = new StringBuilder();
		String error;
		try {
			error = answer(endpoint, p, body);
		} catch (IllegalArgumentException e) {
			// The IllegalArgumentException that step or matches throw for an unreadable step or
			// condition, and the NumberFormatException of a bad offset or max, both become error 3
			// invalidRequest.
			error = "3|invalidRequest|" + e.getMessage();
		}
		if ("getImage".equals(endpoint) && error == null) {
			Http.send(ex, 200, "image/png", Png.of(16, 16, Integer.decode(byId.get(p.get("itemid")).color)));
			return;
		}
		if (error == null) {
			body.insert(0, "<response success=\"true\"><header><serverTime gmt=\"0\">" + System.currentTimeMillis() + "</serverTime></header>");
		} else {
			String[] e = error.split("\\|", 3);
			// Only the "404" code becomes a real HTTP 404 with plain text; every other error is
			// still HTTP 200 with success="false".
			if (e[0].equals("404")) {
				Http.send(ex, 404, "text/plain", e[2].getBytes("UTF-8"));
				return;
			}
			body.setLength(0);
			body.append("<response success=\"false\"><error code=\"").append(e[0]).append("\" name=\"").append(e[1]).append("\">").append(esc(e[2])).append("</error>");
		}
		body.append("</response>");
		Http.send(ex, 200, "text/xml; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	/** Writes the body of a successful answer, or returns "code|name|description" of an error. */
	private String answer(String endpoint, Map<String, String> p, StringBuilder out) throws IOException {
		if (endpoint.equals("getStatus")) {
			// Session ids count up from the set's size: the first getStatus gives s1, the second
			// s2.
			String session = "s" + (sessions.size() + 1);
			sessions.add(session);
			out.append("<clientConfig>");
			for (Map.Entry<String, String> e : clientConfig.entrySet()) {
				out.append("<param name=\"").append(e.getKey()).append("\"><value>").append(esc(e.getValue())).append("</value></param>");
			}
			out.append("</clientConfig><sessionInfo><sessionId>").append(session).append("</sessionId><locale>it</locale>");
			out.append("<adultInfo value=\"false\" pinSet=\"").append(pins.containsKey("")).append("\"/></sessionInfo>");
			return null;
		}
		if (endpoint.equals("search")) {
			return search(p, out);
		}
		if (endpoint.equals("verifyPin") || endpoint.equals("changePin")) {
			String key = p.containsKey("id") ? p.get("id") : "";
			if (p.get("pin") == null || !p.get("pin").equals(pins.get(key))) {
				return "3|wrongPin|PIN errato";
			}
			if (endpoint.equals("changePin")) {
				String newPin = p.get("newpin");
				if (newPin == null || newPin.length() == 0 || (p.containsKey("confirmpin") && !newPin.equals(p.get("confirmpin")))) {
					return "3|pinMismatch|Il nuovo PIN non coincide";
				}
				pins.put(key, newPin);
			}
			return null;
		}
		if (endpoint.equals("updateItems")) {
			if (p.get("name") == null || p.get("value") == null) {
				return "2|missingParameter|name, value";
			}
			for (Node node : byId.values()) {
				if (node.id.equals(p.get("itemid")) || node.type.equals(p.get("what"))) {
					node.props.put(p.get("name"), new ArrayList<String>(Collections.singletonList(p.get("value"))));
				}
			}
			return null;
		}
		if (endpoint.equals("doPurchase")) {
			String option = p.get("id");
			Node node = option != null && option.startsWith("buy-") ? byId.get(option.substring(4)) : null;
			if (node == null || !node.props.containsKey("price")) {
				return "3|unknownOption|" + option;
			}
			if (!paid.contains(node.id)) {
				return "4|unpaid|Pagamento non eseguito";
			}
			url(node, out);
			return null;
		}
		if (!Arrays.asList("getItemPage", "getImage", "getItemURL", "getPurchaseOptions").contains(endpoint)) {
			return "404|notFound|" + endpoint;
		}
		Node node = byId.get(p.get("itemid"));
		if (node == null || node.type.equals("nt:folder")) {
			return endpoint.equals("getImage") ? "404|notFound|" + p.get("itemid") : "3|unknownItem|" + p.get("itemid");
		}
		if (endpoint.equals("getItemPage")) {
			item(node, 0, out);
		} else if (endpoint.equals("getImage")) {
			String name = p.containsKey("name") ? p.get("name") : "cover";
			return name.equals("cover") && node.color != null ? null : "404|notFound|" + name;
		} else {
			if (p.containsKey("sessionId") && !sessions.contains(p.get("sessionId"))) {
				return "3|unknownSession|" + p.get("sessionId");
			}
			boolean free = !node.props.containsKey("price");
			// A priced item not yet paid offers its buy option and no URL; once markPaid,
			// getItemURL gives only the URL while getPurchaseOptions gives both.
			if (!free && (endpoint.equals("getPurchaseOptions") || !paid.contains(node.id))) {
				out.append("<options><option id=\"buy-").append(node.id).append("\" type=\"ppv\"><text>Acquista ")
						.append(esc(node.value("itemName"))).append("</text><info>").append(node.value("price")).append(" EUR</info></option></options>");
			}
			if (free || paid.contains(node.id)) {
				url(node, out);
			}
		}
		return null;
	}

	private void url(Node node, StringBuilder out) {
		out.append("<url fcs=\"").append("true".equals(node.value("fcs"))).append("\">http://")
				.append(getHost()).append(':').append(getPort()).append("/mtv/media/").append(node.id).append("</url>");
	}

	private String search(Map<String, String> p, StringBuilder out) {
		String xpath = p.get("xpath");
		if (xpath == null) {
			return "2|missingParameter|xpath";
		}
		// For count(...), end is set to offset below, so only the count attribute and an empty
		// results element are written.
		boolean count = xpath.startsWith("count(") && xpath.endsWith(")");
		if (count) {
			xpath = xpath.substring(6, xpath.length() - 1);
		}
		String orderBy = null;
		int o = xpath.lastIndexOf(" order by @");
		if (o != -1) {
			orderBy = xpath.substring(o + 11).trim();
			xpath = xpath.substring(0, o);
		}
		List<String> tokens = tokens(xpath);
		String attribute = null;
		List<Node> nodes = new ArrayList<Node>(Collections.singletonList(root));
		boolean descendants = false;
		for (String token : tokens) {
			if (token.equals("/") || token.equals("//")) {
				descendants = token.equals("//");
			} else if (token.startsWith("@")) {
				attribute = token.substring(1);
			} else {
				nodes = step(nodes, descendants, token);
			}
		}
		List<String> values = new ArrayList<String>();
		if (attribute != null) {
			Set<String> distinct = new LinkedHashSet<String>();
			for (Node node : nodes) {
				distinct.addAll(node.values(attribute));
			}
			values.addAll(distinct);
		} else if (orderBy != null) {
			final String key = orderBy;
			Collections.sort(nodes, new Comparator<Node>() {
				public int compare(Node a, Node b) {
					return String.valueOf(a.value(key)).compareTo(String.valueOf(b.value(key)));
				}
			});
		}
		int total = attribute != null ? values.size() : nodes.size();
		int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
		// An itemName parameter moves the offset to the first node with that name, replacing any
		// offset given.
		for (int i = 0; p.containsKey("itemName") && attribute == null && i < nodes.size(); i++) {
			if (p.get("itemName").equals(nodes.get(i).value("itemName"))) {
				offset = i;
				break;
			}
		}
		int end = count ? offset : Math.min(total, p.containsKey("max") ? offset + Integer.parseInt(p.get("max")) : total);
		out.append("<results id=\"search\" count=\"").append(total).append("\" start=\"").append(offset == 0)
				.append("\" end=\"").append(end >= total).append("\">");
		if (attribute != null && end > offset) {
			out.append("<properties><property name=\"").append(attribute).append("\">");
			for (String value : values.subList(offset, end)) {
				out.append("<value>").append(esc(value)).append("</value>");
			}
			out.append("</property></properties>");
		}
		String type = null;
		// A new items element opens each time the type changes from the previous node, so nodes of
		// interleaved types give several groups.
		for (int i = offset; attribute == null && i < end; i++) {
			Node node = nodes.get(i);
			if (!node.type.equals(type)) {
				out.append(type == null ? "" : "</items>").append("<items type=\"").append(node.type).append("\">");
				type = node.type;
			}
			item(node, i, out);
		}
		out.append(type == null ? "" : "</items>").append("</results>");
		return null;
	}

	/** Splits a path into "/" and "//" and the steps between them, keeping predicates whole. */
	private static List<String> tokens(String xpath) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder step = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < xpath.length(); i++) {
			char c = xpath.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && (c == '[' || c == '(')) {
				depth++;
			} else if (!quoted && (c == ']' || c == ')')) {
				depth--;
			}
			if (c == '/' && depth == 0 && !quoted) {
				if (step.toString().trim().length() > 0) {
					tokens.add(step.toString().trim());
				}
				step.setLength(0);
				boolean twice = i + 1 < xpath.length() && xpath.charAt(i + 1) == '/';
				tokens.add(twice ? "//" : "/");
				i += twice ? 1 : 0;
			} else {
				step.append(c);
			}
		}
		if (step.toString().trim().length() > 0) {
			tokens.add(step.toString().trim());
		}
		return tokens;
	}

	/** One step: a node name or element(name, type), then any [predicate]s. */
	private static List<Node> step(List<Node> context, boolean descendants, String step) {
		int b = step.indexOf('[', step.startsWith("element(") ? step.indexOf(')') : 0);
		String test = (b == -1 ? step : step.substring(0, b)).trim();
		List<String> predicates = new ArrayList<String>();
		for (String pred : (b == -1 ? "" : step.substring(b)).split("\\]\\s*")) {
			if (pred.trim().length() > 0) {
				predicates.add(pred.trim().substring(1));
			}
		}
		String name = test;
		String type = null;
		Matcher m = ELEMENT.matcher(test);
		if (m.matches()) {
			name = m.group(1);
			type = m.group(2);
		} else if (test.indexOf(' ') != -1 || test.indexOf('(') != -1) {
			throw new IllegalArgumentException(step);
		}
		Set<Node> found = new LinkedHashSet<Node>();
		for (Node node : context) {
			for (Node n : descendants ? node.descendants(new ArrayList<Node>()) : node.children) {
				if ((name.equals("*") || name.equals(n.name)) && (type == null || n.isA(type)) && matches(n, predicates)) {
					found.add(n);
				}
			}
		}
		return new ArrayList<Node>(found);
	}

	private static boolean matches(Node node, List<String> predicates) {
		for (String predicate : predicates) {
			for (String cond : predicate.split(" and ")) {
				Matcher like = LIKE.matcher(cond.trim());
				Matcher cmp = COMPARE.matcher(cond.trim());
				boolean ok = false;
				if (like.matches()) {
					// jcr:like wildcards become regex pieces between \Q...\E quotes: '%' any run,
					// '_' one character, so 'Lu%' matches "Luna piena".
					String regex = "\\Q" + like.group(2).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
					for (String v : node.values(like.group(1))) {
						ok |= v.matches(regex);
					}
				} else if (cmp.matches()) {
					for (String v : node.values(cmp.group(1))) {
						int c = compare(v, cmp.group(3));
						ok |= cmp.group(2).equals("=") ? c == 0 : cmp.group(2).equals(">") ? c > 0 : c < 0;
					}
				} else {
					throw new IllegalArgumentException(cond);
				}
				if (!ok) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * When both parse as numbers they compare numerically, so "10" is greater than "9"; otherwise
	 * the strings compare by char code.
	 */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private void item(Node node, int offset, StringBuilder out) {
		out.append("<item id=\"").append(node.id).append("\" offset=\"").append(offset).append("\" isLeaf=\"")
				.append(node.children.isEmpty()).append("\"><name>").append(esc(node.value("itemName"))).append("</name><xpath>")
				.append(node.path()).append("</xpath><properties>");
		for (Map.Entry<String, List<String>> e : node.props.entrySet()) {
			out.append("<property name=\"").append(e.getKey()).append("\">");
			if (e.getValue().size() == 1) {
				out.append(esc(e.getValue().get(0)));
			} else {
				for (String v : e.getValue()) {
					out.append("<value>").append(esc(v)).append("</value>");
				}
			}
			out.append("</property>");
		}
		out.append("</properties>");
		if (node.color != null) {
			out.append("<images><image id=\"").append(node.id).append("-cover\" name=\"cover\"/></images>");
		}
		if (node.children.isEmpty()) {
			// CDATA: the client reads element text up to the first entity reference.
			String q = "itemid=" + node.id + "&itemtype=" + node.type + "]]></action>";
			out.append("<actions><action><![CDATA[mmc://getItemURL?").append(q);
			if (node.props.containsKey("price")) {
				out.append("<action><![CDATA[mmc://getPurchaseOptions?").append(q);
			}
			out.append("</actions>");
		}
		out.append("</item>");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A catalogue node: its name in the path, type, uuid, image colour and properties. */
	private static class Node {
		final String name;
		final String type;
		final String id;
		final String color;
		final Map<String, List<String>> props = new LinkedHashMap<String, List<String>>();
		final List<Node> children = new ArrayList<Node>();
		Node parent;

		Node(String name, String type, String id, String color) {
			this.name = name;
			this.type = type;
			this.id = id;
			this.color = color;
		}

		Node child(String name) {
			for (Node n : children) {
				if (n.name.equals(name)) {
					return n;
				}
			}
			throw new IllegalArgumentException(name);
		}

		/** bwb:item is the base type of every catalogue item. */
		boolean isA(String t) {
			return type.equals(t) || (t.equals("bwb:item") && type.startsWith("bwb:"));
		}

		List<String> values(String attr) {
			if (attr.equals("jcr:uuid")) {
				return Collections.singletonList(id);
			}
			return props.containsKey(attr) ? props.get(attr) : Collections.<String>emptyList();
		}

		String value(String attr) {
			List<String> v = values(attr);
			return v.isEmpty() ? null : v.get(0);
		}

		List<Node> descendants(List<Node> into) {
			for (Node n : children) {
				into.add(n);
				n.descendants(into);
			}
			return into;
		}

		String path() {
			return parent == null ? "" : parent.path() + "/" + name;
		}
	}
}
