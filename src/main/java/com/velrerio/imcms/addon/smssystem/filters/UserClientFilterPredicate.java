/*
 * Keeps users whose company equals the given client name, ignoring case; a user without a company
 * is rejected.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.api.User;

import org.apache.commons.collections.Predicate;

public class UserClientFilterPredicate implements Predicate {

	private String client = "";

	public UserClientFilterPredicate(String client) {
		this.client = client;
	}

	public boolean evaluate(Object object) {
		User user = (User) object;

		return client.equalsIgnoreCase(user.getCompany());
	}

}
