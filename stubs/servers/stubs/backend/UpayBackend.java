/*
 * Stand-in for the upay payment backend (Env https://api.dev.payment.example/Upay/...,
 * UpayApi http://api.payments.example/pay/...), which can't be had. It listens on 127.0.0.1:80
 * (HTTP) and 127.0.0.1:443 (HTTPS, key in stubs/server.p12); stubs/hosts points the host names here.
 * Merchants come from stubs/merchants.json; orders live in memory.
 *
 * Order status: 0 waiting for the buyer, 1 paid, 2 refunded, 404 closed.
 *
 * The wait-for-buyer rule:
 *   - A QR code order (alipayQrCodeOffline, weixinQrCodeOffline) waits until the buyer scans it.
 *   - A scanned-code payment (alipay, weixinMircoPay) of more than 500.00 yuan (total_fee > 50000)
 *     waits for the buyer to confirm it with a password; smaller ones are paid at once.
 *   - A waiting order is paid at the first queryOrder after it was made (the buyer has acted).
 *   - A card order (fenvetixHandShake) waits until fenvetixPay records its trade; a reversal
 *     (fenvetixRefund with type=reverse) closes it.
 * Only paid orders are refunded. Every request is a GET and is signed:
 *   - /Upay/ (NetworkManager): sign = upper-case MD5 of the parameters other than sign, sorted
 *     by name, as "k=v&" pairs, then "key=" and the merchant's appkey; fenvetixPay and
 *     fenvetixRefund use md5(store_id + app_id + appkey) as that key.
 *   - /pay/ (UpayApi): sign = md5(store_id + app_id + appkey).
 * An order keeps the remark and notify_url it was made with (order() shows an order to a test).
 * Answers are {"code":10000,"msg":...,"data":...}; any other code is an error with a message.
 * Start it from inside the Robolectric environment (a test's @Rule, see rule()): it then takes the TLS
 * provider the SDK's client uses; started before that, its TLS doesn't meet the client's.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

public class UpayBackend {

	static final int OK = 10000, BAD_PARAM = 40001, BAD_SIGN = 40002, NO_MERCHANT = 40003,
			NO_ORDER = 40004, BAD_STATUS = 40005;
	private static final long PASSWORD_ABOVE = 50000;

	private static UpayBackend running;

	private final Map<String, JsonObject> merchants = new HashMap<>();
	// static: the orders outlive a stop and a start, as a real backend keeps them while it is down
	private static final Map<String, Order> orders = new LinkedHashMap<>();
	private final HttpServer http;
	private final HttpsServer https;
	private static int nextOrder = 1;

	static class Order {
		String order_sn, store_owner_order_sn, brisatix_store_id, pay_way, order_detail, order_pay_detail,
				operator, remark, notify_url, ctime;
		long total_fee;
		int status;

		/** A detail that is JSON goes out as an object (the client reads code_url from it); XML as text. */
		JsonElement toJson() {
			JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
			if (order_pay_detail.startsWith("{")) {
				json.add("order_pay_detail", JsonParser.parseString(order_pay_detail));
			}
			return json;
		}
	}

	static class Failure extends Exception {
		final int code;

		Failure(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Starts the stand-in once per JVM; later calls return the running one. */
	public static synchronized UpayBackend start() throws Exception {
		if (running == null) {
			running = new UpayBackend();
		}
		return running;
	}

	/** For a test's @Rule: runs the stand-in around each test, inside the Robolectric environment. */
	public static TestRule rule() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				start();
			}

			@Override
			protected void after() {
				stop();
			}
		};
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.https.stop(0);
			running = null;
		}
	}

	private UpayBackend() throws Exception {
		for (JsonElement m : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs", "merchants.json")),
				StandardCharsets.UTF_8)).getAsJsonArray()) {
			merchants.put(m.getAsJsonObject().get("brisatix_store_id").getAsString(), m.getAsJsonObject());
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::serve);
			server.start();
		}
	}

	/** The order as the backend keeps it. */
	public static synchronized JsonElement order(String orderSn) {
		return orders.get(orderSn).toJson();
	}

	/** The TLS context of stubs/server.p12, which the stand-in servers share. */
	public static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void serve(HttpExchange exchange) {
		JsonObject answer = new JsonObject();
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (path.length != 3 || !("Upay".equals(path[1]) || "pay".equals(path[1]))) {
				throw new Failure(BAD_PARAM, "unknown path " + exchange.getRequestURI().getPath());
			}
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			Object data;
			synchronized (this) {
				data = handle("Upay".equals(path[1]), path[2], params);
			}
			answer.addProperty("code", OK);
			answer.addProperty("msg", "success");
			answer.add("data", data instanceof Order ? ((Order) data).toJson() : new Gson().toJsonTree(data));
		} catch (Failure f) {
			answer.addProperty("code", f.code);
			answer.addProperty("msg", f.getMessage());
			answer.addProperty("data", "");
		} catch (Exception e) {
			answer.addProperty("code", BAD_PARAM);
			answer.addProperty("msg", String.valueOf(e));
			answer.addProperty("data", "");
		}
		try {
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A query string or form body as sorted name=value pairs, values decoded. */
	public static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new TreeMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private Object handle(boolean upay, String call, Map<String, String> p) throws Exception {
		JsonObject merchant = merchants.get(p.get("brisatix_store_id"));
		if (merchant == null || !merchant.get("brisatix_appid").getAsString().equals(p.get("brisatix_app_id"))) {
			throw new Failure(NO_MERCHANT, "unknown merchant");
		}
		checkSign(upay, call, p, merchant);
		String store = p.get("brisatix_store_id");
		switch (call) {
		case "login":
			return merchant;
		case "alipay":
		case "weixinMircoPay": {
			String code = required(p, "dynamic_id");
			if (!code.matches("[0-9]{10,24}")) {
				throw new Failure(BAD_PARAM, "dynamic_id is not a payment code");
			}
			boolean ali = call.equals("alipay");
			Order order = newOrder(store, p, ali ? "ALIPAY" : "WEIXIN", Long.parseLong(required(p, "total_fee")));
			order.order_pay_detail = ali
					? "<alipay><is_success>T</is_success><response><alipay><buyer_logon_id>buyer" + tail(code)
							+ "@buyers.example</buyer_logon_id></alipay></response></alipay>"
					: "{\"openid\":\"o" + md5(code).substring(0, 27) + "\"}";
			order.status = order.total_fee > PASSWORD_ABOVE ? 0 : 1;
			return order;
		}
		case "alipayQrCodeOffline":
		case "weixinQrCodeOffline": {
			boolean ali = call.equals("alipayQrCodeOffline");
			Order order = newOrder(store, p, ali ? "ALIPAY" : "WEIXIN", Long.parseLong(required(p, "total_fee")));
			String url = "https://qr.payments.example/" + order.pay_way + "/" + order.order_sn;
			JsonObject detail = new JsonObject();
			if (ali) {
				JsonObject alipay = new JsonObject();
				alipay.addProperty("qr_code", url);
				alipay.addProperty("small_pic_url", url + "/small.png");
				alipay.addProperty("big_pic_url", url + "/big.png");
				JsonObject response = new JsonObject();
				response.add("alipay", alipay);
				detail.add("response", response);
			} else {
				detail.addProperty("code_url", url);
			}
			order.order_pay_detail = detail.toString();
			return order;
		}
		case "queryOrder": {
			Order order = find(store, p);
			if (order.status == 0 && !"FENVETIX".equals(order.pay_way)) {
				order.status = 1;
			}
			return order;
		}
		case "alipayRefund":
		case "weixinRefund": {
			Order order = find(store, p);
			if (!order.pay_way.equals(call.equals("alipayRefund") ? "ALIPAY" : "WEIXIN")) {
				throw new Failure(BAD_PARAM, "order " + order.order_sn + " was paid by " + order.pay_way);
			}
			paidOnly(order).status = 2;
			return order;
		}
		case "fenvetixHandShake": {
			Order order = newOrder(store, p, "FENVETIX", 0);
			order.order_pay_detail = "{}";
			Map<String, String> data = new HashMap<>();
			data.put("order_sn", order.order_sn);
			return data;
		}
		case "fenvetixPay": {
			Order order = find(store, p);
			if (order.status != 0) {
				throw new Failure(BAD_STATUS, "order " + order.order_sn + " is not waiting");
			}
			record(order, p);
			order.status = 1;
			return order;
		}
		case "fenvetixRefund": {
			Order order = find(store, p);
			if ("reverse".equals(p.get("type"))) {
				if (order.status != 0 && order.status != 1) {
					throw new Failure(BAD_STATUS, "order " + order.order_sn + " can't be reversed");
				}
				order.status = 404;
			} else {
				paidOnly(order).status = 2;
			}
			record(order, p);
			return order;
		}
		default:
			throw new Failure(BAD_PARAM, "unknown call " + call);
		}
	}

	private static void checkSign(boolean upay, String call, Map<String, String> p, JsonObject merchant)
			throws Failure {
		String appkey = merchant.get("brisatix_appkey").getAsString();
		String token = md5(p.get("brisatix_store_id") + p.get("brisatix_app_id") + appkey);
		String expected = token;
		if (upay) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("sign")) {
					sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
				}
			}
			sb.append("key=").append(call.startsWith("fenvetixPay") || call.startsWith("fenvetixRefund") ? token : appkey);
			expected = md5(sb.toString()).toUpperCase();
		}
		if (!expected.equals(p.get("sign"))) {
			throw new Failure(BAD_SIGN, "sign error");
		}
	}

	private Order newOrder(String store, Map<String, String> p, String payWay, long fee) throws Failure {
		if (fee <= 0 && !"FENVETIX".equals(payWay)) {
			throw new Failure(BAD_PARAM, "total_fee must be more than 0");
		}
		Order order = new Order();
		order.order_sn = String.format("%1$tY%1$tm%1$td%2$08d", new Date(), nextOrder++);
		order.store_owner_order_sn = required(p, "store_own_order_id");
		order.brisatix_store_id = store;
		order.pay_way = payWay;
		order.total_fee = fee;
		order.order_detail = p.containsKey("subject") ? p.get("subject") : "";
		order.operator = p.containsKey("operator") ? p.get("operator") : "";
		order.remark = p.get("remark");
		order.notify_url = p.get("notify_url");
		order.ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		orders.put(order.order_sn, order);
		return order;
	}

	/** By brisatix_order_sn, else by the merchant's own order id, within the merchant's orders. */
	private Order find(String store, Map<String, String> p) throws Failure {
		String sn = p.get("brisatix_order_sn");
		String own = p.get("store_owner_order_sn");
		for (Order order : orders.values()) {
			if (order.brisatix_store_id.equals(store) && (order.order_sn.equals(sn)
					|| (sn == null || sn.isEmpty() || sn.equals("null")) && order.store_owner_order_sn.equals(own))) {
				return order;
			}
		}
		throw new Failure(NO_ORDER, "order not found");
	}

	private static Order paidOnly(Order order) throws Failure {
		if (order.status != 1) {
			throw new Failure(BAD_STATUS, "order " + order.order_sn + " is not paid (status " + order.status + ")");
		}
		return order;
	}

	/** Keeps the card trade; its amount, when it has one, is the order's. */
	private static void record(Order order, Map<String, String> p) throws Failure {
		order.order_pay_detail = required(p, "order_pay_detail");
		JsonElement amount = JsonParser.parseString(order.order_pay_detail).getAsJsonObject().get("stdtrnsamt");
		if (amount != null && amount.getAsString().matches("[0-9]+") && order.total_fee == 0) {
			order.total_fee = Long.parseLong(amount.getAsString());
		}
		if (p.containsKey("operator")) {
			order.operator = p.get("operator");
		}
	}

	private static String required(Map<String, String> p, String name) throws Failure {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			throw new Failure(BAD_PARAM, "missing " + name);
		}
		return value;
	}

	private static String tail(String code) {
		return code.substring(code.length() - 4);
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
