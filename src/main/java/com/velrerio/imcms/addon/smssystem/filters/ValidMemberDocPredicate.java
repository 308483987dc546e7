/*
 * Keeps a document only when its publisher's other-phone field, read as an integer, equals the
 * document's own id.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.api.TextDocument;

import org.apache.commons.collections.Predicate;

public class ValidMemberDocPredicate implements Predicate {

	public boolean evaluate(Object object) {
		TextDocument doc = (TextDocument) object;

		int memberMeta = 0;

		try {

			if (doc.getPublisher() != null) {
				// For example, "1042" passes document 1042. A missing publisher or a non-numeric
				// value leaves memberMeta at 0.
				memberMeta = Integer.parseInt(doc.getPublisher().getOtherPhone());
			}
		} catch (Exception exc) {
		}

		return memberMeta == doc.getId();
	}

}
