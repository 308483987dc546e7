<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.AccountCategory, com.velrerio.imcms.addon.smssystem.account.AccountVisibleFilterPredicate, org.apache.commons.collections.CollectionUtils, org.apache.commons.lang.StringEscapeUtils" %><%@ include file="search.jspf" %><%
	// The personnel register: the search form and the persons it finds.
	List<Account> accounts = adminAccounts(request);
	CollectionUtils.filter(accounts, new AccountVisibleFilterPredicate(true));
	List<Person> persons = searchPersons(request, accounts);
	String contextPath = request.getContextPath();
	String[] sorts = {"LASTNAME_FIRSTNAME", "FIRSTNAME_LASTNAME", "MOBILE", "STATUS", "PROFESSION", "DATE_CREATED", "DATE_MODIFIED"};
	String[] sortLabels = {"Efternamn", "F&ouml;rnamn", "Mobil", "Status", "Yrke", "Skapad", "&Auml;ndrad"};
%>
<h2>Personalregister</h2>
<p><a href="<%= PageView.View.PERSON_CREATE.getLinkHref(contextPath) %>">Skapa person</a></p>
<form method="get" action="<%= PageView.View.PERSONNEL_REGISTER.getLinkHref(contextPath) %>">
	S&ouml;k <input name="search" value="<%= StringEscapeUtils.escapeHtml(StringUtils.defaultString(request.getParameter("search"))) %>">
	Status <select name="status"><% for ( Person.Status status : Person.Status.values() ) { %>
		<option value="<%= status %>"<%= status.equals(searchStatus(request)) ? " selected" : "" %>><%= Person.Status.NONE.equals(status) ? "Alla" : status.getSearchLabel() %></option><% } %>
	</select>
	Konto <select name="accountId"><option value="">Alla</option><% for ( Account account : accounts ) { %>
		<option value="<%= account.getId() %>"<%= (account.getId() + "").equals(request.getParameter("accountId")) ? " selected" : "" %>><%= StringEscapeUtils.escapeHtml(account.getName()) %></option><% } %>
	</select>
	Kategori <select name="accountCategoryId"><option value="">Alla</option><% for ( Account account : accounts ) { for ( AccountCategory category : account.getAccountCategories(false) ) { %>
		<option value="<%= category.getId() %>"<%= (category.getId() + "").equals(request.getParameter("accountCategoryId")) ? " selected" : "" %>><%= StringEscapeUtils.escapeHtml(account.getName() + ": " + category.getName()) %></option><% } } %>
	</select>
	K&ouml;n <select name="gender"><% String gender = StringUtils.defaultIfEmpty(request.getParameter("gender"), "both"); %>
		<option value="both">B&aring;da</option>
		<option value="F"<%= "F".equals(gender) ? " selected" : "" %>>Kvinna</option>
		<option value="M"<%= "M".equals(gender) ? " selected" : "" %>>Man</option>
	</select>
	Sortera <select name="sort"><% for ( int i = 0; i < sorts.length; i++ ) { %>
		<option value="<%= sorts[i] %>"<%= sorts[i].equals(request.getParameter("sort")) ? " selected" : "" %>><%= sortLabels[i] %></option><% } %>
	</select>
	<button type="submit">S&ouml;k</button>
</form>
<p><a href="<%= PageView.View.SYSTEM_EXPORT_LIST.getLinkHref(contextPath) + (null != request.getQueryString() ? "?" + StringEscapeUtils.escapeHtml(request.getQueryString()) : "") %>">Exportera listan (CSV)</a></p>
<table>
	<tr><th>Namn</th><th>Mobil</th><th>E-post</th><th>Status</th><th></th></tr><%
	for ( Person person : persons ) { %>
	<tr>
		<td><a href="<%= PageView.View.PERSON_SHOW.getLinkHrefTranslated(person.getId(), contextPath) %>"><%= StringEscapeUtils.escapeHtml(person.getLastnameFirstname()) %></a></td>
		<td><%= StringEscapeUtils.escapeHtml(person.getMobile()) %></td>
		<td><%= StringEscapeUtils.escapeHtml(person.getEmail()) %></td>
		<td><%= person.getStatus().getLabel() %></td>
		<td><a href="<%= PageView.View.PERSON_EDIT.getLinkHrefTranslated(person.getId(), contextPath) %>">&Auml;ndra</a></td>
	</tr><%
	} %>
</table>
