/*
 * Decides who may use the SMS workflow administration. userMayAdmin grants access to super admins,
 * holders of either admin role, and administrators of at least one account. userMayAdminDocument
 * also lets other users reach documents they published. Both methods read the current user from
 * the content management system bound to the request.
 */
package com.velrerio.imcms.addon.smssystem;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.addon.smssystem.account.AccountUtils;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.Role;
import com.velrerio.imcms.api.User;
import com.velrerio.imcms.api.UserService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RightsChecker {

	public static boolean userMayAdmin ( HttpServletRequest request ) {

		ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
		UserService userService = imcmsSystem.getUserService();
		User currentUser = imcmsSystem.getCurrentUser();
		Role clientAdminRole = userService.getRole("kund_admin");
		Role serviceAdminRole = userService.getRole("service_admin_smsworkflow");

		// The default user is refused before any role or account lookup.
		if ( currentUser.isDefaultUser() ) {
			return false;
		} else if ( !( currentUser.isSuperAdmin()
		               || currentUser.hasRole(clientAdminRole)
		               || currentUser.hasRole(serviceAdminRole))) {

			//is still allowed if the user is accountadmin for an account

			List<Account> allAccounts = AccountUtils.getAccountsForAdministrators(currentUser, request);

			// Users without one of these roles pass only if they administer at least one account,
			// whichever it is.
			return !allAccounts.isEmpty();

		} else {
			return true;
		}

	}

	public static boolean userMayAdminDocument ( Document doc, HttpServletRequest request ) {

		ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
		User currentUser = imcmsSystem.getCurrentUser();

		if ( userMayAdmin(request) ) { //administrators are always allowed, no matter which requested doc

			//always allowed
			return true;

		} else {

			// Compares the publisher's id with the current user's id. Any exception while reading
			// it, including a null doc or a null publisher, denies access.
			try {

				//not admin: only my own page is allowed
				return (doc.getPublisher().getId() == currentUser.getId());

			} catch ( Exception e ) {

				return false;

			}

		}

	}

}
