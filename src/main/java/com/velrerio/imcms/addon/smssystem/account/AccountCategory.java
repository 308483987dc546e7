/*
 * Wraps one category whose name carries an account-id prefix, keeping the raw name, the id as an
 * option string and a display name without the prefix. Equality and hashing use the category id,
 * while ordering uses the display name case-insensitively.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.api.Category;

import java.io.Serializable;

public class AccountCategory implements Comparable, Serializable {

    public static String META_ID_CAT_NAME_SPLITTER = "_";
    public static String DEFAULT_CATEGORY_NAME = "DEFAULT";
    Account account;
    int id;
    String name;
    Category category;
    String optionValue;
    String realImcmsName;

    public AccountCategory(Account account, Category category) {
        this.account = account;
        this.category = category;
        this.id = category.getId();
        this.realImcmsName = category.getName();
        this.optionValue = category.getId() + "";
        // Splits on digits plus the splitter and takes piece 1: "42_Sales" gives "Sales", and
        // "42_Team 7_x" gives "Team". A name without such a prefix yields one piece and throws
        // ArrayIndexOutOfBoundsException.
        this.name = realImcmsName.split("\\d+" + META_ID_CAT_NAME_SPLITTER)[1].trim();
    }

    public int compareTo(Object o) {
		return this.name.compareToIgnoreCase(((AccountCategory) o).name);
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountCategory)) return false;

        AccountCategory accountCategory = (AccountCategory) o;

        return id == accountCategory.getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Account getAccount() {
        return account;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public String getRealImcmsName() {
        return realImcmsName;
    }
}
