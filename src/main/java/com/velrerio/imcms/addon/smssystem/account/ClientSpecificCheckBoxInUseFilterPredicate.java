package com.velrerio.imcms.addon.smssystem.account;

import org.apache.commons.collections.Predicate;

/**
 * Remove the ones which are not in use.
 *
 */
public class ClientSpecificCheckBoxInUseFilterPredicate implements Predicate {
    @Override
    public boolean evaluate(Object object) {
        ClientSpecificCheckBox clientSpecificCheckBox = (ClientSpecificCheckBox) object;
        // Keeps only checkboxes marked in use; any other object type fails the cast.
        return clientSpecificCheckBox.isInUse();
    }
}
