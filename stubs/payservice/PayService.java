/*
 * Stand-in for the pay service (a billing service, not rebuilt here): a plain HTTP server on
 * 127.0.0.1 that answers getPayid, queryOrdersStatus and payComplete for the tests and the example.
 * Every order it makes stays unpaid (status 0) until a test's own setStatus() call says otherwise;
 * ids it never made answer -4. The web pay page is not served.
 */
package payservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayService {
	public static final int STATUS_UNPAID = 0;
	public static final int STATUS_UNKNOWN = -4;

	private final HttpServer mServer;
	private final Map<String, Map<String, String>> mOrders = new LinkedHashMap<>();
	private final Map<String, Integer> mStatus = new HashMap<>();
	private final Map<String, Integer> mConfirmations = new HashMap<>();
	private final Map<String, Integer> mStatusQueries = new HashMap<>();
	private final long mStarted = System.currentTimeMillis();

	private PayService() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/pay/getPayid", exchange -> answer(exchange, () -> newOrder(form(exchange))));
		mServer.createContext("/pay/queryOrdersStatus", exchange -> answer(exchange, () -> statuses(form(exchange))));
		mServer.createContext("/pay/payComplete", exchange -> answer(exchange, () -> confirm(form(exchange))));
	}

	/** Starts a stand-in on a free port of 127.0.0.1. */
	public static PayService start() throws IOException {
		PayService service = new PayService();
		service.mServer.start();
		return service;
	}

	public void stop() {
		mServer.stop(0);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The orders received so far: each payId with the form fields of its getPayid request. */
	public synchronized Map<String, Map<String, String>> orders() {
		return new LinkedHashMap<>(mOrders);
	}

	/** A test's own call: the status that queryOrdersStatus answers for this order from now on. */
	public synchronized void setStatus(String payId, int status) {
		mStatus.put(payId, status);
	}

	/** How many payComplete requests confirmed this payId. */
	public synchronized int confirmations(String payId) {
		return mConfirmations.getOrDefault(payId, 0);
	}

	/** How many queryOrdersStatus requests asked for this payId. */
	public synchronized int statusQueries(String payId) {
		return mStatusQueries.getOrDefault(payId, 0);
	}

	private synchronized JSONObject newOrder(Map<String, String> fields) throws Exception {
		String payId = mStarted + "-" + (mOrders.size() + 1);
		mOrders.put(payId, fields);
		mStatus.put(payId, STATUS_UNPAID);
		return new JSONObject().put("payId", payId).put("time", String.valueOf(System.currentTimeMillis() / 1000));
	}

	private synchronized JSONArray statuses(Map<String, String> fields) throws Exception {
		JSONArray reply = new JSONArray();
		for (String id : fields.getOrDefault("payIds", "").split(",")) {
			mStatusQueries.merge(id, 1, Integer::sum);
			Integer status = mStatus.get(id);
			reply.put(new JSONObject().put("payId", id).put("status", status == null ? STATUS_UNKNOWN : status));
		}
		return reply;
	}

	private synchronized JSONObject confirm(Map<String, String> fields) throws Exception {
		String payId = fields.get("payId");
		mConfirmations.merge(payId, 1, Integer::sum);
		return new JSONObject().put("payId", payId);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private interface Reply {
		Object make() throws Exception;
	}

	private static void answer(HttpExchange exchange, Reply reply) throws IOException {
		byte[] body;
		try {
			body = reply.make().toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
