<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.Account, com.velrerio.imcms.addon.smssystem.account.AccountCategory, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.api.Category, com.velrerio.imcms.api.ContentManagementSystem, com.velrerio.imcms.api.DocumentService, com.velrerio.imcms.api.TextDocument, java.util.Arrays, java.util.List" %><%@ include file="../form.jspf" %><%@ include file="../status_rows.jspf" %><%!
	static String errorText(Account.Error error) {
		switch (error) {
			case NAME_EMPTY: return "Namn saknas.";
			case CODE_EMPTY: return "Kod saknas.";
			case CODE_CHAR_COUNT: return "Koden ska ha tv&aring; tecken.";
			case CODE_EXISTS: return "Koden anv&auml;nds redan av ett annat konto eller jobb.";
			case COULD_NOT_BE_CREATED: return "Kontot kunde inte skapas.";
			default: return "Kontot kunde inte sparas.";
		}
	}

	static String categoryOptions(HttpServletRequest request, String name, Category[] categories, Category stored) {
		String options = "";
		for (Category category : categories) {
			boolean isChosen = isSent(request) ? (category.getId() + "").equals(request.getParameter(name)) : category.equals(stored);
			options += "<option value=\"" + category.getId() + "\"" + selected(isChosen) + ">" + StringEscapeUtils.escapeHtml(category.getName()) + "</option>";
		}
		return options;
	}
