/*
 * Stand-in for the image host that ImageDownloadCommonBaseAdapter's callers fetch pictures from, on
 * this machine.
 */
package standin.images;

import standin.Png;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the image host that ImageDownloadCommonBaseAdapter's callers fetch pictures from.
 * Runs on 127.0.0.1 at an ephemeral port and answers GET /images/NAME with the PNG that
 * {@link #addImage} made for NAME (404 for an unknown name).
 */
public class ImageServer {

	private final HttpServer server;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	public ImageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/images/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] png = images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
				if (png == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					exchange.sendResponseHeaders(200, png.length);
					OutputStream out = exchange.getResponseBody();
					out.write(png);
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The address at which the image NAME is served. */
	public String address(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/" + name;
	}

	/** Makes a width x height PNG in one colour (0xRRGGBB) and serves it as NAME. */
	public void addImage(String name, int width, int height, int rgb) throws IOException {
		images.put(name, Png.of(width, height, rgb));
	}

	public void stop() {
		server.stop(0);
	}
}
