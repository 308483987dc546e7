package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.imcms.api.Document;

import org.apache.commons.collections.Predicate;

/**
 * Only accounts that are published<br/>
 * <br/>
 * No access if it is not published.
 *
 */
public class AccountPublishedFilterPredicate implements Predicate {
    @Override
    public boolean evaluate(Object object) {
        Account account = (Account) object;
        try {
            Document doc = account.getTextDoc();
            // Only APPROVED documents pass. If reading the document throws, the account is dropped.
            return Document.PublicationStatus.APPROVED.equals(doc.getPublicationStatus());
        } catch (Exception e) {
            return false;
        }
    }
}
