/*
 * Commons Collections predicate that keeps categories whose name starts with the account id plus
 * META_ID_CAT_NAME_SPLITTER; with id 42 and "_", "42_Sales" passes but "421_Sales" does not.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.api.Category;

import org.apache.commons.collections.Predicate;

// Filter out categories which does not belong to current account
public class AccountCategoriesFilterPredicate implements Predicate
{

    int accountId;
    
    public AccountCategoriesFilterPredicate( int accountId )
    {
        this.accountId = accountId;
    }

    public boolean evaluate(Object object) {
        Category category = (Category)object;

        return category.getName().startsWith( accountId + AccountCategory.META_ID_CAT_NAME_SPLITTER );
    }
}
