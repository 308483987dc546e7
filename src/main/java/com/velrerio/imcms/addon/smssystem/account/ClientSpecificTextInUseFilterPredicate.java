package com.velrerio.imcms.addon.smssystem.account;

import org.apache.commons.collections.Predicate;

/**
 * Remove the ones which are not in use.
 *
 */
public class ClientSpecificTextInUseFilterPredicate implements Predicate {
    @Override
    public boolean evaluate(Object object) {
        ClientSpecificText clientSpecificText = (ClientSpecificText) object;
        // Keeps only texts marked in use; any other object type fails the cast.
        return clientSpecificText.isInUse();
    }
}
