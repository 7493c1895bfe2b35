// Stand-in for the maker's base library: only the members this project calls.
package com.genius.core.base.utils;

import javax.servlet.http.HttpServletRequest;

public class WebUtil {
	public static boolean isMobileRequest(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		return agent != null && agent.matches("(?i).*(mobile|android|iphone|ipad).*");
	}
}
