/*
 * Sends requests through ADURLConnection to a local HTTP server and checks the bodies received and
 * what the engine gets on success, on each kind of failure and after the activity is destroyed.
 */
package com.dalbetro.japppipe;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class URLConnectionTest extends AppTest {
	private HttpServer server;
	private byte[] received;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			received = body.toByteArray();
			// The reply names the request method, so the engine call shows whether GET or POST was
			// sent.
			byte[] answer = (exchange.getRequestMethod() + " ok").getBytes(StandardCharsets.UTF_8);
			// The declared length equals the reply's byte count, so no chunked encoding is used.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Makes the request on its own thread, as the engine does. */
	private static void request(long deputy, String url, String body) throws InterruptedException {
		ADURLConnection connection = new ADURLConnection();
		connection.setDeputy(deputy);
		Thread thread = new Thread(() -> connection.startRequest(url, body));
		thread.start();
		thread.join();
	}

	@Test
	public void getAndPostReachTheServerAndTheEngine() throws Exception {
		// A null body gives a GET.
		request(1, url + "/game", null);
		// The é takes two bytes in UTF-8, so six bytes are sent; POST ok is seven bytes, the last
		// number in its finish call, as GET ok's six is in the first.
		request(2, url + "/game", "héllo");

		assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), received);
		assertEquals(Arrays.asList(
				"nativeConnectionDidStartLoading(1)", "nativeConnectionDidFinishLoading(1, 200, GET ok, 6)",
				"nativeConnectionDidStartLoading(2)", "nativeConnectionDidFinishLoading(2, 200, POST ok, 7)"), engine());
	}

	@Test
	public void failuresReachTheEngineWithTheirErrorAndNothingAfterDestroy() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket is closed when the block ends, leaving a port with no listener.
			closedPort = socket.getLocalPort();
		}
		// A malformed URL fails with 1 before any StartLoading.
		request(3, "not a url", null);
		// A path the server does not handle also fails with 1, but after StartLoading.
		request(4, url + "/missing", null);
		request(5, "http://127.0.0.1:" + closedPort + "/game", null);
		// A refused connection fails with 0 without a body and with 2 with one.
		request(6, "http://127.0.0.1:" + closedPort + "/game", "body");
		controller.pause().stop().destroy();
		// After destroy this request sends nothing to the engine.
		request(7, url + "/game", null);

		assertEquals(Arrays.asList(
				"nativeConnectionDidFail(3, 1)",
				"nativeConnectionDidStartLoading(4)", "nativeConnectionDidFail(4, 1)",
				"nativeConnectionDidStartLoading(5)", "nativeConnectionDidFail(5, 0)",
				"nativeConnectionDidStartLoading(6)", "nativeConnectionDidFail(6, 2)"), engine());
	}
}
