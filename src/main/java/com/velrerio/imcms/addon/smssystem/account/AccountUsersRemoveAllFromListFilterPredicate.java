/*
 * Filter predicate that keeps only the users whose id is not in a list. The list must be set first
 * with setListToRemove.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.api.User;

import java.util.List;

import org.apache.commons.collections.Predicate;

/**
 * Remove all the persons in a list from another list of persons.
 *
 */
public class AccountUsersRemoveAllFromListFilterPredicate implements Predicate {
    List<User> userList;

    public void setListToRemove(List<User> userListToRemove) {
        this.userList = userListToRemove;
    }

    @Override
    public boolean evaluate(Object object) {
        User evalUser = (User) object;
        boolean isInList = false;
        // If no list has been set, every user passes.
        if (null != userList) {
            for (User user : userList) {
                // Users are compared by id, not by object equality.
                if (user.getId() == evalUser.getId()) {
                    isInList = true;
                    break;
                }
            }
            return !isInList;
        }
        return true;
    }
}
