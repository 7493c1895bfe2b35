/*
 * Account order states, stored in the account table by their names.
 */
package com.ixlevel.xo.account.enums;

public enum EState {
	init, pay, success, failed
}
