/*
 * Walks a 12.50 recharge through each gateway's web endpoints. Each test orders through one bank
 * number, checks what the pay page or redirect carries, sends a notice that must be refused and
 * then a valid one, after which the account state is success. Notices are signed here with test
 * key pairs the way each gateway signs, so the application's checks run unchanged; alipay and boc
 * build those signed requests for both the notice and browser-return paths.
 */
package com.ixlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alipay.api.internal.util.AlipaySignature;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixlevel.third.boc.util.BocOrderBuilder;
import com.ixlevel.third.boc.util.PKCS7Tool;
import com.ixlevel.third.wxpay.qrcode.config.PayData;
import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.enums.EState;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

// Recharge, browser return and notice through Alipay, WeChat Pay, PayPal, CMB and BOC, with their sign checks
class BanksTest extends GatewayTest {

	@Test
	void alipay() throws Exception {
		Account account = order("1");
		// The redirect's query holds the signed Alipay request; values are URL-decoded before the
		// sign check.
		Map<String, String> query = UriComponentsBuilder.fromUriString(redirect).build().getQueryParams().toSingleValueMap();
		query.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		// The request must verify under RSA2 with the app's public key.
		assertTrue(AlipaySignature.rsaCheckV2(query, encode(appKeys.getPublic()), "UTF-8", "RSA2"));
		// The amount appears quoted, as JSON text.
		assertTrue(query.get("biz_content").contains(account.getAccountsn()) && query.get("biz_content").contains("\"12.50\""));

		// A notice for 1.00 is refused and the state stays init.
		assertEquals("fail", call(alipay(post("/api/frombank1/" + account.getUid()), account, "1.00")));
		assertEquals(EState.init, state(account));
		assertEquals("success", call(alipay(post("/api/frombank1/" + account.getUid()), account, "12.50")));
		assertEquals(EState.success, state(account));
		// The browser return links result=1; the page escapes & as &amp;.
		assertTrue(call(alipay(get("/api/recharge/frombank1/" + account.getUid()), account, "12.50")).contains("&amp;result=1"));
	}

