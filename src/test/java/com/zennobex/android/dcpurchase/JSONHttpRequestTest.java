/*
 * Checks JSONHttpRequest against a local HttpServer. Its one handler logs each request in mSeen as
 * "method path body X-Online-Host" and picks its reply by path: /object gives a JSON object,
 * /array an array, /missing a 404, and any other path the unparsable "{". Each test hands a Heard
 * listener to request() and pumps the main looper until a callback arrives there. tearDown closes
 * the request object and clears the proxy properties that one test sets.
 */
package com.zennobex.android.dcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest {
	private HttpServer mServer;
	/**
	 * The list is synchronized because the server's handler thread adds to it while the test
	 * thread reads it.
	 */
	private final List<String> mSeen = Collections.synchronizedList(new ArrayList<String>());
	private JSONHttpRequest mRequest;

	/** What a listener heard: "done", "cancel" or "error <code>", and on which thread. */
	private static class Heard implements JSONHttpRequestListener {
		final List<String> events = new ArrayList<String>();
		/**
		 * Set only for done, to check that the callback ran on the thread that called request().
		 */
		Thread thread;

		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			events.add("done");
			thread = Thread.currentThread();
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			events.add("cancel");
		}

		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			events.add("error " + error);
		}
	}

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			// A missing header logs as "null" and an empty body leaves two spaces, e.g. "GET
			// /object  null".
			mSeen.add(exchange.getRequestMethod() + " " + path + " " + body + " "
					+ exchange.getRequestHeaders().getFirst("X-Online-Host"));
			String reply = path.equals("/object") ? "{\"a\":1}" : path.equals("/array") ? "[1,2]" : "{";
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		mServer.start();
		setWifi(true);
		mRequest = new JSONHttpRequest(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mRequest.close();
		mServer.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void setWifi(boolean on) {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private static void awaitEvent(Heard heard) throws InterruptedException {
		// Runs up to 500 rounds of idle and a 10 ms sleep, about 5 s, until the first callback.
		for (int i = 0; i < 500 && heard.events.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no callback", !heard.events.isEmpty());
	}

	@Test
	public void getWithoutParamsPostWithParamsAndDeliverJsonOnCreatingThread() throws Exception {
		Heard get = new Heard();
		// Null params make a GET. The stub returned at once is filled in by the time done arrives,
		// and the tag is kept as mUserData.
		JSONHttpRequestStub getStub = mRequest.request(url("/object"), null, get, "tag");
		awaitEvent(get);
		assertEquals(List.of("done"), get.events);
		assertSame(Thread.currentThread(), get.thread);
		assertEquals(1, getStub.mJSONObject.getInt("a"));
		assertNull(getStub.mJSONArray);
		assertEquals("tag", getStub.mUserData);

		Heard post = new Heard();
		List<NameValuePair> params = List.<NameValuePair>of(new BasicNameValuePair("payIds", "7,8"));
		// Params make a POST with a form body, with the comma encoded as %2C. A top-level array
		// goes to mJSONArray and leaves mJSONObject null.
		JSONHttpRequestStub postStub = mRequest.request(url("/array"), params, post, null);
		awaitEvent(post);
		assertEquals(2, postStub.mJSONArray.length());
		assertNull(postStub.mJSONObject);
		assertEquals(List.of("GET /object  null", "POST /array payIds=7%2C8 null"), mSeen);
	}

	@Test
	public void non200GivesZeroBadJsonAndFailuresGiveMinusOne() throws Exception {
		Heard missing = new Heard();
		// A reply that is not 200 gives error 0; a 200 with bad JSON gives -1, and so does a
		// refused connection.
		mRequest.request(url("/missing"), null, missing, null);
		awaitEvent(missing);
		assertEquals(List.of("error 0"), missing.events);

		Heard bad = new Heard();
		mRequest.request(url("/bad"), null, bad, null);
		awaitEvent(bad);
		assertEquals(List.of("error -1"), bad.events);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Heard refused = new Heard();
		mRequest.request("http://127.0.0.1:" + closedPort + "/object", null, refused, null);
		awaitEvent(refused);
		assertEquals(List.of("error -1"), refused.events);
	}

	@Test
	public void cancelReportsCancelAndNothingAfter() throws Exception {
		Heard heard = new Heard();
		JSONHttpRequestStub stub = mRequest.request(url("/object"), null, heard, null);
		// cancel reports at once on the calling thread, and no done follows in the next 0.5 s of
		// pumping.
		mRequest.cancel(stub);
		assertEquals(List.of("cancel"), heard.events);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(List.of("cancel"), heard.events);
	}

	@Test
	public void withWifiOffRequestGoesToDefaultProxyWithOnlineHost() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy properties point at the same server, so both requests land there and only
		// X-Online-Host tells them apart.
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));

		Heard direct = new Heard();
		// With Wi-Fi on, the request goes to its own URL and is logged without X-Online-Host.
		mRequest.request(url("/object"), null, direct, null);
		awaitEvent(direct);

		setWifi(false);
		Heard proxied = new Heard();
		// With Wi-Fi off, the request goes to the proxy even for a host that never resolves, and
		// carries that host in X-Online-Host.
		mRequest.request("http://pay.example/object", null, proxied, null);
		awaitEvent(proxied);
		assertEquals(List.of("done"), proxied.events);
		assertEquals(List.of("GET /object  null", "GET /object  pay.example"), mSeen);
	}

	@Test
	public void closeReleasesTheKeptAliveConnection() throws Exception {
		// A bare ServerSocket lets the test hold the connection itself. The reply has
		// Content-Length and no Connection: close, so HTTP/1.1 leaves the connection open after
		// the body.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Heard heard = new Heard();
			mRequest.request("http://127.0.0.1:" + server.getLocalPort() + "/object", null, heard, null);
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[4096]);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
				awaitEvent(heard);
				mRequest.close();
				socket.setSoTimeout(3000);
				// read gives -1 only once the client side has closed the socket. The 3 s timeout
				// makes a still-open connection fail with SocketTimeoutException instead of
				// hanging.
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}
}
