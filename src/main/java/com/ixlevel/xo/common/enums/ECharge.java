/*
 * Charge types keyed by a text code; get returns the type for a code or null.
 */
package com.ixlevel.xo.common.enums;

public enum ECharge {
	recharge("1");

	private final String type;

	ECharge(String type) {
		this.type = type;
	}

	public static ECharge get(String type) {
		for (ECharge charge : values()) {
			if (charge.type.equals(type)) {
				return charge;
			}
		}
		return null;
	}
}
