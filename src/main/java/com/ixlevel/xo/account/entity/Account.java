/*
 * Holds one recharge order, filled from the account table by BeanPropertyRowMapper through these
 * setters. accountsn is the order number sent to the gateways, uid the row key, and payuid the
 * merchant site's reference returned in its result and notify calls. money is the amount paid in,
 * while available is lowered by each successful refund.
 */
package com.ixlevel.xo.account.entity;

import com.ixlevel.xo.account.enums.EBank;
import com.ixlevel.xo.account.enums.EState;
import com.ixlevel.xo.common.enums.ECharge;
import com.ixlevel.xo.common.enums.ESite;

public class Account {
	private String uid;
	private String accountsn;
	private String payuid;
	private String useruid;
	private String username;
	private String useremail;
	private String userip;
	/**
	 * Gateways must confirm exactly this amount, as two-decimal text or as cents.
	 */
	private Double money;
	private Double available;
	private ESite site;
	private String resulturl;
	private String notifyurl;
	private EBank bank;
	private ECharge type;
	/**
	 * Stored by name; update writes it together with available.
	 */
	private EState state;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccountsn() {
		return accountsn;
	}

	public void setAccountsn(String accountsn) {
		this.accountsn = accountsn;
	}

	public String getPayuid() {
		return payuid;
	}

	public void setPayuid(String payuid) {
		this.payuid = payuid;
	}

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUseremail() {
		return useremail;
	}

	public void setUseremail(String useremail) {
		this.useremail = useremail;
	}

	public String getUserip() {
		return userip;
	}

	public void setUserip(String userip) {
		this.userip = userip;
	}

	public Double getMoney() {
		return money;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public Double getAvailable() {
		return available;
	}

	public void setAvailable(Double available) {
		this.available = available;
	}

	public ESite getSite() {
		return site;
	}

	public void setSite(ESite site) {
		this.site = site;
	}

	public String getResulturl() {
		return resulturl;
	}

	public void setResulturl(String resulturl) {
		this.resulturl = resulturl;
	}

	public String getNotifyurl() {
		return notifyurl;
	}

	public void setNotifyurl(String notifyurl) {
		this.notifyurl = notifyurl;
	}

	public EBank getBank() {
		return bank;
	}

	public void setBank(EBank bank) {
		this.bank = bank;
	}

	public ECharge getType() {
		return type;
	}

	public void setType(ECharge type) {
		this.type = type;
	}

	public EState getState() {
		return state;
	}

	public void setState(EState state) {
		this.state = state;
	}
}
