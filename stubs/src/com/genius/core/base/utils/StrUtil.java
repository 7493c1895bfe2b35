// Stand-in for the maker's base library: only the members this project calls.
package com.genius.core.base.utils;

public class StrUtil {
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("\\d+");
	}
}
