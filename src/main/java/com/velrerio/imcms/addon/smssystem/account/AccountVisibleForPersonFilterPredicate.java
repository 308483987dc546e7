package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.addon.smssystem.job.Job;
import com.velrerio.imcms.addon.smssystem.person.Person;

import java.util.List;

import org.apache.commons.collections.Predicate;

/**
 * Only accounts that are visible for a certain person.<br/>
 * <br/>
 * Based on the persons visibility status in relation to the account, we
 * decide if they should be able to access this account.
 *
 */
public class AccountVisibleForPersonFilterPredicate implements Predicate {
    List<Account> personAccounts;

    public AccountVisibleForPersonFilterPredicate(List<Account> personAccounts) {
        this.personAccounts = personAccounts;
    }

    @Override
    public boolean evaluate(Object object) {
        try {
            Account account;
            if (object instanceof Job) {
                account = ((Job) object).getAccount();
            } else {
                account = (Account) object;
            }


            // This uses Account.equals on the person's list.
            if (!personAccounts.contains(account)) {
                return false;
            }

            // The person's own copy carries the person's status for this account. Both an approved
            // link and an ACTIVE account are needed.
            Account personAccount = AccountUtils.getPersonAccountFromList(account, personAccounts);
            boolean isApproved = false;
            if (null != personAccount) {
                isApproved = Person.AccountStatus.APPROVED.equals(personAccount.getPersonAccountStatus());
            }

            return isApproved && Account.Status.ACTIVE.equals(account.getStatus());
        } catch (Exception e) {
            return false;
        }
    }
}
