/*
 * Runs a local HttpServer and points Java's HTTP proxy properties at it, so the HTTP requests the
 * repositories make arrive here. Each request's query and the k token in it are recorded. It is
 * answered with the next queued answer, or "!!token_error!!" when the queue is empty. The answer
 * "500" gives status 500, and "" gives an empty body.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/** AbstractRepository's hourly token and its retries, against a backend answering as told. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

	private final Queue<String> answers = new LinkedList<>();
	private final List<String> tokens = new ArrayList<>();
	private final List<String> queries = new ArrayList<>();
	private HttpServer server;

	@Before
	public void startBackend() throws Exception {
		// Port 0 takes any free port, read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// Keeps the text after the last "k=" in the query, since the greedy ".*" runs up to
			// it.
			tokens.add(exchange.getRequestURI().getQuery().replaceAll(".*k=", ""));
			String answer = answers.isEmpty() ? "!!token_error!!" : answers.poll();
			int status = answer.equals("500") ? 500 : 200;
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, which an empty answer needs.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopBackend() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void requestsCarryTheHourlyTokenAndRetryTokenErrorsThreeTimes() throws Exception {
		// The expected token is the lowercase hex MD5 of "token" followed by the hours since the
		// epoch, padded to 32 digits.
		String hour = String.valueOf(System.currentTimeMillis() / 1000 / 3600);
		String token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("token" + hour).getBytes())));

		answers.add("!!token_error!!");
		answers.add("!!token_error!!");
		answers.add("SM20_3.0.0");
		// Two token errors and then an answer take three requests, the first carrying the expected
		// token.
		assertEquals("SM20_3.0.0", FirmwareFilesRepository.instance().getLastFirmwareFullName());
		assertEquals(3, tokens.size());
		assertEquals(token, tokens.get(0));

		tokens.clear();
		// With the queue empty every answer is a token error, so the first try and three retries
		// make four requests and the result is null.
		assertNull(FirmwareFilesRepository.instance().getLastFirmwareFullName());
		assertEquals(4, tokens.size());
	}

	@Test
	public void parameterPairsAreSeparated() {
		answers.add("ok");
		assertEquals("ok", new AbstractRepository().invoke("/get_last_logo_date.php", "radio_name", "FR_nova", "size", "96"));
		// Pairs are joined as name=value with "&", and the token is added last as k.
		assertEquals("radio_name=FR_nova&size=96&k=" + tokens.get(0), queries.get(0));
	}

	@Test
	public void emptyAnswersAndServerErrorsGiveNothing() {
		answers.add("");
		// Neither an empty body nor status 500 is retried: the two calls make two requests.
		assertNull(FirmwareFilesRepository.instance().getLastFirmwareFullName());
		answers.add("500");
		assertNull(FirmwareFilesRepository.instance().getLastFirmwareFullName());
		assertEquals(2, tokens.size());
	}
}
