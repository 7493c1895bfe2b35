/*
 * Stores refund rows through JdbcTemplate: add assigns a fresh uid, get returns the first match or
 * null, existsByAccountuid counts refunds for an account, and update rewrites only state.
 */
package com.ixlevel.xo.account.service;

import com.ixlevel.xo.account.entity.Refund;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class RefundSO {
	@Autowired
	private JdbcTemplate jdbc;

	public boolean add(Refund r) {
		r.setUid(UUID.randomUUID().toString().replace("-", ""));
		return jdbc.update("INSERT INTO refund (uid, accountuid, useruid, useremail, username, site, money, state, bank) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				r.getUid(), r.getAccountuid(), r.getUseruid(), r.getUseremail(), r.getUsername(), r.getSite().name(), r.getMoney(), r.getState().name(), r.getBank().name()) == 1;
	}

	public Refund get(String uid) {
		return jdbc.query("SELECT * FROM refund WHERE uid = ?", new BeanPropertyRowMapper<>(Refund.class), uid).stream().findFirst().orElse(null);
	}

	public boolean existsByAccountuid(String accountuid) {
		// COUNT always returns one row, so any refund for the account gives true.
		return jdbc.queryForObject("SELECT COUNT(*) FROM refund WHERE accountuid = ?", Integer.class, accountuid) > 0;
	}

	// only the state changes once a refund is applied for
	public boolean update(Refund r) {
		// A null state throws before the update.
		return jdbc.update("UPDATE refund SET state = ? WHERE uid = ?", r.getState().name(), r.getUid()) == 1;
	}
}
