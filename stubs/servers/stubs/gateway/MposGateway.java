/*
 * Stand-in for the MPOS gateway (https://mpos.gateway.example:9901/mposfrontsys/... and
 * https://pay-gateway.example:9901/...), which can't be had. HTTPS on 127.0.0.1:9901 with
 * stubs/server.p12; the tests map both host names to this machine.
 *
 * Rules: a merchant user (opened with addUser) logs in and gets a session; every other request
 * must carry a live session, else U00010. A terminal is known by its serial number (ksnid): the
 * status query answers bindstatus 2 (to be activated) until preActivate gives it a terminal number
 * and activate, sent with that number, binds it and issues its keys (TDK, MAK, PIK: 16 bytes and a
 * 4-byte check value each); reverseActivate unbinds it (bindstatus 0). Trades need a bound terminal
 * of the session's merchant, card data (req_icdata: the reader's 8-byte KSN, then the card's TLV,
 * whose tag 5A is the card number), a PIN block (ISO 9564 format 0 under the terminal's PIK)
 * holding the card's PIN, and a trade counter (temcurrent) above the terminal's last one. Consume
 * debits the card's account (opened with openAccount) and is given a
 * bill number; cancel consume of that bill and batch credits it back; a reversal undoes a trade;
 * a signature is kept for the trade whose bill number and trade eigenvalue it names. The request's
 * MAC never leaves the card reader, so the gateway can't check it.
 * Pre-authorization holds the amount on the card's account (takes it off the balance) and gets an
 * authorization code (stdauthid); its completion, with that code and at most the held amount, ends
 * the hold and debits the amount; cancelling it by its code releases the hold; cancelling a
 * completion, by its bill and batch (the current batch when none is sent), credits it back. A hold
 * ends once: completed or cancelled. Every trade gets a bill number and a reference number
 * (syspreferno) of the gateway's; its answer names the card's expiry (YYMM of tag 5F24 of
 * req_icdata), issuing bank (given with openAccount) and the merchant's acquirer (given with addUser).
 * A swiped card's trade has an empty req_icdata and the reader's card data answer in track: after
 * 16 bytes a length, then that many bytes of track 2 under the terminal's TDK (3DES like the PIN);
 * the card number is what stands before its separator D.
 * A firmware given by setFirmware (version as the reader's status shows it, and the image) is named
 * in the status query (software_version, url, updateflag 2 for a forced update) to a terminal whose
 * software_version is another; the image is served at that url without a session.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.json.JSONObject;

import stubs.backend.UpayBackend;

public class MposGateway {
	static final String OK = "C00000";
	final Map<String, String[]> users = new HashMap<>(); // login name -> appid, appkey, password, merchant id, name, acquirer
	final Map<String, String> sessions = new HashMap<>(); // session id -> login name
	final Map<String, Terminal> terminals = new HashMap<>(); // ksnid -> terminal
	final Map<String, Long> accounts = new HashMap<>(); // card number -> balance in fen
	final Map<String, String> pins = new HashMap<>(); // card number -> PIN
	final Map<String, String> banks = new HashMap<>(); // card number -> issuing bank
	final Map<String, Trade> trades = new HashMap<>(); // termsn + batchno + billno -> trade
	private final SecureRandom random = new SecureRandom();
	private long references;
	private HttpsServer server;
	private static final String FIRMWARE = "/mposfrontsys/pos/firmware.tuf";
	private volatile String firmwareVersion;
	private volatile byte[] firmware;

	static class Terminal {
		String ksn, termSn, merchantId, outletName, phone, pik, tdk;
		int bind = 2; // 1 bound, 2 to be activated, 0 unbound
		long counter, bill;
	}

	public static class Trade {
		public String termSn, billNo, batchNo, card, eigenvalue, type, authId;
		public long amount;
		public boolean cancelled, reversed;
		public byte[] signature;
	}

	public void addUser(String appId, String appKey, String loginName, String password, String merchantId, String merchantName,
			String acquirer) {
		users.put(loginName, new String[] { appId, appKey, password, merchantId, merchantName, acquirer });
	}

	public void openAccount(String card, String pin, long balanceFen, String bank) {
		accounts.put(card, balanceFen);
		pins.put(card, pin);
		banks.put(card, bank);
	}

	public long balance(String card) {
		return accounts.get(card);
	}

	public void setFirmware(String version, byte[] bytes) {
		firmware = bytes;
		firmwareVersion = version;
	}

	public Trade trade(String termSn, String batchNo, String billNo) {
		return trades.get(termSn + batchNo + billNo);
	}

	public void start() throws Exception {
		// The JDK's default host name verifier refuses every host; Android's checks the
		// certificate. The SDK asks for the platform default, so it gets a real check here too.
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9901), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(UpayBackend.tls()));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = type != null && type.startsWith("multipart/") ? multipart(body, type) : UpayBackend.query(body);
		String path = ex.getRequestURI().getPath();
		byte[] out;
		try {
			out = path.equals(FIRMWARE) ? firmware : respond(path.substring(path.lastIndexOf('/') + 1).replace(".json", ""), p);
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", path.equals(FIRMWARE) ? "application/octet-stream" : "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The answer's bytes, or null for a path the gateway doesn't serve. */
	private synchronized byte[] respond(String op, Map<String, String> p) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject status = new JSONObject();
		try {
			JSONObject data = answer(op, p);
			if (data == null)
				return null;
			status.put("code", OK).put("msg", "成功");
			answer.put("data", data);
		} catch (Refused r) {
			status.put("code", r.code).put("msg", r.getMessage());
		}
		return answer.put("status", status).toString().getBytes(StandardCharsets.UTF_8);
	}

	static class Refused extends RuntimeException {
		final String code;

		Refused(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static void check(boolean ok, String code, String msg) {
		if (!ok)
			throw new Refused(code, msg);
	}

	JSONObject answer(String op, Map<String, String> p) throws Exception {
		if (op.equals("login")) {
			String[] u = users.get(p.get("loginname"));
			check(u != null && u[0].equals(p.get("appid")) && u[1].equals(p.get("appkey")) && u[2].equals(p.get("password")),
					"U00001", "用户名或密码错误");
			String session = hex(16);
			sessions.put(session, p.get("loginname"));
			return new JSONObject().put("userid", p.get("loginname")).put("sessionid", session).put("appversion", "V01.00")
					.put("appupdateflag", "0").put("merchantid", u[3]).put("merchantname", u[4]);
		}
		String login = sessions.get(p.get("sessionid"));
		check(login != null && login.equals(p.get("userid")), "U00010", "会话已失效");
		String[] user = users.get(login);
		if (p.containsKey("ksnid"))
			return activation(op, p, user);
		Terminal t = null;
		for (Terminal each : terminals.values())
			if (each.bind == 1 && each.termSn.equals(p.get("termsn")))
				t = each;
		check(t != null && t.merchantId.equals(user[3]), "T00020", "终端未激活");
		long counter = Long.parseLong(p.get("temcurrent"));
		check(counter > t.counter, "T00021", "交易流水号重复");
		t.counter = counter;
		switch (op) {
		case "updatePublicKey":
			return new JSONObject().put("keydata", "9F0605A0000003339F220101DF0503201231");
		case "updateParams":
			return new JSONObject().put("paramdata", "9F0608A000000333010101DF0101009F090200209F1B0400000000");
		case "uploadNotifyService":
			return new JSONObject();
		case "uploadsign":
			Trade signed = trade(t.termSn, p.get("batchno"), p.get("billno"));
			check(signed != null && signed.eigenvalue.equals(p.get("trade_eigenvalue")) && p.containsKey(p.get("picturename")),
					"T00030", "交易不存在");
			signed.signature = p.get(p.get("picturename")).getBytes(StandardCharsets.ISO_8859_1);
			return new JSONObject();
		case "tradeReverse":
			Trade last = trade(t.termSn, p.get("batchno"), p.get("billno"));
			if (last != null && !last.reversed) {
				last.reversed = true;
				accounts.put(last.card, accounts.get(last.card) + (last.type.endsWith("撤销") ? -last.amount : last.amount));
			}
			return new JSONObject();
		}
		check(!p.get("pin").isEmpty() && !(p.get("req_icdata").isEmpty() && p.get("track").isEmpty()), "T00022", "卡片数据不全");
		String card = p.get("req_icdata").isEmpty() ? track(p.get("track"), t.tdk)
				: pan(p.get("req_icdata").substring(Math.min(16, p.get("req_icdata").length()))); // after the 8-byte KSN
		check(accounts.containsKey(card), "T00025", "无效卡号");
		check(pin(p.get("pin"), t.pik, card).equals(pins.get(card)), "T00055", "密码错误");
		Trade trade = new Trade();
		trade.card = card;
		trade.termSn = t.termSn;
		trade.batchNo = "000001";
		trade.authId = String.format("%06d", random.nextInt(1000000));
		switch (op) {
		case "balanceQuery":
			long balance = accounts.get(card);
			return new JSONObject().put("stdpriacc", card).put("tradetime", now())
					.put("balance", (balance < 0 ? "D" : "C") + String.format("%012d", Math.abs(balance)));
		case "consume":
		case "preAuthorization":
			trade.amount = Long.parseLong(p.get("stdtrnsamt"));
			check(accounts.get(card) >= trade.amount, "T00051", "余额不足");
			trade.type = op.equals("consume") ? "消费" : "预授权";
			break;
		case "cancelConsume":
		case "cancelCompPreAuthorization":
			boolean consume = op.equals("cancelConsume");
			Trade old = trade(t.termSn, p.get("batchno").isEmpty() ? trade.batchNo : p.get("batchno"), p.get("billno"));
			check(old != null && old.type.equals(consume ? "消费" : "预授权完成") && old.card.equals(card) && !old.cancelled
					&& !old.reversed && (!consume || old.amount == Long.parseLong(p.get("stdtrnsamt"))), "T00030", "原交易不存在");
			old.cancelled = true;
			trade.amount = old.amount;
			trade.authId = old.authId;
			trade.type = old.type + "撤销";
			break;
		case "completePreAuthorization":
		case "cancelPreAuthorization":
			Trade held = null;
			for (Trade each : trades.values())
				if (each.type.equals("预授权") && each.card.equals(card) && each.authId.equals(p.get("stdauthid")) && !each.cancelled
						&& !each.reversed)
					held = each;
			check(held != null, "T00030", "原交易不存在");
			boolean complete = op.startsWith("complete");
			trade.amount = complete ? Long.parseLong(p.get("stdtrnsamt")) : held.amount;
			check(trade.amount <= held.amount, "T00061", "超出预授权金额");
			if (complete)
				accounts.put(card, accounts.get(card) + held.amount); // the hold ends; the amount is debited below
			held.cancelled = true;
			trade.authId = held.authId;
			trade.type = complete ? "预授权完成" : "预授权撤销";
			break;
		default:
			return null;
		}
		accounts.put(card, accounts.get(card) + (trade.type.endsWith("撤销") ? trade.amount : -trade.amount));
		trade.billNo = String.format("%06d", ++t.bill);
		trade.eigenvalue = hex(8);
		trades.put(t.termSn + trade.batchNo + trade.billNo, trade);
		return new JSONObject().put("stdtrnsamt", String.format("%012d", trade.amount)).put("tradetime", now())
				.put("stdpriacc", card).put("termsn", t.termSn).put("batchno", trade.batchNo).put("billno", trade.billNo)
				.put("trantype", trade.type).put("serchno", hex(6)).put("stdauthid", trade.authId)
				.put("trade_eigenvalue", trade.eigenvalue).put("orderid", p.containsKey("orderid") ? p.get("orderid") : "")
				.put("cardbank", banks.get(card)).put("institution", user[5]).put("syspreferno", String.format("%012d", ++references))
				.put("carddateout", expiry(p.get("req_icdata")));
	}

	private JSONObject activation(String op, Map<String, String> p, String[] user) throws Exception {
		Terminal t = terminals.get(p.get("ksnid"));
		switch (op) {
		case "posStatusQuery":
			JSONObject status = new JSONObject().put("bindstatus", t == null ? "2" : "" + t.bind).put("merchantrole", "1")
					.put("temcurrent", t == null ? 0 : t.counter);
			if (t != null && t.bind == 1)
				status.put("termsn", t.termSn).put("merchantid", t.merchantId).put("merchantname", user[4]);
			if (firmwareVersion != null && !firmwareVersion.equals(p.get("software_version")))
				status.put("software_version", firmwareVersion).put("url", "https://mpos.gateway.example:9901" + FIRMWARE).put("updateflag", "2");
			return status;
		case "preActivate":
			check(t == null || t.bind != 1, "Z00011", "终端已激活");
			t = new Terminal();
			t.ksn = p.get("ksnid");
			t.termSn = String.format("%08d", terminals.size() + 1);
			t.merchantId = user[3];
			t.outletName = p.get("outletsname");
			t.phone = p.get("outletsphone");
			terminals.put(t.ksn, t);
			return new JSONObject().put("termsn", t.termSn).put("merchantid", user[3]).put("merchantname", user[4])
					.put("outletsname", t.outletName).put("outletsphone", t.phone);
		case "activate":
			check(t != null && t.bind != 1 && t.termSn.equals(p.get("termsn")), "Z00012", "未进行激活请求");
			t.bind = 1;
			t.pik = key();
			t.tdk = key();
			return new JSONObject().put("mpostdk", t.tdk).put("mposmak", key()).put("mpospik", t.pik);
		case "reverseActivate":
			check(t != null && t.bind == 1 && t.termSn.equals(p.get("termsn")), "Z00013", "终端未激活");
			t.bind = 0;
			return new JSONObject();
		}
		return null;
	}

	/** A new key: 16 bytes and its 4-byte check value (the key's 3DES of eight zero bytes). */
	private String key() throws Exception {
		byte[] k = new byte[16];
		random.nextBytes(k);
		byte[] k24 = new byte[24];
		System.arraycopy(k, 0, k24, 0, 16);
		System.arraycopy(k, 0, k24, 16, 8);
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		return toHex(k) + toHex(des.doFinal(new byte[8])).substring(0, 8);
	}

	/** The PIN in an ISO 9564 format 0 block under the PIK, for this card number. */
	static String pin(String block, String pik, String card) throws Exception {
		byte[] clear = decrypt(pik, fromHex(block));
		String digits = card.substring(0, card.length() - 1);
		byte[] pan = fromHex("0000" + digits.substring(digits.length() - 12));
		for (int i = 0; i < 8; i++)
			clear[i] ^= pan[i];
		String field = toHex(clear);
		int length = Integer.parseInt(field.substring(0, 2), 16);
		return length > 14 ? "" : field.substring(2, 2 + length);
	}

	/** 3DES (ECB) under a 16-byte key and its check value, the key's first half used again as third. */
	static byte[] decrypt(String key, byte[] data) throws Exception {
		byte[] k24 = new byte[24];
		System.arraycopy(fromHex(key), 0, k24, 0, 16);
		System.arraycopy(k24, 0, k24, 16, 8);
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		return des.doFinal(data);
	}

	/** The card number in the reader's swipe data: track 2 under the TDK, up to its separator D. */
	static String track(String data, String tdk) throws Exception {
		byte[] b = fromHex(data);
		return toHex(decrypt(tdk, Arrays.copyOfRange(b, 17, 17 + b[16]))).replaceAll("D.*", "");
	}

	static byte[] fromHex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The card number, tag 5A of the card's BER-TLV data, without its F padding. */
	static String pan(String tlv) {
		return tag(tlv, "5A").toUpperCase().replace("F", "");
	}

	/** The card's expiry, YYMM, from tag 5F24 (YYMMDD) of the card data after the reader's 8-byte KSN. */
	static String expiry(String icData) {
		String date = tag(icData.substring(Math.min(16, icData.length())), "5F24");
		return date.substring(0, Math.min(4, date.length()));
	}

	/** The value of the tag in BER-TLV data, "" when it has none. */
	static String tag(String tlv, String name) {
		for (int i = 0; i + 4 <= tlv.length();) {
			int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			String tag = tlv.substring(i, i + tagLen);
			int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16);
			int start = i + tagLen + 2;
			if (len > 0x80) {
				int n = len - 0x80;
				len = Integer.parseInt(tlv.substring(start, start + 2 * n), 16);
				start += 2 * n;
			}
			if (tag.equalsIgnoreCase(name))
				return tlv.substring(start, start + 2 * len);
			i = start + 2 * len;
		}
		return "";
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return toHex(b);
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Each part's name and content; text parts are UTF-8, file parts keep their bytes. */
	static Map<String, String> multipart(String body, String type) {
		Map<String, String> p = new HashMap<>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
		for (String part : body.split(boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headEnd < 0 || name < 0 || name > headEnd)
				continue;
			String value = part.substring(headEnd + 4, part.length() - 2);
			if (!part.substring(0, headEnd).contains("filename="))
				value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			p.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
		}
		return p;
	}
}
