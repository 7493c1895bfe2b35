// Stand-in for the maker's base library: only the members this project calls.
package com.genius.server.base.controller;

import javax.servlet.http.HttpServletResponse;

public class BaseController {
	protected String response404(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		return null;
	}
}
