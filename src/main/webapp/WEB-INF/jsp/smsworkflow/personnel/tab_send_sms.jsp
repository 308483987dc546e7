<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.addon.smssystem.account.AccountVisibleFilterPredicate, com.velrerio.imcms.addon.smssystem.job.Job, com.velrerio.imcms.addon.smssystem.person.Person, com.velrerio.imcms.addon.smssystem.person.PersonUtils, com.velrerio.imcms.api.ContentManagementSystem, java.util.List, org.apache.commons.collections.CollectionUtils, org.apache.commons.lang.StringEscapeUtils" %><%@ include file="../form.jspf" %><%
	// Send an SMS to approved persons of an account and to more numbers. The chosen account stays
	// in the session; SmsServlet takes the client from the session too.
	List<Account> accounts = AccountUtils.getAccountsForAdministrators(ContentManagementSystem.fromRequest(request).getCurrentUser(), request);
	CollectionUtils.filter(accounts, new AccountVisibleFilterPredicate(true));
	Account account = sessionAccount(request, accounts, "accountId");
	if ( null != account && null != account.getClientCategory() ) {
		request.getSession().setAttribute("client", account.getClientCategory().getName());
	}
%>
<h2>Skicka SMS</h2>
<form method="get" action="<%= PageView.View.PERSONNEL_SEND_SMS.getLinkHref(request.getContextPath()) %>">
	Konto <select name="accountId"><% for ( Account adminAccount : accounts ) { %>
		<option value="<%= adminAccount.getId() %>"<%= adminAccount.equals(account) ? " selected" : "" %>><%= StringEscapeUtils.escapeHtml(adminAccount.getName()) %></option><% } %>
	</select>
	<button type="submit">V&auml;lj</button>
</form>
<% if ( null != account ) { %>
<form method="post" action="<%= request.getContextPath() %>/servlet/SmsServlet" accept-charset="UTF-8">
<input type="hidden" name="jobId" value="0">
<h3>Godk&auml;nd personal</h3>
<p><% for ( Person person : PersonUtils.getAllPersonnelForAccount(account, true, request) ) { %>
	<label><input type="checkbox" name="<%= Job.Parameter.PERSON_ID %>" value="<%= person.getId() %>"> <%= StringEscapeUtils.escapeHtml(person.getLastnameFirstname()) %> (<%= person.getMobile() %>)</label><br><% } %>
</p>
<p>Fler nummer, ett per rad<br><textarea name="tel_mobile_extra" rows="4" cols="20"></textarea></p>
<p>Meddelande<br><textarea name="message" rows="4" cols="50"></textarea></p>
<% if ( account.getAllowOriginator() ) { %><p>Avs&auml;ndare <input name="originator"></p><% } %>
<p><button type="submit">Skicka</button></p>
</form>
<% } %>
