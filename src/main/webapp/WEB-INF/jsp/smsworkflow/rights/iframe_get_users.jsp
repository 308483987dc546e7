<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.SystemUtils, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountUsersRemoveAllFromListFilterPredicate, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.addon.smssystem.filters.ImcmsUsersTextFilterPredicate, com.velrerio.imcms.api.ContentManagementSystem, com.velrerio.imcms.api.User, java.util.List, org.apache.commons.collections.CollectionUtils" %><%@ include file="../form.jspf" %><%
	// The candidates for an account's administrators (action save_rights) or messengers
	// (save_messengers): the CMS users who are not personnel, narrowed by the typed text, without
	// those already in the list. The ticked ones are added through the submit view in the parent page.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	int accountId = SystemUtils.getIntRequestParameter("account_id", 0, request);
	String action = "save_messengers".equals(param(request, "action")) ? "save_messengers" : "save_rights";
	Account account = AccountUtils.fromDocument(imcmsSystem.getDocumentService().getTextDocument(accountId), request);
	List<User> users = AccountUtils.getAllImcmsUsersNotPersonnel(request);
	CollectionUtils.filter(users, new ImcmsUsersTextFilterPredicate(param(request, "filter"), false));
	AccountUsersRemoveAllFromListFilterPredicate notInList = new AccountUsersRemoveAllFromListFilterPredicate();
	notInList.setListToRemove("save_rights".equals(action) ? AccountUtils.getAdministratorsForAccount(account, request) : AccountUtils.getMessengersForAccount(account, request));
	CollectionUtils.filter(users, notInList);
%><!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
</head>
<body>
<form method="get" action="<%= PageView.View.SYSTEM_RIGHTS_FILTER.getLinkHref(request.getContextPath()) %>">
<input type="hidden" name="account_id" value="<%= accountId %>">
<input type="hidden" name="action" value="<%= action %>">
<input name="filter" value="<%= StringEscapeUtils.escapeHtml(param(request, "filter")) %>"> <button type="submit">S&ouml;k</button>
</form>
<form method="post" action="<%= PageView.View.SYSTEM_RIGHTS_SUBMIT.getLinkHref(request.getContextPath()) %>" target="_parent">
<input type="hidden" name="account_id" value="<%= accountId %>">
<input type="hidden" name="action" value="<%= action %>"><% for ( User user : users ) { %>
<label><input type="checkbox" name="user_id_add" value="<%= user.getId() %>"> <%= StringEscapeUtils.escapeHtml(user.getLastName() + " " + user.getFirstName()) %> (<%= StringEscapeUtils.escapeHtml(user.getLoginName()) %>)</label><br><% } %>
<button type="submit" name="add" value="1">L&auml;gg till markerade</button>
</form>
</body>
</html>
