/*
 * Stand-in for the update server that UpdateManager talks to (update info and application packages),
 * also used as the file server for FileDownloadHttpTask. It keeps in memory what is published under a
 * path and answers a GET of that path with it, or 404 when nothing was published there.
 */
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer implements HttpHandler {

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;
	private final String scheme;

	/** Plain HTTP on 127.0.0.1 and an ephemeral port. */
	public UpdateServer() throws IOException {
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
	}

	protected UpdateServer(HttpServer server, String scheme) {
		this.server = server;
		this.scheme = scheme;
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void publish(String path, byte[] body) {
		files.put(path, body);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = files.get(exchange.getRequestURI().getPath());
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
