/*
 * Serves the data folder on a free loopback port and routes the JVM's plain-HTTP traffic there
 * through the proxy properties, so start must run before the app's first request; .php paths are
 * computed after the token check, others read from files.
 */
package com.quaritor.sm2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the backend server (http://backend.example/api): an HTTP server on 127.0.0.1 that
 * serves a data folder holding firmwares/ and logos/. The app reaches it through the http.proxyHost
 * and http.proxyPort settings, which start() points here. Requests carry the hourly token k, an MD5
 * of "token" and the hours since the epoch; a wrong one is answered "!!token_error!!".
 */
public class StandInBackend {

	private final File data;
	private HttpServer server;

	public StandInBackend(File data) {
		this.data = data;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", this::serve);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try {
			if (path.endsWith(".php")) {
				if (!token().equals(query.get("k"))) {
					reply(exchange, 200, "!!token_error!!".getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("get_last_firmware_version.php")) {
					reply(exchange, 200, newestFirmware().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("get_last_logo_date.php")) {
					File logo = new File(data, "logos/" + query.get("radio_name") + ".png");
					String date = logo.isFile() ? String.valueOf(logo.lastModified() / 1000) : "#MISSING#";
					reply(exchange, 200, date.getBytes(StandardCharsets.UTF_8));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			} else {
				File file = new File(data, path);
				boolean served = !path.contains("..") && file.isFile();
				reply(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** The greatest firmware name, firmware names growing with their versions. */
	private String newestFirmware() {
		String[] names = new File(data, "firmwares").list((dir, name) -> name.endsWith(".srec"));
		Arrays.sort(names);
		String newest = names[names.length - 1];
		return newest.substring(0, newest.length() - ".srec".length());
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String token() {
		try {
			// Integer division makes the expected token change once per hour, e.g. 7,200,000 ms
			// gives 2 hours and the digest of "token2".
			long hours = System.currentTimeMillis() / 1000 / 3600;
			byte[] digest = MessageDigest.getInstance("MD5").digest(("token" + hours).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
