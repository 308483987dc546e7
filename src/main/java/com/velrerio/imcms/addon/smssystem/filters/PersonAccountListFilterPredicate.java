/*
 * Keeps persons who hold at least one account from the given list. Membership uses List.contains,
 * so it relies on Account's equals.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.person.Person;

import java.util.List;

import org.apache.commons.collections.Predicate;

public class PersonAccountListFilterPredicate implements Predicate {

    List<Account> accountList;

    public PersonAccountListFilterPredicate( List<Account> accountList  ) {
        this.accountList = accountList;
    }

    public boolean evaluate(Object object) {

        Person jobPerson = (Person) object;

        List<Account> jobPersonsAccounts = jobPerson.getPersonAccounts();

        for(Account pAccount : jobPersonsAccounts){
            // Stops at the first shared account; a person with no accounts is rejected after an
            // empty loop.
            if(accountList.contains(pAccount)){
                return true;
            }
        }
        return false;
    }

}