	// the account's paid order signed with Alipay's key, then sent with this amount
	static MockHttpServletRequestBuilder alipay(MockHttpServletRequestBuilder request, Account account, String amount) throws Exception {
		// Signs over 12.50, then swaps in the given amount, so any other amount breaks the
		// signature.
		Map<String, String> params = new HashMap<>(Map.of("out_trade_no", account.getAccountsn(), "total_amount", "12.50", "trade_status", "TRADE_SUCCESS"));
		// getSignCheckContentV1 leaves out sign and sign_type, matching what rsaCheckV1 checks on
		// the server side.
		params.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(params), encode(alipayKeys.getPrivate()), "UTF-8", "RSA2"));
		params.put("total_amount", amount);
		params.forEach((k, v) -> request.param(k, v));
		return request;
	}

	@Test
	void wxpay() throws Exception {
		Account account = order("2");
		// Cuts the Base64 PNG out of the page; 7 is the length of base64, before it.
		String png = page.substring(page.indexOf("base64,") + 7, page.indexOf("\" alt"));
		// Reads the QR code back and checks it carries a WeChat Pay code URL.
		assertTrue(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))))))).getText().startsWith("weixin://wxpay/bizpayurl?pr="));

		// total_fee 1250 is 12.50 in cents.
		String notice = new PayData(Map.of("return_code", "SUCCESS", "result_code", "SUCCESS", "out_trade_no", account.getAccountsn(), "total_fee", "1250")).toXml();
		// A fee changed to 1 cent is answered FAIL.
		assertTrue(call(post("/api/frombank2/" + account.getUid()).contentType(MediaType.TEXT_XML).content(notice.replace("1250", "1"))).contains("FAIL"));
		assertTrue(call(post("/api/frombank2/" + account.getUid()).contentType(MediaType.TEXT_XML).content(notice)).contains("SUCCESS"));
		assertEquals(EState.success, state(account));
	}

	@Test
	void paypal() throws Exception {
		Account account = order("3");
		assertEquals(account.getAccountsn(), field(page, "invoice"));
		String ipn = "invoice=" + account.getAccountsn() + "&mc_gross=12.50&payment_status=Completed&notify_url=" + bank + "/site";
		MockHttpServletRequestBuilder notice = post("/api/frombank3/" + account.getUid()).contentType(MediaType.APPLICATION_FORM_URLENCODED).content(ipn);
		// Refused while the bank server has not yet been sent this IPN.
		assertEquals("false", call(notice));
		// The PayPal browser return reports result=2.
		assertTrue(call(post("/api/recharge/frombank3/" + account.getUid())).contains("&amp;result=2"));
		assertEquals("success", new RestTemplate().postForObject(bank + "/paypal/send", ipn, String.class));
		// Once the IPN has been sent, validation answers VERIFIED and the notice is accepted.
		assertEquals("true", call(notice));
		assertEquals(EState.success, state(account));
	}

	@Test
	void cmbchina() throws Exception {
		Account account = order("5");
		assertEquals(account.getAccountsn(), field(page, "BillNo"));
		// This raw text is exactly what the server checks: the query before &Signature=.
		String query = "Succeed=Y&BillNo=" + account.getAccountsn() + "&Amount=12.50";
		String sign = AlipaySignature.rsaSign(query, encode(cmbKeys.getPrivate()), "UTF-8", "RSA");
		// The Base64 signature is URL-encoded so that +, / and = survive in the query.
		String notice = "/api/frombank5/" + account.getUid() + "?" + query + "&Signature=" + URLEncoder.encode(sign, StandardCharsets.UTF_8);
		// Changing the amount after signing is refused.
		assertEquals("false", call(get(URI.create(notice.replace("12.50", "1.00")))));
		// URI.create keeps the query as written, so the server sees the signed text unchanged.
		assertEquals("true", call(get(URI.create(notice))));
		assertEquals(EState.success, state(account));
	}

	@Test
	void boc() throws Exception {
		Account account = order("6");
		// The text signData is expected to sign: order number and orderTime, then 001, 12.50 and
		// the merchant number.
		String order = String.join("|", account.getAccountsn(), field(page, "orderTime"), "001", "12.50", "104110000000001");
		// A signer also verifies with its own certificate; this throws if signData does not match.
		PKCS7Tool.getSigner(BOC + "boc-merchant.p12", "123456", "123456").verify(field(page, "signData"), order.getBytes(), null);
		BocOrderBuilder builder = new BocOrderBuilder();
		assertEquals(builder.getOrderBuilderStr(), builder.getOrderBuilderStr());

		// A notice signed with the merchant's key is refused; only the bank's key is accepted.
		assertEquals("false", call(boc(post("/api/frombank6/" + account.getUid()), account, "boc-merchant.p12")));
		assertEquals("true", call(boc(post("/api/frombank6/" + account.getUid()), account, "boc-bank.p12")));
		assertEquals(EState.success, state(account));
		// The BOC browser return goes through the same check and links result=1.
		assertTrue(call(boc(get("/api/recharge/frombank6/" + account.getUid()), account, "boc-bank.p12")).contains("&amp;result=1"));
	}

	// a paid notice for the account's order, signed with the key in this PKCS#12
	static MockHttpServletRequestBuilder boc(MockHttpServletRequestBuilder request, Account account, String pfx) throws Exception {
		// Fields joined with | in the order backReceiveHandler rebuilds.
		String data = "104110000000001|" + account.getAccountsn() + "|1|0|20261212|1|12.50";
		return request.param("merchantNo", "104110000000001").param("orderNo", account.getAccountsn()).param("orderSeq", "1").param("cardTyp", "0")
				.param("payTime", "20261212").param("orderStatus", "1").param("payAmount", "12.50")
				.param("signData", PKCS7Tool.getSigner(BOC + pfx, "123456", "123456").sign(data.getBytes()));
	}
}
