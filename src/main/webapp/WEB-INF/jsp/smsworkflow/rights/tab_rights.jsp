<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.api.ContentManagementSystem, com.velrerio.imcms.api.User, java.util.List" %><%@ include file="../form.jspf" %><%
	// The administrators and messengers of an account the signed-in admin may administer. The
	// chosen account stays in the session, since the submit view comes back here without it.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	List<Account> accounts = AccountUtils.getAccountsForAdministrators(imcmsSystem.getCurrentUser(), request);
	Account chosen = sessionAccount(request, accounts, "account_id");
	String submitHref = PageView.View.SYSTEM_RIGHTS_SUBMIT.getLinkHref(request.getContextPath());
%>
<h2>R&auml;ttigheter</h2>
<form method="get" action="<%= PageView.View.SYSTEM_RIGHTS.getLinkHref(request.getContextPath()) %>">
<p>Konto <select name="account_id"><option value=""></option><% for ( Account account : accounts ) { %>
	<option value="<%= account.getId() %>"<%= selected(account == chosen) %>><%= StringEscapeUtils.escapeHtml(account.getName()) %></option><% } %>
</select> <button type="submit">V&auml;lj</button></p>
</form><%
if ( null != chosen ) {
	// One section per list: {action, heading}
	String[][] sections = {{"save_rights", "Administrat&ouml;rer"}, {"save_messengers", "Meddelandes&auml;ndare (f&aring;r skicka SMS till kontots personal)"}};
	for ( String[] section : sections ) {
		List<User> users = "save_rights".equals(section[0]) ? AccountUtils.getAdministratorsForAccount(chosen, request) : AccountUtils.getMessengersForAccount(chosen, request); %>
<h3><%= section[1] %></h3>
<form method="post" action="<%= submitHref %>">
<input type="hidden" name="action" value="<%= section[0] %>">
<input type="hidden" name="account_id" value="<%= chosen.getId() %>"><% for ( User user : users ) { %>
<label><input type="checkbox" name="user_id_remove" value="<%= user.getId() %>"> <%= StringEscapeUtils.escapeHtml(user.getLastName() + " " + user.getFirstName()) %> (<%= StringEscapeUtils.escapeHtml(user.getLoginName()) %>)</label><br><% } %>
<button type="submit" name="remove" value="1">Ta bort markerade</button>
</form>
<p>L&auml;gg till</p>
<iframe src="<%= PageView.View.SYSTEM_RIGHTS_FILTER.getLinkHref(request.getContextPath()) %>?account_id=<%= chosen.getId() %>&amp;action=<%= section[0] %>" width="600" height="300"></iframe><%
	}
} %>
