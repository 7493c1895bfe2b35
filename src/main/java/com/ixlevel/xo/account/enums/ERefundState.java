/*
 * Refund states, stored in the refund table by their names.
 */
package com.ixlevel.xo.account.enums;

public enum ERefundState {
	init, agree
}
