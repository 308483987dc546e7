package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.api.Category;

import java.util.Comparator;

/**
 * Comparator class for Categories.<br/>
 * <br/>
 * Since we want to remove the account id before checking names, we need to do
 * this before comparing to avoid unexpected behaviour with normal comparators.
 *
 */
public class AccountCategoryNameComparator implements Comparator {
    /**
     * Compares categories by name without the "<account id><splitter>" prefix that ties a category
     * to an account.
     */
    int accountId;

    /**
     * Constructor with parameter.<br/>
     * <br/>
     * The ImCMS accounts document id is needed.
     *
     * @param accountId account document id
     */
    public AccountCategoryNameComparator(int accountId) {
        this.accountId = accountId;
    }

    /**
     * Compares the names of two categories belonging to one document.
     */
    @Override
    public int compare(Object o1, Object o2) {
        try {
            // Only the first occurrence is removed. replaceFirst treats the prefix as a regular
            // expression.
            String text1 = ((Category) o1).getName().replaceFirst(accountId + AccountCategory.META_ID_CAT_NAME_SPLITTER, "").trim();
            String text2 = ((Category) o2).getName().replaceFirst(accountId + AccountCategory.META_ID_CAT_NAME_SPLITTER, "").trim();
            return text1.compareToIgnoreCase(text2);
        } catch (Exception ex) {
            // A non-Category object or a null name makes the two compare as equal.
            return 0;
        }
    }
}
