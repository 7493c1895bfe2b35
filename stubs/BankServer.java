// Stand-in for the banks the gateway calls (WeChat Pay, Alipay's refund, PayPal's IPN) and for a merchant site (/site),
// on loopback for tries and tests. Settings: WXApiKey, StubAlipayAppPublicKey, StubAlipayPrivateKey, BankServerPort.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BankServer {
	private static final Set<Map<String, String>> sentIpns = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("BankServerPort", "9090"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String answer;
			try {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.err.println(path + " got " + body);
				answer = path.startsWith("/wxpay/") ? wxpay(path, body) : path.startsWith("/alipay/") ? alipay(ex, body)
						: path.equals("/paypal/send") ? paypalSend(body) : path.equals("/site") ? "success" : paypalValidate(body);
			} catch (Exception e) {
				answer = e.toString();
			}
			System.err.println(path + " answered " + answer);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("BankServer listening on " + server.getAddress());
	}

	// WeChat Pay: checks the MD5 sign with the API key, answers signed XML with a new code_url or refund_id
	private static String wxpay(String path, String body) throws Exception {
		Map<String, String> req = new HashMap<>();
		Matcher m = Pattern.compile("<(\\w+)><!\\[CDATA\\[(.*?)]]></\\1>").matcher(body);
		while (m.find()) {
			req.put(m.group(1), m.group(2));
		}
		Map<String, String> res = new TreeMap<>();
		res.put("return_code", "FAIL");
		// A wrong sign gets only return_code FAIL here, with no return_msg, unlike WeChat Pay,
		// which adds one.
		if (md5Sign(req).equals(req.get("sign"))) {
			res.put("return_code", "SUCCESS");
			res.put("result_code", "SUCCESS");
			res.put("out_trade_no", req.get("out_trade_no"));
			res.put("nonce_str", id());
			res.put(path.endsWith("refund") ? "refund_id" : "code_url", path.endsWith("refund") ? id() : "weixin://wxpay/bizpayurl?pr=" + id());
			res.put("sign", md5Sign(res));
		}
		StringBuilder xml = new StringBuilder("<xml>");
		res.forEach((k, v) -> xml.append("<").append(k).append("><![CDATA[").append(v).append("]]></").append(k).append(">"));
		return xml.append("</xml>").toString();
	}

	private static String md5Sign(Map<String, String> map) throws Exception {
		StringBuilder sb = new StringBuilder();
		new TreeMap<>(map).forEach((k, v) -> sb.append(k.equals("sign") || v.trim().isEmpty() ? "" : k + "=" + v + "&"));
		sb.append("key=").append(System.getProperty("WXApiKey"));
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))));
	}

	// Alipay's gateway: checks the request's RSA2 sign with the app's public key, answers JSON signed with Alipay's key
	private static String alipay(HttpExchange ex, String body) throws Exception {
		Map<String, String> req = form(ex.getRequestURI().getRawQuery() + "&" + body);
		StringBuilder content = new StringBuilder();
		new TreeMap<>(req).forEach((k, v) -> content.append(k.equals("sign") || v.isEmpty() ? "" : (content.length() == 0 ? "" : "&") + k + "=" + v));
		Signature rsa = Signature.getInstance("SHA256withRSA");
		// app_id is never looked up; every request is checked against the one key given at start,
		// unlike Alipay, which checks each app's own key.
		rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(System.getProperty("StubAlipayAppPublicKey")))));
		rsa.update(content.toString().getBytes(StandardCharsets.UTF_8));
		String response = "{\"code\":\"40002\",\"msg\":\"Invalid Arguments\",\"sub_code\":\"isv.invalid-signature\"}";
		// Only alipay.trade.refund passes here. Any other method, even one signed correctly, gets
		// the invalid-signature error, unlike Alipay, which serves other methods such as
		// alipay.trade.query.
		if (rsa.verify(Base64.getDecoder().decode(String.valueOf(req.get("sign")))) && "alipay.trade.refund".equals(req.get("method"))) {
			System.err.println("alipay: signed refund " + req.get("biz_content"));
			response = "{\"code\":\"10000\",\"msg\":\"Success\",\"fund_change\":\"Y\"}";
		}
		rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(System.getProperty("StubAlipayPrivateKey")))));
		rsa.update(response.getBytes(StandardCharsets.UTF_8));
		return "{\"" + String.valueOf(req.get("method")).replace('.', '_') + "_response\":" + response
				+ ",\"sign\":\"" + Base64.getEncoder().encodeToString(rsa.sign()) + "\"}";
	}

	// plays PayPal sending an IPN: keeps the message and posts it to the notify_url that it carries
	private static String paypalSend(String message) throws Exception {
		Map<String, String> ipn = form(message);
		sentIpns.add(ipn);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ipn.get("notify_url")))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(message)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	// PayPal's cmd=_notify-validate: VERIFIED only for a message that this server sent
	private static String paypalValidate(String body) {
		Map<String, String> message = form(body);
		return "_notify-validate".equals(message.remove("cmd")) && sentIpns.contains(message) ? "VERIFIED" : "INVALID";
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String id() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
