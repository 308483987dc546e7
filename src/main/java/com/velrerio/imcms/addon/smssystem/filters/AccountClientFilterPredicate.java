/*
 * Keeps accounts whose first "client" category has the same name as the client stored in the HTTP
 * session. The constructor reads the session attribute and the document service once. evaluate
 * then looks up the category type and the account's category for each account.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.account.Account;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.CategoryType;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DocumentService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.Predicate;

public class AccountClientFilterPredicate implements Predicate {

	String client = "";
	DocumentService documentService;

	public AccountClientFilterPredicate(HttpServletRequest request) {
		HttpSession session = request.getSession();
		try {
			// If the attribute is absent, client becomes null and no account matches, since
			// equals(null) is false; a non-String value is caught and leaves client as "".
			this.client = (String) session.getAttribute("client");
		} catch (Exception e) {
		}

		ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);

		documentService = imcmsSystem.getDocumentService();
	}

	public boolean evaluate(Object object) {
		Account account = (Account) object;

		CategoryType clientCategoryType = documentService.getCategoryType("client");

		String categoryName = "";

		try {
			// Only the first category of the client type is checked; an account with none throws
			// here and is rejected.
			Category category = account.getTextDoc().getCategoriesOfType(clientCategoryType)[0];

			categoryName = category.getName();
		} catch (Exception e) {
			return false;
		}

		return categoryName.equals(client);
	}

}
