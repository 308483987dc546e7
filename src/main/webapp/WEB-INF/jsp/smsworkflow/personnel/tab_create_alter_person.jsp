<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.account.AccountCategory, com.velrerio.imcms.addon.smssystem.person.Person, com.velrerio.imcms.api.TextDocument" %><%@ include file="../form.jspf" %><%@ include file="person_form.jspf" %><%!
	static String errorText(Person.Error error) {
		switch (error) {
			case MOBILE_MANDATORY: return "Mobilnummer saknas.";
			case MOBILE_WRONG_FORMAT: return "Mobilnumret ska vara 0 och 9 eller 10 siffror.";
			case MOBILE_EXISTS: return "Mobilnumret finns redan.";
			case FIRSTNAME_MANDATORY: return "F&ouml;rnamn saknas.";
			case LASTNAME_MANDATORY: return "Efternamn saknas.";
			case ACCOUNT_MANDATORY: return "V&auml;lj minst ett konto.";
			case PASSWORD_NOT_THE_SAME: return "L&ouml;senorden &auml;r inte lika.";
			case QUESTION_MANDATORY: return "Svara p&aring; de obligatoriska fr&aring;gorna.";
			case COULD_NOT_BE_CREATED: return "Personen kunde inte skapas.";
			case COULD_NOT_BE_SAVED: return "Personen kunde inte sparas.";
			default: return "Uppgift saknas: " + error;
		}
	}
