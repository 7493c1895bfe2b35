/*
 * Tests the recharge, query and refund interfaces through MockMvc, mostly with banktype "4", whose
 * order page is a hashed form answered at /api/recharge/payeezy. Each test makes its own orders
 * under fresh payuids, so the tests share one database without clashing. The last test also sends
 * refunds through banks "1" and "2" at BankServer.
 */
package com.ixlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.enums.EState;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;

// Payeezy, and what all banks share: the recharge's checks, query, refunds
class RechargeInterfacerTest extends GatewayTest {

	@Test
	void payeezyRechargeAndRelay() throws Exception {
		Account account = order("4");
		// The expected hash is HMAC-MD5 over five values joined by '^'. The timestamp is taken
		// from the form itself, and the amount 12.5 must appear with two decimals as "12.50".
		assertEquals(new HmacUtils(HmacAlgorithms.HMAC_MD5, "stub-payeezy-key").hmacHex(String.join("^", "WSP-STUB-01",
				account.getAccountsn(), field(page, "x_fp_timestamp"), "12.50", "USD")), field(page, "x_fp_hash"));
		// The order's uid goes out in merchant_cookie_1, and the relay finds the order by that
		// value.
		assertEquals(account.getUid(), field(page, "merchant_cookie_1"));
		String result = call(post("/api/recharge/payeezy").param("merchant_cookie_1", account.getUid()).param("x_response_code", "1"));
		// The ampersand in the link back to resulturl is HTML-escaped in the page, hence "&amp;".
		assertTrue(result.contains("result?payuid=" + account.getPayuid() + "&amp;result=1") && result.contains("Payment done"));
		assertEquals(EState.success, state(account));

		Account other = order("4");
		// Any response code other than "1", here "2", must mark the order failed.
		result = call(post("/api/recharge/payeezy").param("merchant_cookie_1", other.getUid()).param("x_response_code", "2"));
		assertTrue(result.contains("&amp;result=0") && result.contains("Payment failed"));
		assertEquals(EState.failed, state(other));
	}

	@Test
	void rechargeRefusesEmptyFieldWrongApiuidAndRepeat() throws Exception {
		// useremail is left out here, so the empty-field check fires before any other check.
		assertTrue(call(recharge(APIUID, APIUID, "4")).contains("a required field is empty"));
		assertTrue(call(recharge(APIUID.replace('0', '1'), APIUID, "4").param("useremail", "e")).contains("apiuid validation failed"));
		String payuid = order("4").getPayuid();
		// Reusing the payuid of a stored order is refused.
		assertTrue(call(recharge(APIUID, payuid, "4").param("useremail", "e")).contains("already submitted"));
	}

	@Test
	void queryAnswersEachCase() throws Exception {
		String query = "/api/" + APIUID + "/recharge/query/";
		String payuid = order("4").getPayuid();
		// Expected results: 0 for unpaid, 1 for paid, 5 for an unknown payuid, 4 for a wrong
		// apiuid and 3 when site is missing.
		assertEquals("{\"result\":0}", call(get(query + payuid).param("site", "1")));
		assertEquals("{\"result\":1}", call(get(query + paid("4").getPayuid()).param("site", "1")));
		assertEquals("{\"result\":5}", call(get(query + APIUID).param("site", "1")));
		assertEquals("{\"result\":4}", call(get(query.replace('0', '1') + payuid).param("site", "1")));
		assertEquals("{\"result\":3}", call(get(query + payuid)));
	}

	@Test
	void refundIsAppliedForThenAgreed() throws Exception {
		Account account = paid("4");
		// Agreeing a Payeezy refund answers "6" as a string, and the refund row becomes agree.
		assertEquals("{\"result\":\"6\"}", refund(account));
		assertEquals("agree", jdbc.queryForObject("SELECT state FROM refund WHERE accountuid = ?", String.class, account.getUid()));
		// A second application for the same order, or one for an unpaid order, gives 5.
		for (String payuid : new String[] {account.getPayuid(), order("4").getPayuid()}) {
			assertEquals("{\"result\":5}", call(get("/api/" + APIUID + "/refund/" + payuid).param("site", "1")));
		}
		assertEquals("{\"result\":5}", call(get("/agreerefund/" + APIUID)));
	}

	@Test
	void agreedRefundGoesBackThroughTheBank() throws Exception {
		for (String bank : new String[] {"1", "2"}) {
			Account account = paid(bank);
			assertEquals("{\"result\":1}", refund(account));
			assertEquals(0.0, accountSO.get(account.getUid()).getAvailable());
		}
		Account account = paid("1");
		// The refund for bank "1" is now signed with a key BankServer's check rejects, so the
		// answer is 6 and available stays 12.5.
		System.setProperty("BankAlipayPrivateKey", encode(cmbKeys.getPrivate()));
		try {
			assertEquals("{\"result\":6}", refund(account));
		} finally {
			// The property is JVM-wide, so it is restored for the tests that follow.
			System.setProperty("BankAlipayPrivateKey", encode(appKeys.getPrivate()));
		}
		assertEquals(12.5, accountSO.get(account.getUid()).getAvailable());
	}
}
