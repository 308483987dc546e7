/*
 * Keeps every account category except the one whose name exactly equals the default category name,
 * so it can be used as a collection filter.
 */
package com.velrerio.imcms.addon.smssystem.account;

import org.apache.commons.collections.Predicate;

/**
 * Removes the default category.
 *
 */

public class AccountCategoryNotDefaultFilterPredicate implements Predicate {

    @Override
    public boolean evaluate(Object object) {
        AccountCategory accountCategory = (AccountCategory) object;
        return !accountCategory.getName().equals(AccountCategory.DEFAULT_CATEGORY_NAME);
    }
}
