/*
 * Holds one refund request against a recharge account, read from the refund table by
 * BeanPropertyRowMapper. accountuid links it to Account.uid, and uid is also the refund number at
 * the gateway. Only state is rewritten after the row is inserted.
 */
package com.ixlevel.xo.account.entity;

import com.ixlevel.xo.account.enums.EBank;
import com.ixlevel.xo.account.enums.ERefundState;
import com.ixlevel.xo.common.enums.ESite;

public class Refund {
	private String uid;
	private String accountuid;
	private String useruid;
	private String useremail;
	private String username;
	private ESite site;
	/**
	 * Taken off the account's available money when the gateway accepts the refund.
	 */
	private Double money;
	private ERefundState state;
	private EBank bank;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccountuid() {
		return accountuid;
	}

	public void setAccountuid(String accountuid) {
		this.accountuid = accountuid;
	}

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getUseremail() {
		return useremail;
	}

	public void setUseremail(String useremail) {
		this.useremail = useremail;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public ESite getSite() {
		return site;
	}

	public void setSite(ESite site) {
		this.site = site;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public ERefundState getState() {
		return state;
	}

	public void setState(ERefundState state) {
		this.state = state;
	}

	public EBank getBank() {
		return bank;
	}

	public void setBank(EBank bank) {
		this.bank = bank;
	}
}
