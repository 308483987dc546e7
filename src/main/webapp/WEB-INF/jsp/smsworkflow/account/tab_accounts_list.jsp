<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.addon.smssystem.account.AccountVisibleFilterPredicate, com.velrerio.imcms.api.ContentManagementSystem, java.util.List, org.apache.commons.collections.CollectionUtils, org.apache.commons.lang.StringEscapeUtils" %><%
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	List<Account> accounts = AccountUtils.getAccountsForAdministrators(imcmsSystem.getCurrentUser(), request);
	CollectionUtils.filter(accounts, new AccountVisibleFilterPredicate(true));
%>
<h2>Konton</h2>
<p><a href="<%= PageView.View.ACCOUNT_CREATE.getLinkHref(request.getContextPath()) %>">Skapa konto</a></p>
<table>
	<tr><th>Namn</th><th>Kod</th><th>Status</th><th></th></tr><%
	for ( Account account : accounts ) { %>
	<tr>
		<td><%= StringEscapeUtils.escapeHtml(account.getName()) %></td>
		<td><%= StringEscapeUtils.escapeHtml(account.getCode()) %></td>
		<td><%= account.getStatus().getLabel() %></td>
		<td><a href="<%= PageView.View.ACCOUNT_EDIT.getLinkHrefTranslated(account.getId(), request.getContextPath()) %>">&Auml;ndra</a></td>
	</tr><%
	} %>
</table>
