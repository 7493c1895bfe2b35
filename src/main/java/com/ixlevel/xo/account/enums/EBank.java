package com.ixlevel.xo.account.enums;

// Each bank goes by its number in the URLs (frombank{number})
public enum EBank {
	/**
	 * Each number may appear only once, since get returns the first match.
	 */
	alipay("1"), wxpay("2"), paypal("3"), payeezy("4"), cmbchina("5"), boc("6");

	private final String number;

	EBank(String number) {
		this.number = number;
	}

	/**
	 * Null for an unknown number.
	 */
	public static EBank get(String number) {
		for (EBank bank : values()) {
			if (bank.number.equals(number)) {
				return bank;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return number;
	}
}
