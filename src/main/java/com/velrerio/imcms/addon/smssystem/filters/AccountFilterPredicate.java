/*
 * Keeps jobs whose account is one of the given user's accounts, matching by account id rather than
 * object identity. An empty account list or a failed lookup rejects the job.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.job.Job;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;

public class AccountFilterPredicate implements Predicate {

	List<Account> allAccountsForUser;

	public AccountFilterPredicate(List<Account> allAccountsForUser) {
        this.allAccountsForUser = allAccountsForUser;
	}

	public boolean evaluate(Object object) {
		Job job = (Job) object;

		try {
			Account account = job.getAccount();

			if (!allAccountsForUser.isEmpty()) {
				for (Iterator iterator = allAccountsForUser.iterator(); iterator.hasNext();) {
					Account usersAccount = (Account) iterator.next();

					if (usersAccount.getId() == account.getId()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// An exception, such as a job without an account, rejects that job instead of ending
			// the filtering.
			return false;
		}

		return false;
	}

}
