/*
 * Stand-in for the image host that ImageDownloadCommonBaseAdapter's callers fetch pictures from, on
 * this machine.
 */
package standin.images;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream pixels = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			pixels.write(0); // no filter
			for (int x = 0; x < width; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		pixels.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		images.put(name, png.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	public void stop() {
		server.stop(0);
	}
}
