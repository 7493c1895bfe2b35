/*
 * Stores account rows through JdbcTemplate. add gives the account a fresh 32-character uid before
 * inserting; get and getOneByPayuid return the first matching row or null; update rewrites only
 * available and state. Enums are written by name and read back by BeanPropertyRowMapper through
 * Account's setters.
 */
package com.ixlevel.xo.account.service;

import com.ixlevel.xo.account.entity.Account;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AccountSO {
	@Autowired
	private JdbcTemplate jdbc;

	public boolean add(Account a) {
		// Overwrites any uid the caller set.
		a.setUid(UUID.randomUUID().toString().replace("-", ""));
		// True only when exactly one row was inserted.
		return jdbc.update("INSERT INTO account (uid, accountsn, payuid, useruid, username, useremail, userip, money, available, site, resulturl, notifyurl, bank, type, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				a.getUid(), a.getAccountsn(), a.getPayuid(), a.getUseruid(), a.getUsername(), a.getUseremail(), a.getUserip(), a.getMoney(), a.getAvailable(),
				name(a.getSite()), a.getResulturl(), a.getNotifyurl(), name(a.getBank()), name(a.getType()), name(a.getState())) == 1;
	}

	public Account get(String uid) {
		return jdbc.query("SELECT * FROM account WHERE uid = ?", new BeanPropertyRowMapper<>(Account.class), uid).stream().findFirst().orElse(null);
	}

	public Account getOneByPayuid(String payuid) {
		// Nothing here keeps payuid unique; with several rows the first returned wins.
		return jdbc.query("SELECT * FROM account WHERE payuid = ?", new BeanPropertyRowMapper<>(Account.class), payuid).stream().findFirst().orElse(null);
	}

	// only the state and the available money change after an order is made
	public boolean update(Account a) {
		// False when no row has this uid.
		return jdbc.update("UPDATE account SET available = ?, state = ? WHERE uid = ?", a.getAvailable(), name(a.getState()), a.getUid()) == 1;
	}

	private static String name(Enum<?> e) {
		// A null enum is stored as SQL null.
		return e == null ? null : e.name();
	}
}
