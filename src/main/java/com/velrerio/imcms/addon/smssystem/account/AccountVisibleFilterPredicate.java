/*
 * Decides whether an account, or the account of a job, is visible. Admin views hide only HIDDEN
 * accounts, and other views also hide ADMIN accounts.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.addon.smssystem.job.Job;

import org.apache.commons.collections.Predicate;

/**
 * Only accounts that are visible based on their status.
 *
 */
public class AccountVisibleFilterPredicate implements Predicate {
    boolean isAdminView = false;

    public AccountVisibleFilterPredicate(boolean isAdminView) {
        this.isAdminView = isAdminView;
    }

    @Override
    public boolean evaluate(Object object) {
        Account account;
        // A job is judged by its account. Any other object must be an Account, and since the cast
        // is outside the try block, a failed cast is thrown to the caller.
        if (object instanceof Job) {
            account = ((Job) object).getAccount();
        } else {
            account = (Account) object;
        }
        try {
            if (isAdminView) {
                return !Account.Status.HIDDEN.equals(account.getStatus());
            } else {
                return !Account.Status.HIDDEN.equals(account.getStatus()) && !Account.Status.ADMIN.equals(account.getStatus());
            }

        } catch (Exception e) {
            // If reading the status fails, the account is treated as visible.
            return true;
        }
    }
}
