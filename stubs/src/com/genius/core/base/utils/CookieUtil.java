// Stand-in for the maker's base library: only the members this project calls.
package com.genius.core.base.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {
	public static String getAllCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		return cookies == null ? "" : Arrays.stream(cookies).map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining("; "));
	}

	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		return cookies == null ? null : Arrays.stream(cookies).filter(c -> c.getName().equals(name)).map(Cookie::getValue).findFirst().orElse(null);
	}
}
