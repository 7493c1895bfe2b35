/*
 * Loads a UTF-8 properties resource when the class initializes and answers each key through get.
 * The static block runs before the public fields because it comes first in source order, so props
 * is filled before they read it.
 */
package com.ixlevel.global.conf;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// Settings read once from sysconf.properties; a system property of the same key overrides each.
public class SysConf {
	private static final Properties props = new Properties();

	static {
		// A missing resource gives a null stream, and the reader then fails class initialization.
		try (Reader in = new InputStreamReader(SysConf.class.getResourceAsStream("/sysconf.properties"), StandardCharsets.UTF_8)) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * These fields keep the values seen at class load; get reads the current system property on
	 * every call.
	 */
	public static String BankRechargeResultUrl = get("BankRechargeResultUrl");
	public static String BankBocBasePath = get("BankBocBasePath");
	public static String BankBocPfxFilePath = get("BankBocPfxFilePath");
	public static String BankBocPasswd = get("BankBocPasswd");
	public static String BankBocCerFilePath = get("BankBocCerFilePath");

	public static String get(String key) {
		// Null when neither a system property nor the file defines the key.
		return System.getProperty(key, props.getProperty(key));
	}
}
