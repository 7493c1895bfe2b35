/*
 * Merchant sites with a number and Chinese and English display names; get finds a site by number
 * or returns null.
 */
package com.ixlevel.xo.common.enums;

import java.util.Locale;

// The merchant sites; each has its apiuid in sysconf.properties (SiteApiuid{number})
public enum ESite {
	main(1, "主站", "Main site");

	private final int number;
	private final String cnName;
	private final String enName;

	ESite(int number, String cnName, String enName) {
		this.number = number;
		this.cnName = cnName;
		this.enName = enName;
	}

	public static ESite get(int number) {
		for (ESite site : values()) {
			if (site.number == number) {
				return site;
			}
		}
		return null;
	}

	public static String getName(ESite site, Locale locale) {
		if (site == null) {
			return null;
		}
		// Only the language is compared, so any Chinese locale gets the Chinese name and every
		// other locale the English one.
		return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? site.cnName : site.enName;
	}
}
