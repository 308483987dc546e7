/*
 * Keeps text documents whose person is both approved and has a visible profile. A Person is built
 * from each document with the request stored at construction.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.TextDocument;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Predicate;

public class PersonVisiblePredicate implements Predicate {

	HttpServletRequest request;

	public PersonVisiblePredicate(HttpServletRequest request) {
		super();
		this.request = request;
	}

	public boolean evaluate(Object o) {
		TextDocument textDoc = (TextDocument) o;

		Person person = Person.fromDocument(textDoc, request);

		// With &&, hasVisibleProfile is not called for persons who are not approved.
		return person.isApproved() && person.hasVisibleProfile();
	}
}
