package net.talnevik.soundtrackofpes2010;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web hosts that tracks and SHOUTcast status pages come from: an HTTP server on
 * the loopback address, on a free port, that serves the bytes it is given at a path with the
 * content type it is given, and 404 for any other path.
 */
final class WebHost implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();

	WebHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if (body == null) {
				body = "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(404, body.length);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Serves {@code body} at {@code path} from now on; returns its URL. */
	String serve(String path, String contentType, byte[] body) {
		types.put(path, contentType);
		bodies.put(path, body);
		return url(path);
	}

	String url(String path) {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
