/*
 * Tests AWURLConnectionThread against a local JDK HttpServer. A request is built with
 * createRequest, optionally given properties, sent with sendRequest and joined, after which
 * getError and getReplyData hold the outcome. The server's handler records the method, the X-Game
 * header and the body in received, and always replies with 3000 bytes of 'r'.
 */
package com.drarolix.ctl.comms;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AWURLConnectionThreadTest {

	private HttpServer server;
	private String received;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			// A GET with neither the header nor a body records "GET null ".
			received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + body;
			byte[] reply = new byte[3000];
			Arrays.fill(reply, (byte) 'r');
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void getReadsTheWholeReply() throws Exception {
		AWURLConnectionThread request = new AWURLConnectionThread();
		assertTrue(request.createRequest(url(), null, null));
		assertTrue(request.sendRequest());
		request.join();
		assertEquals(0, request.getError());
		assertEquals(3000, request.getReplyData().length);
		assertEquals("GET null ", received);
	}

	@Test
	public void postSendsBodyAndProperty() throws Exception {
		AWURLConnectionThread request = new AWURLConnectionThread();
		assertTrue(request.createRequest(url(), "POST", "score=7".getBytes()));
		assertTrue(request.addRequestProperty("X-Game", "ctl"));
		assertTrue(request.sendRequest());
		request.join();
		assertEquals(0, request.getError());
		assertEquals("POST ctl score=7", received);
	}

	@Test
	public void errorsAreReportedByStage() throws Exception {
		AWURLConnectionThread request = new AWURLConnectionThread();
		// A malformed URL already fails in createRequest with error 2, and sendRequest then
		// refuses.
		assertFalse(request.createRequest("no url", null, null));
		assertEquals(2, request.getError());
		assertFalse(request.sendRequest());

		int port;
		// The port is bound and released at once, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String absent = "http://127.0.0.1:" + port + "/";
		request = new AWURLConnectionThread();
		assertTrue(request.createRequest(absent, null, null));
		assertTrue(request.sendRequest());
		request.join();
		// sendRequest accepts a GET to the closed port, and the GET then fails on its thread with
		// 8.
		assertEquals(8, request.getError());

		request = new AWURLConnectionThread();
		request.createRequest(absent, "POST", "x".getBytes());
		// A POST there fails inside sendRequest itself, with 4.
		assertFalse(request.sendRequest());
		assertEquals(4, request.getError());
	}
}
