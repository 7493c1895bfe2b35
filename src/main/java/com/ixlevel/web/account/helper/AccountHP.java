/*
 * Gives static callers an AccountSO: Spring injects the bean through the setter into a static
 * field, so updateAccountState works only after the context has created this component. It also
 * makes gateway order numbers.
 */
package com.ixlevel.web.account.helper;

import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.enums.EState;
import com.ixlevel.xo.account.service.AccountSO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountHP {
	private static AccountSO so;

	@Autowired
	public void setSo(AccountSO so) {
		AccountHP.so = so;
	}

	// the order number that the banks see: site, time and a random tail
	public static String getAccountsn(String site) {
		// Site, 17 digits of local time to the millisecond, then a random number from 1000 to
		// 9999; two orders in one millisecond match with a chance of one in 9000.
		return site + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ThreadLocalRandom.current().nextInt(1000, 10000);
	}

	public static void updateAccountState(Account account, EState state) {
		account.setState(state);
		// update saves only state and available money.
		so.update(account);
	}
}
