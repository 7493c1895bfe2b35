/*
 * Base for the gateway's tests. It boots the Spring application on an in-memory H2 database.
 * During class initialization it generates three RSA key pairs, starts BankServer as a separate
 * Java process on a port the system picks, and copies the settings and keys into system
 * properties. Helpers build recharge requests and send them through MockMvc, create an order under
 * a fresh payuid, mark it paid, re-read its state, and apply for and agree a refund. order leaves
 * the response body and redirect in page and redirect, which field then parses.
 */
package com.ixlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.ixlevel.web.account.helper.AccountHP;
import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.enums.EState;
import com.ixlevel.xo.account.service.AccountSO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

// The gateway with stubs/stub.properties; stubs/BankServer.java, started here, plays the banks and the site
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:gateway")
@AutoConfigureMockMvc
public abstract class GatewayTest {
	/**
	 * Tests also use this value as a payuid or refund uid that no order has, and replace its '0's
	 * with '1's to get a different apiuid.
	 */
	static final String APIUID = "0123456789abcdef0123456789abcdef";
	static final String BOC = "src/test/resources/boc/";
	/**
	 * The app's pair: its private key goes to the gateway as BankAlipayPrivateKey and its public
	 * key to BankServer, which checks the gateway's Alipay requests with it.
	 */
	static KeyPair appKeys;
	/**
	 * The private half signs BankServer's Alipay answers, and the public half goes to the gateway
	 * as BankAlipayPublicKey.
	 */
	static KeyPair alipayKeys;
	/**
	 * Only the public half goes to the gateway; a test uses the private half as a wrong Alipay
	 * signing key.
	 */
	static KeyPair cmbKeys;
	static String bank;
	/**
	 * Body and redirect URL of the last order's response, both set by order.
	 */
	String page;
	String redirect;

	@Autowired
	MockMvc mvc;
	@Autowired
	AccountSO accountSO;
	@Autowired
	JdbcTemplate jdbc;

	static {
		try {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
			appKeys = rsa.generateKeyPair();
			alipayKeys = rsa.generateKeyPair();
			cmbKeys = rsa.generateKeyPair();
			Properties settings = new Properties();
			// The path is read from the working directory, so the tests must run from the folder
			// that holds stubs.
			settings.load(new FileReader("stubs/stub.properties"));
			// Runs BankServer.java in source-file mode with this JVM's own java. Port 0 lets the
			// system pick a free port, stderr shares the test's console, and stdout stays piped
			// for the port line.
			Process bankServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DBankServerPort=0", "-DWXApiKey=" + settings.get("WXApiKey"),
					"-DStubAlipayAppPublicKey=" + encode(appKeys.getPublic()), "-DStubAlipayPrivateKey=" + encode(alipayKeys.getPrivate()),
					"stubs/BankServer.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Kills the bank process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(bankServer::destroy));
			String listening = new BufferedReader(new InputStreamReader(bankServer.getInputStream())).readLine();
			bank = "http://127.0.0.1:" + listening.substring(listening.lastIndexOf(':') + 1);
			settings.forEach((k, v) -> System.setProperty((String) k, ((String) v).replace("http://127.0.0.1:9090", bank)));
			System.setProperty("BankAlipayPrivateKey", encode(appKeys.getPrivate()));
			System.setProperty("BankAlipayPublicKey", encode(alipayKeys.getPublic()));
			System.setProperty("BankCmbPublicKey", encode(cmbKeys.getPublic()));
			System.setProperty("BankBocBasePath", BOC);
		} catch (Exception e) {
			// A failure here fails class initialization, so each subclass's tests error instead of
			// running without the bank.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Base64 of the key's standard encoding: X.509 for public keys and PKCS#8 for private ones,
	 * which BankServer decodes with the matching key specs.
	 */
	static String encode(Key key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	// site 1's recharge call but its useremail
	static MockHttpServletRequestBuilder recharge(String apiuid, String payuid, String banktype) {
		// notifyurl points at BankServer's /site, which answers "success"; the amount is always
		// 12.5.
		return post("/api/" + apiuid + "/recharge/" + payuid).param("money", "12.5").param("banktype", banktype).param("notifyurl", bank + "/site")
				.param("resulturl", "http://shop.example/result").param("userip", "127.0.0.1").param("site", "1").param("type", "1")
				.param("useruid", "u1").param("username", "Li Lei");
	}

	String call(RequestBuilder request) throws Exception {
		// Only the body is returned; the HTTP status is not checked.
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	// a new order through the bank with this number, the page that sent the user on, and the order as stored
	Account order(String banktype) throws Exception {
		// A fresh 32-hex-digit payuid, so the gateway's repeat check does not fire.
		String payuid = UUID.randomUUID().toString().replace("-", "");
		MockHttpServletResponse response = mvc.perform(recharge(APIUID, payuid, banktype).param("useremail", "li@example.com")).andReturn().getResponse();
		page = response.getContentAsString();
		redirect = response.getRedirectedUrl();
		return accountSO.getOneByPayuid(payuid);
	}

	Account paid(String banktype) throws Exception {
		Account account = order(banktype);
		AccountHP.updateAccountState(account, EState.success);
		return account;
	}

	/**
	 * Re-reads the account by uid, so the result reflects changes made after order returned.
	 */
	EState state(Account account) {
		return accountSO.get(account.getUid()).getState();
	}

	// applies for a refund of the whole order (result 1) and agrees it; the agreement's answer
	String refund(Account account) throws Exception {
		assertEquals("{\"result\":1}", call(get("/api/" + APIUID + "/refund/" + account.getPayuid()).param("site", "1")));
		// queryForObject needs exactly one refund row for the account, so this helper works only
		// once per order.
		return call(get("/agreerefund/" + jdbc.queryForObject("SELECT uid FROM refund WHERE accountuid = ?", String.class, account.getUid())));
	}

	static String field(String page, String name) {
		// Returns the text between name="X" value=" and the next quote; for example,
		// name="x_fp_hash" value="ab12" gives ab12. A field that is absent throws
		// ArrayIndexOutOfBoundsException.
		return page.split("name=\"" + name + "\" value=\"")[1].split("\"")[0];
	}
}