%><%
	// The person form: create, show and edit (admin), apply and my profile (the person).
	PageView.View view = PageView.fromRequest(request);
	boolean isProfile = isProfileView(view);
	TextDocument personDoc = (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	boolean isNew = null == personDoc;
	Person person = isNew ? new Person() : Person.fromDocument(personDoc, request);
	String contextPath = request.getContextPath();
	String action = isNew ? (isProfile ? PageView.View.MY_PAGE_CREATE_SUBMIT : PageView.View.PERSON_CREATE_SUBMIT).getLinkHref(contextPath)
			: (isProfile ? PageView.View.MY_PAGE_EDIT_SUBMIT : PageView.View.PERSON_EDIT_SUBMIT).getLinkHrefTranslated(person.getId(), contextPath);
	List<Account> personAccounts = isNew ? new java.util.ArrayList<Account>() : person.getPersonAccounts();
	List<String> sentAccountIds = paramValues(request, "accountId");
	List<String> sentCategoryIds = paramValues(request, "accountCategoryId");
	String password = isNew ? "" : Person.DUMMY_PASSWORD;
%>
<h2><%= isNew ? (isProfile ? "Ans&ouml;k" : "Skapa person") : StringEscapeUtils.escapeHtml(person.getFirstnameLastname()) %></h2>
<% if ( "true".equals(request.getParameter("sent")) ) { %><p>Tack! Din ans&ouml;kan &auml;r skickad.</p><% } %>
<ul><% for ( Person.Error error : Person.getErrors(view, request) ) { %>
	<li class="error"><%= errorText(error) %></li><% } %>
</ul>
<form method="post" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="form" value="person">
<table>
	<% if ( !isNew && !isProfile ) { %><tr><th>Status</th><td><%= person.getStatus().getLabel() %></td></tr><% } %>
	<%= textRow(request, "F&ouml;rnamn", "firstname", person.getFirstname()) %>
	<%= textRow(request, "Efternamn", "lastname", person.getLastname()) %>
	<%= textRow(request, "F&ouml;delsedatum", "birthdate", person.getBirthdate()) %>
	<tr><th>K&ouml;n</th><td><select name="gender"><option value=""></option><% for ( Person.Gender gender : Person.Gender.values() ) { %>
		<option value="<%= gender %>"<%= selected(gender.toString().equals(isSent(request) ? request.getParameter("gender") : person.getGender())) %>><%= Person.Gender.F.equals(gender) ? "Kvinna" : "Man" %></option><% } %>
	</select></td></tr>
	<%= textRow(request, "Adress", "address1", person.getAddress1()) %>
	<%= textRow(request, "Postnummer", "zip", person.getZip()) %>
	<%= textRow(request, "Ort", "city", person.getCity()) %>
	<%= textRow(request, "Telefon", "tel1", person.getTel1()) %>
	<%= textRow(request, "Mobil", "mobile", person.getMobile()) %>
	<%= textRow(request, "E-post", "email", person.getEmail()) %>
	<%= textRow(request, "Yrke", "profession", person.getProfession()) %>
	<%= textareaRow(request, "&Ouml;vrigt", "other", person.getOther()) %>
	<%= checkboxRow(request, "Synlig profil", "visibleProfile", person.hasVisibleProfile()) %>
	<tr><th>L&ouml;senord</th><td><input type="password" name="password" value="<%= value(request, "password", password) %>"></td></tr>
	<tr><th>L&ouml;senord igen</th><td><input type="password" name="password2" value="<%= value(request, "password2", password) %>"></td></tr>
</table>
<h3>Konton</h3>
<table><%
	for ( Account account : offeredAccounts(request, isProfile) ) {
		Account personAccount = AccountUtils.getPersonAccountFromList(account, personAccounts);
		boolean hasAccount = isSent(request) ? sentAccountIds.contains(account.getId() + "") : null != personAccount; %>
	<tr><th><label><input type="checkbox" name="accountId" value="<%= account.getId() %>"<%= hasAccount ? " checked" : "" %>> <%= StringEscapeUtils.escapeHtml(account.getName()) %></label></th><td><%
		if ( !isProfile ) {
			Person.AccountStatus storedStatus = null != personAccount ? personAccount.getPersonAccountStatus() : Person.AccountStatus.NEW; %>
		<select name="accountStatus_<%= account.getId() %>"><% for ( Person.AccountStatus status : Person.AccountStatus.values() ) { %>
			<option value="<%= status %>"<%= selected(isSent(request) ? status.toString().equals(request.getParameter("accountStatus_" + account.getId())) : status.equals(storedStatus)) %>><%= status.getLabel() %></option><% } %>
		</select><br><%
		}
		if ( !account.getAccountCategories(false).isEmpty() ) { %>
		<%= StringEscapeUtils.escapeHtml(account.getCategoryHeadline()) %><br><%
			for ( AccountCategory category : account.getAccountCategories(false) ) {
				boolean hasCategory = isSent(request) ? sentCategoryIds.contains(category.getId() + "") : !isNew && person.getPersonAccountCategories(true).contains(category); %>
		<label><input type="checkbox" name="accountCategoryId" value="<%= category.getId() %>"<%= hasCategory ? " checked" : "" %>> <%= StringEscapeUtils.escapeHtml(category.getName()) %></label><br><%
			}
		}
		for ( ClientSpecificText text : account.getClientSpecificTexts(false) ) {
			String name = "text" + text.getTextFieldNumber();
			String stored = isNew ? "" : personDoc.getTextField(text.getTextFieldNumber()).getText(); %>
		<%= StringEscapeUtils.escapeHtml(text.getLabel()) %><%= isMandatory(account, text) ? " *" : "" %><br><%
			if ( text.isMultiLine() ) { %>
		<textarea name="<%= name %>" rows="3" cols="40"><%= value(request, name, stored) %></textarea><br><% } else { %>
		<input name="<%= name %>" value="<%= value(request, name, stored) %>"><br><% }
		} %>
	</td></tr><%
	} %>
</table>
<p><button type="submit"><%= isNew && isProfile ? "Skicka ans&ouml;kan" : "Spara" %></button></p>
</form>
<% if ( !isNew ) { %>
<form method="post" action="<%= (isProfile ? PageView.View.MY_PAGE_DELETE : PageView.View.PERSON_DELETE).getLinkHrefTranslated(person.getId(), contextPath) %>">
	<button type="submit">Ta bort</button>
</form>
<% } %>