%><%
	// The account form: create, or edit the account document that AdminServlet hands in.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	DocumentService documentService = imcmsSystem.getDocumentService();
	PageView.View view = PageView.fromRequest(request);
	TextDocument accountDoc = (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	boolean isNew = null == accountDoc;
	Account account = isNew ? new Account(null) : AccountUtils.fromDocument(accountDoc, request);
	String action = isNew ? PageView.View.ACCOUNT_CREATE_SUBMIT.getLinkHref(request.getContextPath())
			: PageView.View.ACCOUNT_EDIT_SUBMIT.getLinkHrefTranslated(account.getId(), request.getContextPath());
	List<AccountCategory> accountCategories = isNew ? Arrays.<AccountCategory>asList() : account.getAccountCategories(false);
	List<String> keptCategoryIds = paramValues(request, "accountCategoryId");
	String[][] inStatuses = isSent(request) ? sentStatuses(request, "in") : isNew ? new String[0][] : loadStatuses(imcmsSystem.getDatabaseService(), account.getId(), GROUP_IN);
	String[][] outStatuses = isSent(request) ? sentStatuses(request, "out") : isNew ? new String[0][] : loadStatuses(imcmsSystem.getDatabaseService(), account.getId(), GROUP_OUT);
%>
<h2><%= isNew ? "Skapa konto" : "&Auml;ndra konto" %></h2>
<ul><% for ( Account.Error error : Account.getErrors(view, request) ) { %>
	<li class="error"><%= errorText(error) %></li><% } %>
</ul>
<form method="post" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="form" value="account">
<table>
	<%= textRow(request, "Namn", "name", account.getName()) %>
	<%= textRow(request, "Kod (tv&aring; tecken)", "code", account.getCode()) %>
	<tr><th>Status</th><td><select name="status"><% for ( Account.Status status : Account.Status.values() ) { %>
		<option value="<%= status %>"<%= selected(isSent(request) ? status.toString().equals(request.getParameter("status")) : status.equals(account.getStatus())) %>><%= status.getLabel() %></option><% } %>
	</select></td></tr>
	<tr><th>Tj&auml;nst</th><td><select name="serviceCategoryId"><%= categoryOptions(request, "serviceCategoryId", documentService.getAllCategoriesOfType(documentService.getCategoryType("service")), account.getServiceCategory()) %></select></td></tr>
	<tr><th>Kund</th><td><select name="clientCategoryId"><%= categoryOptions(request, "clientCategoryId", documentService.getAllCategoriesOfType(documentService.getCategoryType("client")), account.getClientCategory()) %></select></td></tr>
	<%= textRow(request, "Ansvarigs e-post", "accountResponsibleEmail", account.getAccountResponsibleEmail()) %>
	<%= textareaRow(request, "Meddelandetext", "messageText1", account.getMessageText1()) %>
	<%= textareaRow(request, "Svar vid mottaget SMS", "messageReceiveSuccess", account.getMessageReceiveSuccess()) %>
	<%= checkboxRow(request, "L&auml;gg till datum och tid", "appendDateTimeToMessage", account.getAppendDateTimeToMessage()) %>
	<%= checkboxRow(request, "L&auml;gg till svarsnummer", "appendNumberToMessage", account.getAppendNumberToMessage()) %>
	<%= checkboxRow(request, "L&auml;gg till statusar", "appendStatusesToMessage", account.getAppendStatusesToMessage()) %>
	<%= checkboxRow(request, "Fritext till&aring;ten", "allowFreeText", account.getAllowFreeText()) %>
	<%= checkboxRow(request, "Visa jobbtypsinst&auml;llning", "showJobtypeSetting", account.getShowJobtypeSetting()) %>
	<%= checkboxRow(request, "Registrering kr&auml;vs", "registrationRequired", account.getRegistrationRequired()) %>
	<%= checkboxRow(request, "F&ouml;rdefinierade svar", "usePredefined", account.getUsePredefined()) %>
	<%= checkboxRow(request, "Till&aring;t fler mottagare", "allowDestinations", account.getAllowDestinations()) %>
	<%= checkboxRow(request, "Till&aring;t avs&auml;ndare", "allowOriginator", account.getAllowOriginator()) %>
	<%= checkboxRow(request, "Meddelande 1 aktivt", "message1IsActive", account.getMessage1IsActive()) %>
	<%= checkboxRow(request, "Meddelande 2 aktivt", "message2IsActive", account.getMessage2IsActive()) %>
	<%= textareaRow(request, "Hj&auml;lptext 1", "helpText1", account.getHelpText1()) %>
	<%= textareaRow(request, "Hj&auml;lptext 2", "helpText2", account.getHelpText2()) %>
	<%= textareaRow(request, "Hj&auml;lptext 3", "helpText3", account.getHelpText3()) %>
	<tr><th colspan="2">Ans&ouml;kningsmejl</th></tr>
	<%= textRow(request, "Fr&aring;n", "applyMailFrom", account.getApplyMailFrom()) %>
	<%= textRow(request, "&Auml;mne", "applyMailSubject", account.getApplyMailSubject()) %>
	<%= textareaRow(request, "Text f&ouml;re uppgifterna", "applyMailBody0", account.getApplyMailBody0()) %>
	<%= textareaRow(request, "Text efter uppgifterna", "applyMailBody1", account.getApplyMailBody1()) %>
	<tr><th colspan="2">Godk&auml;nnandemejl</th></tr>
	<%= textRow(request, "Fr&aring;n", "approveMailFrom", account.getApproveMailFrom()) %>
	<%= textRow(request, "&Auml;mne", "approveMailSubject", account.getApproveMailSubject()) %>
	<%= textareaRow(request, "Text", "approveMailBody", account.getApproveMailBody()) %>
	<tr><th colspan="2">Administrat&ouml;rsmejl</th></tr>
	<%= textRow(request, "Till", "adminMailAddress", account.getAdminMailAddress()) %>
	<%= textRow(request, "Fr&aring;n", "adminMailFrom", account.getAdminMailFrom()) %>
	<%= textRow(request, "&Auml;mne", "adminMailSubject", account.getAdminMailSubject()) %>
	<%= textareaRow(request, "Text", "adminMailBody", account.getAdminMailBody()) %>
	<tr><th colspan="2">Kundspecifika fr&aring;gor</th></tr><%
	String[] labels = {account.getClientSpecificLabel1(), account.getClientSpecificLabel2(), account.getClientSpecificLabel3(), account.getClientSpecificLabel4(), account.getClientSpecificLabel5()};
	String[] rowCounts = {account.getClientSpecificRowcount1(), account.getClientSpecificRowcount2(), account.getClientSpecificRowcount3(), account.getClientSpecificRowcount4(), account.getClientSpecificRowcount5()};
	String[] mandatories = {account.getClientSpecificMandatory1(), account.getClientSpecificMandatory2(), account.getClientSpecificMandatory3(), account.getClientSpecificMandatory4(), account.getClientSpecificMandatory5()};
	for ( int i = 1; i <= 5; i++ ) { %>
	<tr><th>Fr&aring;ga <%= i %></th><td>
		<input name="clientSpecificLabel<%= i %>" value="<%= value(request, "clientSpecificLabel" + i, labels[i - 1]) %>">
		rader <input name="clientSpecificRowcount<%= i %>" value="<%= value(request, "clientSpecificRowcount" + i, rowCounts[i - 1]) %>" size="2">
		obligatorisk <input type="checkbox" name="clientSpecificMandatory<%= i %>" value="true"<%= checked(request, "clientSpecificMandatory" + i, "true".equals(mandatories[i - 1])) %>>
	</td></tr><%
	} %>
	<tr><th colspan="2">Kategorier</th></tr>
	<%= textRow(request, "Rubrik f&ouml;r kategorierna", "categoryHeadline", account.getCategoryHeadline()) %>
	<tr><th>Kategorier (bocka ur f&ouml;r att ta bort)</th><td><% for ( AccountCategory accountCategory : accountCategories ) { %>
		<label><input type="checkbox" name="accountCategoryId" value="<%= accountCategory.getId() %>"<%= !isSent(request) || keptCategoryIds.contains(accountCategory.getId() + "") ? " checked" : "" %>> <%= StringEscapeUtils.escapeHtml(accountCategory.getName()) %></label><br><% } %>
		Ny kategori <input name="newAccountCategory" value="<%= value(request, "newAccountCategory", "") %>">
	</td></tr>
</table>
<h3>In-statusar (svar fr&aring;n personalen)</h3>
<table>
	<tr><th>Namn</th><th>Svarskod</th><th>Markering</th><th>F&auml;rg</th></tr>
	<%= statusRows("in", inStatuses, false) %>
</table>
<h3>Ut-statusar (meddelanden till personalen)</h3>
<table>
	<tr><th>Namn</th><th>Meddelande</th><th>Markering</th><th>F&auml;rg</th></tr>
	<%= statusRows("out", outStatuses, false) %>
</table>
<p>T&ouml;m en rad f&ouml;r att ta bort statusen.</p>
<p><button type="submit">Spara</button></p>
</form>
