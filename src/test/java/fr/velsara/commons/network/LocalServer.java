/*
 * Starts a JDK HttpServer on a free loopback port whose single handler answers every path with the
 * current status, headers and body fields. These fields are read at each request, so a test can
 * change them between requests. Each request is first read in full and logged. idleUntil lets a
 * test wait for work posted to the Robolectric main looper.
 */
package fr.velsara.commons.network;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/** HTTP server on 127.0.0.1 for the tests: one answer for every path, requests recorded. */
class LocalServer {

	final HttpServer server;
	int status = 200;
	byte[] body = new byte[0];
	final Map<String, String> headers = new LinkedHashMap<>();
	/** "METHOD uri|request body" of each request received. */
	final List<String> requests = new ArrayList<>();

	LocalServer() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) sent.write(buf, 0, n);
			// The handler runs on the server's thread, not the test's, while tests read this list.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|" + sent.toString("UTF-8"));
			}
			headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
			// A length of -1 tells HttpServer there is no response body, so an empty body is
			// answered without one.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	/** Runs the UI thread's messages until done is true or 10 s have passed. */
	static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}
}
