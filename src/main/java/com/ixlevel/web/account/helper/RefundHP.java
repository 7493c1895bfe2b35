/*
 * Refunds a recharge through WeChat Pay when the account's bank is wxpay and through Alipay for
 * any other bank, using RechargeHP's amount, cents, nonce, HTTP and Alipay client helpers. On
 * success it lowers the account's available money and saves it through AccountSO, which Spring
 * injects into a static field; the outcome code goes into the caller's map, which is returned as
 * JSON.
 */
package com.ixlevel.web.account.helper;

import com.alipay.api.AlipayApiException;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.genius.core.base.utils.JsonUtil;
import com.ixlevel.third.wxpay.qrcode.config.PayData;
import com.ixlevel.third.wxpay.qrcode.config.WXConfig;
import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.entity.Refund;
import com.ixlevel.xo.account.enums.EBank;
import com.ixlevel.xo.account.service.AccountSO;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class RefundHP {
	private static Logger log = LoggerFactory.getLogger(RefundHP.class);
	private static AccountSO so;

	@Autowired
	public void setSo(AccountSO so) {
		RefundHP.so = so;
	}

	// sends the agreed refund back through the account's bank (wxpay or alipay)
	public static String refund(Account account, Refund refund, String reason, Map<String, Object> resultmap) throws AlipayApiException {
		boolean success;
		if (account.getBank() == EBank.wxpay) {
			// total_fee is the whole recharge and refund_fee this refund, both in cents: 12.50 and
			// 5.00 give 1250 and 500. The refund uid serves as the refund number at the gateway.
			PayData request = new PayData(Map.of("appid", WXConfig.AppId, "mch_id", WXConfig.MchId, "nonce_str", RechargeHP.nonce(), "out_trade_no", account.getAccountsn(),
					"out_refund_no", refund.getUid(), "total_fee", "" + RechargeHP.fen(account.getMoney()), "refund_fee", "" + RechargeHP.fen(refund.getMoney()), "op_user_id", WXConfig.MchId));
			PayData answer = new PayData().fromXml(RechargeHP.post(WXConfig.RefundUrl, request.toXml(), MediaType.TEXT_XML));
			// Network and parse errors are not caught here and reach the caller.
			success = answer != null && "SUCCESS".equals(answer.getReturnCode()) && "SUCCESS".equals(answer.getResultCode());
		} else {
			// A mutable copy, because a Map.of map cannot take the optional reason.
			Map<String, String> biz = new HashMap<>(Map.of("out_trade_no", account.getAccountsn(), "refund_amount", RechargeHP.amount(refund.getMoney()), "out_request_no", refund.getUid()));
			if (reason != null) {
				biz.put("refund_reason", reason);
			}
			AlipayTradeRefundRequest request = new AlipayTradeRefundRequest();
			request.setBizContent(JsonUtil.toJson(biz));
			success = RechargeHP.alipayClient().execute(request).isSuccess();
		}
		log.info(String.format("refund %s through bank %s: %s", refund.getUid(), account.getBank().name(), success));
		if (success) {
			// Available 12.50 less a 5.00 refund leaves 7.50; the refund row's own state is not
			// changed here.
			account.setAvailable(account.getAvailable() - refund.getMoney());
			so.update(account);
			// 1 marks success, 6 failure.
			resultmap.put("result", 1);
		} else {
			resultmap.put("result", 6);
		}
		return JsonUtil.toJson(resultmap);
	}
}
