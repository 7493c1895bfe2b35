// Stand-in for the maker's base library: only the members this project calls.
package com.genius.core.base.utils;

import javax.servlet.http.HttpServletRequest;

public class NetUtil {
	public static String getIPAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
