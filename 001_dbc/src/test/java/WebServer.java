/*
 * Serves the files under a folder over HTTP on a loopback port that the system picks; anything
 * that is not a regular file gets a 404 with no body.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Test helper: a static web server of a folder on 127.0.0.1, stopped on close.
 */
class WebServer implements AutoCloseable {
	private final HttpServer server;

	WebServer(File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final File file = new File(root, exchange.getRequestURI().getPath());
			final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 sends no body, so an empty file also answers 200 with no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	String getHost() {
		// Port 0 at creation is replaced by the bound port here.
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
