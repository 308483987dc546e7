/*
 * Keeps persons whose status on one particular account matches the wanted status. For each person,
 * the matching account is picked from that person's own account list, and the status carried on
 * that entry is compared.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.addon.smssystem.person.Person;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Predicate;

public class PersonStatusForAccountFilterPredicate implements Predicate {

	Account account;
	Person.AccountStatus accountStatus;
	HttpServletRequest request;

	public PersonStatusForAccountFilterPredicate(Account account, Person.AccountStatus accountStatus,  HttpServletRequest request) {
        this.account = account;
        this.accountStatus = accountStatus;
		this.request = request;
	}

	public boolean evaluate(Object object) {
		Person person = (Person) object;

		List<Account> personAccounts = person.getPersonAccounts();
		// The status is read from the person's own account entry, not from the account passed to
		// the constructor.
		Account personAccount = AccountUtils.getPersonAccountFromList(account, personAccounts);
		
		
		// When filtering for NEW, an entry with no status yet also counts as NEW, so persons never
		// given a status appear among new ones.
		if(Person.AccountStatus.NEW.equals(accountStatus)){
			return (null == personAccount.getPersonAccountStatus() || accountStatus.equals( personAccount.getPersonAccountStatus() ));
		} else {
			// For any other status, a null status never matches.
			return accountStatus.equals(personAccount.getPersonAccountStatus());
		}
	}

}
