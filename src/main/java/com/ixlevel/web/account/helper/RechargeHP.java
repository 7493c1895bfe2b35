/*
 * Carries a recharge through the payment gateways. getPostData turns a stored account into what
 * the browser needs to pay (an Alipay redirect, a WeChat Pay QR code or a form for the bankpost
 * view), receivePostData handles the browser's return and backReceiveHandler the gateway's
 * server-to-server notice. A notice is accepted only when its order number and amount match the
 * account, on top of the gateway's signature or validation where it has one. Amounts go out with
 * two decimals, or in cents for WeChat Pay, and settings are read from SysConf on each call.
 * Failures caught here are logged and become "error" or false.
 */
package com.ixlevel.web.account.helper;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.genius.core.base.utils.JsonUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlevel.global.conf.SysConf;
import com.ixlevel.third.boc.util.BocOrderBuilder;
import com.ixlevel.third.wxpay.qrcode.config.PayData;
import com.ixlevel.third.wxpay.qrcode.config.WXConfig;
import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.enums.EBank;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RechargeHP {
	private static Logger log = LoggerFactory.getLogger(RechargeHP.class);

	public static boolean CheckApiuid(String site, String apiuid) {
		// False for a null apiuid or when no SiteApiuid setting exists for the site.
		return apiuid != null && apiuid.equals(SysConf.get("SiteApiuid" + site));
	}

	// result: 0 failed, 1 paid, 2 pending
	public static String getResultUrl(Account account, int result) {
		if (account == null) {
			return "";
		}
		String url = account.getResulturl();
		// Joins with & when the URL already has a query: /done gives /done?payuid=P&result=1,
		// /done?a=b gives /done?a=b&payuid=P&result=1.
		return url + (url.contains("?") ? "&" : "?") + "payuid=" + account.getPayuid() + "&result=" + result;
	}

	// tells the site that the order is paid; true when it answers success
	public static boolean getSiteNotifyUrl(Account account) {
		try {
			String answer = post(account.getNotifyurl(), "payuid=" + account.getPayuid() + "&money=" + amount(account.getMoney()) + "&result=1", MediaType.APPLICATION_FORM_URLENCODED);
			log.info(String.format("site notify answer: %s", answer));
			// Only a body reading success, ignoring surrounding whitespace, counts; an empty reply
			// is null and fails.
			return answer != null && "success".equals(answer.trim());
		} catch (RestClientException e) {
			// Only RestClientException is caught here; other exceptions reach the caller.
			log.info(String.format("site notify failed: %s", e.getMessage()));
			return false;
		}
	}

	// the view that sends the user on to the bank
	public static String getPostData(Map<String, Object> model, EBank bank, Account account, String returnUrl, String ip) {
		// The bank fills the first placeholder with its number, since EBank.toString returns it,
		// and the account uid fills the second.
		String notifyUrl = String.format(SysConf.get("BankNotifyUrl"), bank, account.getUid());
		String sn = account.getAccountsn();
		String amount = amount(account.getMoney());
		// CMB uses the first eight digits of this stamp, BOC all fourteen.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try {
			// Map.of below rejects null values, so an unset setting or a null field throws
			// NullPointerException and the catch returns error.
			switch (bank) {
				case alipay:
					AlipayTradePagePayRequest pay = new AlipayTradePagePayRequest();
					pay.setReturnUrl(returnUrl);
					pay.setNotifyUrl(notifyUrl);
					pay.setBizContent(JsonUtil.toJson(Map.of("out_trade_no", sn, "total_amount", amount, "subject", "Recharge", "product_code", "FAST_INSTANT_TRADE_PAY")));
					// With GET, pageExecute returns a signed Alipay URL in its body, which the
					// view redirects to.
					return "redirect:" + alipayClient().pageExecute(pay, "GET").getBody();
				case wxpay:
					// Cents: 12.50 becomes 1250.
					PayData order = new PayData("Recharge", sn, fen(account.getMoney()));
					order.setAppId(WXConfig.AppId);
					order.setMchId(WXConfig.MchId);
					order.setNonceStr(nonce());
					order.setNotifyUrl(notifyUrl);
					order.setBillCreateIp(ip);
					order.setProductID(account.getUid());
					PayData answer = new PayData().fromXml(post(WXConfig.UnifiedOrderUrl, order.toXml(), MediaType.TEXT_XML));
					// Both the transport and the business code must be SUCCESS.
					if (answer == null || !"SUCCESS".equals(answer.getReturnCode()) || !"SUCCESS".equals(answer.getResultCode())) {
						log.info("wxpay unified order failed");
						return "error";
					}
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					// Renders the returned code_url as a 300 by 300 PNG QR code, kept as Base64 in
					// the qrcode model entry.
					MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(answer.getCodeUrl(), BarcodeFormat.QR_CODE, 300, 300), "png", png);
					model.put("qrcode", Base64.getEncoder().encodeToString(png.toByteArray()));
					return "wxpay";
				case paypal:
					return bankpost(model, "BankPaypalUrl", Map.of("cmd", "_xclick", "business", SysConf.get("BankPaypalBusiness"), "item_name", "Recharge",
							"amount", amount, "currency_code", "USD", "invoice", sn, "custom", account.getUid(), "return", returnUrl, "notify_url", notifyUrl));
				case payeezy:
					String login = SysConf.get("BankPayeezyLogin");
					String time = String.valueOf(System.currentTimeMillis() / 1000);
					// HMAC-MD5 keyed with the transaction key over login^sn^seconds^amount^USD,
					// the same values sent as fields.
					String hash = new HmacUtils(HmacAlgorithms.HMAC_MD5, SysConf.get("BankPayeezyTransactionKey")).hmacHex(String.join("^", login, sn, time, amount, "USD"));
					// Ten pairs, the most Map.of accepts; one more field needs Map.ofEntries. An
					// absent merchant_cookie_1 is sent as the text null.
					return bankpost(model, "BankPayeezyUrl", Map.of("x_login", login, "x_fp_sequence", sn, "x_fp_timestamp", time, "x_amount", amount,
							"x_currency_code", "USD", "x_fp_hash", hash, "x_show_form", "PAYMENT_FORM", "x_relay_response", "TRUE",
							"x_relay_url", SysConf.get("BankPayeezyRelayUrl"), "merchant_cookie_1", String.valueOf(model.get("merchant_cookie_1"))));
				case cmbchina:
					return bankpost(model, "BankCmbUrl", Map.of("BranchID", SysConf.get("BankCmbBranchId"), "CoNo", SysConf.get("BankCmbCoNo"), "BillNo", sn,
							"Amount", amount, "Date", now.substring(0, 8), "MerchantUrl", notifyUrl, "MerchantRetUrl", returnUrl));
				// Among the six banks only boc reaches this branch.
				default:
					BocOrderBuilder boc = new BocOrderBuilder(sn, now, amount);
					// Set before getMerchantNo is read back into the fields.
					boc.setMerchantNo(SysConf.get("BankBocMerchantNo"));
					return bankpost(model, "BankBocUrl", Map.of("merchantNo", boc.getMerchantNo(), "payType", "1", "orderNo", sn, "curCode", boc.getCurCode(),
							"orderAmount", amount, "orderTime", now, "orderNote", "Recharge", "orderUrl", notifyUrl, "signData", boc.getSignatureData()));
			}
		} catch (Exception e) {
			log.info(String.format("getPostData failed: %s", e));
			return "error";
		}
	}

	private static String bankpost(Map<String, Object> model, String urlKey, Map<String, String> fields) {
		// action is the gateway URL named by urlKey; fields are what the bankpost view sends
		// there.
		model.put("action", SysConf.get(urlKey));
		model.put("fields", fields);
		return "bankpost";
	}

	// the bank's return through the user's browser
	public static boolean receivePostData(Map<String, Object> model, Account account, Map<String, String> errs,
			HttpServletRequest request, HttpServletResponse response) {
		if (account.getBank() == EBank.alipay) {
			// The browser return checks signature, order number and amount but not trade_status,
			// unlike the notice.
			return alipayChecked(params(request), account);
		}
		if (account.getBank() == EBank.cmbchina || account.getBank() == EBank.boc) {
			// CMB and BOC returns carry the same signed fields as their notices, so they reuse
			// that check.
			return backReceiveHandler(model, account, request, response);
		}
		// WeChat Pay, PayPal and Payeezy returns are never confirmed here.
		return false;
	}

	// the bank's notice, server to server: true when it tells of this account paid
	public static boolean backReceiveHandler(Map<String, Object> model, Account account, HttpServletRequest request, HttpServletResponse response) {
		Map<String, String> params = params(request);
		String sn = account.getAccountsn();
		String amount = amount(account.getMoney());
		try {
			// A null bank makes the switch throw; the catch turns it into false.
			switch (account.getBank()) {
				case alipay:
					// Besides the checks the return uses, a notice must report the trade as
					// succeeded or finished.
					return alipayChecked(params, account)
							&& ("TRADE_SUCCESS".equals(params.get("trade_status")) || "TRADE_FINISHED".equals(params.get("trade_status")));
				case wxpay:
					// The raw XML body is read from the data entry of the model.
					PayData notice = new PayData().fromXml(String.valueOf(model.get("data")));
					// Needs both codes SUCCESS, the same order number and a fee in cents equal to
					// the account's, 1250 for 12.50.
					boolean paid = notice != null && "SUCCESS".equals(notice.getReturnCode()) && "SUCCESS".equals(notice.getResultCode())
							&& sn.equals(notice.getOutTradeNo()) && notice.getTotalFee() == fen(account.getMoney());
					PayData reply = new PayData();
					reply.setReturnCode(paid ? "SUCCESS" : "FAIL");
					reply.setReturnMsg(paid ? "OK" : "FAIL");
					// The reply, SUCCESS/OK or FAIL/FAIL, is left in the model under response.
					model.put("response", reply.toXml());
					return paid;
				case paypal:
					// Echoes the raw notice back to PayPal prefixed with cmd=_notify-validate;
					// only the exact answer VERIFIED counts, and then status, invoice and mc_gross
					// must match.
					String answer = post(SysConf.get("BankPaypalUrl"), "cmd=_notify-validate&" + model.get("data"), MediaType.APPLICATION_FORM_URLENCODED);
					log.info(String.format("paypal validate answer: %s", answer));
					return "VERIFIED".equals(answer) && "Completed".equals(params.get("payment_status"))
							&& sn.equals(params.get("invoice")) && amount.equals(params.get("mc_gross"));
				case cmbchina:
					// stands in for CMB's own check library, which no registry serves: SHA1withRSA over the query before &Signature=
					String query = String.valueOf(request.getQueryString());
					// The signed text is the raw query up to &Signature=, while Signature comes
					// URL-decoded from the parameters; a request without a query becomes the text
					// null and fails the contains test.
					return query.contains("&Signature=") && AlipaySignature.rsaCheck(query.substring(0, query.indexOf("&Signature=")), params.get("Signature"),
							SysConf.get("BankCmbPublicKey"), "UTF-8", "RSA") && "Y".equals(params.get("Succeed")) && sn.equals(params.get("BillNo")) && amount.equals(params.get("Amount"));
				case boc:
					// Rebuilds the signed text by joining the notice fields with | in this fixed
					// order; a missing field joins as null.
					String data = String.join("|", params.get("merchantNo"), params.get("orderNo"), params.get("orderSeq"), params.get("cardTyp"),
							params.get("payTime"), params.get("orderStatus"), params.get("payAmount"));
					// orderStatus must be 1, and order number and amount must match as text.
					return new BocOrderBuilder().verifyData(params.get("signData"), data, null) && "1".equals(params.get("orderStatus"))
							&& sn.equals(params.get("orderNo")) && amount.equals(params.get("payAmount"));
				default:
					// Payeezy notices are never confirmed here.
					return false;
			}
		} catch (Exception e) {
			log.info(String.format("backReceiveHandler failed: %s", e));
			return false;
		}
	}

	private static boolean alipayChecked(Map<String, String> params, Account account) {
		try {
			// rsaCheckV1 checks the sign parameter over the other parameters with Alipay's public
			// key; amounts compare as text, so 12.5 would not match 12.50.
			return AlipaySignature.rsaCheckV1(params, SysConf.get("BankAlipayPublicKey"), "UTF-8", "RSA2")
					&& account.getAccountsn().equals(params.get("out_trade_no")) && amount(account.getMoney()).equals(params.get("total_amount"));
		} catch (AlipayApiException e) {
			log.info(String.format("alipay sign check failed: %s", e));
			return false;
		}
	}

	private static Map<String, String> params(HttpServletRequest request) {
		Map<String, String> params = new HashMap<>();
		// Only the first value of each parameter is kept.
		request.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
		return params;
	}

	static String amount(Double money) {
		// 12.5 gives 12.50; a null money prints as null and then matches no gateway amount.
		return String.format("%.2f", money);
	}

	static int fen(Double money) {
		// Rounds rather than truncates: 0.29 * 100 is 28.999999999999996 in double, which
		// truncation would make 28.
		return (int) Math.round(money * 100);
	}

	static String nonce() {
		// A 32-character hex string from a random UUID.
		return UUID.randomUUID().toString().replace("-", "");
	}

	static AlipayClient alipayClient() {
		// A new client on each call, signing with the app's private key and checking with Alipay's
		// public key under RSA2.
		return new DefaultAlipayClient(SysConf.get("BankAlipayGatewayUrl"), SysConf.get("BankAlipayAppId"), SysConf.get("BankAlipayPrivateKey"),
				"json", "UTF-8", SysConf.get("BankAlipayPublicKey"), "RSA2");
	}

	static String post(String url, String body, MediaType type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		// postForObject returns the body or null, and throws RestClientException on an error
		// status or a failed connection.
		return new RestTemplate().postForObject(url, new HttpEntity<>(body, headers), String.class);
	}
}
