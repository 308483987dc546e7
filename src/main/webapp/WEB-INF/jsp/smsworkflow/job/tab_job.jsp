<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.job.Job, com.velrerio.imcms.api.TextDocument" %><%@ include file="../form.jspf" %><%@ include file="../status_rows.jspf" %><%@ include file="job_form.jspf" %><%!
	static String errorText(Job.Error error) {
		switch (error) {
			case ACCOUNT_EMPTY: return "V&auml;lj ett konto.";
			case NAME_EMPTY: return "Namn saknas.";
			case CODE_EMPTY: return "Kod saknas.";
			case CODE_WRONG_FORMAT: return "Koden f&aring;r bara ha bokst&auml;ver och siffror.";
			case CODE_CHAR_COUNT: return "Koden har fel antal tecken.";
			case CODE_EXISTS: return "Koden anv&auml;nds redan av ett annat jobb eller konto.";
			case DATE_FAILED: return "Datumet ska skrivas &aring;&aring;&aring;&aring;-mm-dd.";
			case TIME_WRONG_FORMAT: return "Tiden ska skrivas tt:mm.";
			case EMPTY_messageText1: return "F&ouml;rfr&aring;gan saknas.";
			case COULD_NOT_BE_CREATED: return "Jobbet kunde inte skapas.";
			default: return "Jobbet kunde inte sparas.";
		}
	}
%><%
	// The job form: create, or edit the job document that AdminServlet hands in. A new job starts
	// from its account's texts, settings and statuses.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	PageView.View view = PageView.fromRequest(request);
	TextDocument jobDoc = (TextDocument) request.getAttribute(AdminServlet.PARAM_DOC);
	boolean isNew = null == jobDoc;
	List<Account> accounts = jobAccounts(request);
	Job job = isNew ? new Job() : Job.fromDocument(jobDoc, request);
	Account account = isNew ? chosenAccount(request, accounts) : job.getAccount();
	if ( isNew && null == account && !accounts.isEmpty() ) {
		account = accounts.get(0);
	}
	if ( isNew && null != account ) {
		job.setStatus(Job.Status.NEW);
		job.setMessageText1(account.getMessageText1());
		job.setMessageReceiveSuccess(account.getMessageReceiveSuccess());
		job.setAppendDateTimeToMessage(account.getAppendDateTimeToMessage());
		job.setAppendNumberToMessage(account.getAppendNumberToMessage());
		job.setAppendStatusesToMessage(account.getAppendStatusesToMessage());
		job.setAllowFreeText(account.getAllowFreeText());
		job.setUsePredefined(account.getUsePredefined());
		job.setRegistrationRequired(account.getRegistrationRequired());
		job.setMessage1IsActive(account.getMessage1IsActive());
		job.setMessage2IsActive(account.getMessage2IsActive());
	}
	String[][] inStatuses = new String[0][];
	String[][] outStatuses = new String[0][];
	if ( isSent(request) ) {
		inStatuses = sentStatuses(request, "in");
		outStatuses = sentStatuses(request, "out");
	} else if ( !isNew || null != account ) {
		int statusesOf = isNew ? account.getId() : job.getId();
		inStatuses = loadStatuses(imcmsSystem.getDatabaseService(), statusesOf, GROUP_IN);
		outStatuses = loadStatuses(imcmsSystem.getDatabaseService(), statusesOf, GROUP_OUT);
		if ( isNew ) {
			// the account's rows become the new job's
			for ( String[][] rows : new String[][][]{inStatuses, outStatuses} ) {
				for ( String[] row : rows ) {
					row[0] = "";
				}
			}
		}
	}
	String contextPath = request.getContextPath();
	String action = isNew ? PageView.View.JOB_CREATE_SUBMIT.getLinkHref(contextPath) : PageView.View.JOB_EDIT_SUBMIT.getLinkHrefTranslated(job.getId(), contextPath);
	String statusParam = Job.Parameter.JOB_STATUS.toString();
%>
<h2><%= isNew ? "Skapa jobb" : "Jobb " + StringEscapeUtils.escapeHtml(job.getName()) %></h2>
<% if ( isNew ) { %>
<form method="get" action="<%= PageView.View.JOB_CREATE.getLinkHref(contextPath) %>">
	Konto <select name="accountId"><% for ( Account jobAccount : accounts ) { %>
		<option value="<%= jobAccount.getId() %>"<%= selected(jobAccount.equals(account)) %>><%= StringEscapeUtils.escapeHtml(jobAccount.getName()) %></option><% } %>
	</select>
	<button type="submit">H&auml;mta kontots inst&auml;llningar</button>
</form>
<% } else { %>
<p><a href="<%= PageView.View.JOB_SMS_MESSAGE1.getLinkHrefTranslated(job.getId(), contextPath) %>">F&ouml;rfr&aring;gan</a>
	<a href="<%= PageView.View.JOB_SMS_MESSAGE2.getLinkHrefTranslated(job.getId(), contextPath) %>">Meddelanden</a></p>
<% } %>
<ul><% for ( Job.Error error : Job.getErrors(view, request) ) { %>
	<li class="error"><%= errorText(error) %></li><% } %>
</ul>
<form method="post" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="form" value="job">
<table>
	<tr><th>Konto</th><td><select name="accountId"><option value=""></option><% for ( Account jobAccount : accounts ) { %>
		<option value="<%= jobAccount.getId() %>"<%= selected(isSent(request) ? (jobAccount.getId() + "").equals(request.getParameter("accountId")) : jobAccount.equals(account)) %>><%= StringEscapeUtils.escapeHtml(jobAccount.getName()) %></option><% } %>
	</select></td></tr>
	<%= textRow(request, "Namn", Job.Parameter.JOB_NAME.toString(), job.getName()) %>
	<%= textRow(request, "Kod", Job.Parameter.JOB_CODE.toString(), job.getCode()) %>
	<%= textareaRow(request, "Beskrivning", Job.Parameter.JOB_DESCRIPTION.toString(), job.getDescription()) %>
	<%= textRow(request, "Datum (&aring;&aring;&aring;&aring;-mm-dd)", Job.Parameter.JOB_DATE.toString(), job.getJobDateText()) %>
	<%= textRow(request, "Starttid (tt:mm)", Job.Parameter.JOB_START_TIME.toString(), job.getJobTime0()) %>
	<%= textRow(request, "Sluttid (tt:mm)", Job.Parameter.JOB_END_TIME.toString(), job.getJobTime1()) %>
	<tr><th>Status</th><td><select name="<%= statusParam %>"><% for ( Job.Status status : Job.Status.values() ) { if ( !Job.Status.NONE.equals(status) ) { %>
		<option value="<%= status %>"<%= selected(isSent(request) ? status.toString().equals(request.getParameter(statusParam)) : status.equals(job.getStatus())) %>><%= status.getLabel() %></option><% } } %>
	</select></td></tr>
	<%= textareaRow(request, "F&ouml;rfr&aring;gan", "messageText1", job.getMessageText1()) %>
	<%= textareaRow(request, "Svar vid mottaget SMS", "messageReceiveSuccess", job.getMessageReceiveSuccess()) %>
	<%= textRow(request, "Prefix i statusraderna", "prefix", job.getPrefix()) %>
	<%= checkboxRow(request, "L&auml;gg till datum och tid", "appendDateTimeToMessage", job.getAppendDateTimeToMessage()) %>
	<%= checkboxRow(request, "L&auml;gg till svarsnummer", "appendNumberToMessage", job.getAppendNumberToMessage()) %>
	<%= checkboxRow(request, "L&auml;gg till statusar", "appendStatusesToMessage", job.getAppendStatusesToMessage()) %>
	<%= checkboxRow(request, "Registrering kr&auml;vs", "registrationRequired", job.getRegistrationRequired()) %>
	<%= checkboxRow(request, "Fritext till&aring;ten", "allowFreeText", job.getAllowFreeText()) %>
	<%= checkboxRow(request, "F&ouml;rdefinierade svar", "usePredefined", job.getUsePredefined()) %>
	<%= checkboxRow(request, "Meddelande 1 aktivt", "message1IsActive", job.getMessage1IsActive()) %>
	<%= checkboxRow(request, "Meddelande 2 aktivt", "message2IsActive", job.getMessage2IsActive()) %>
	<%= checkboxRow(request, "Visa datum i manus", "showDateInScript", job.isShowDateInScript()) %>
	<%= checkboxRow(request, "Visa fritext i manus", "showFreetextInScript", job.isShowFreetextInScript()) %>
	<%= checkboxRow(request, "Visa totalt i manus", "showTotalInScript", job.isShowTotalInScript()) %>
</table>
<h3>In-statusar (svar fr&aring;n personalen)</h3>
<table>
	<tr><th>Namn</th><th>Svarskod</th><th>Markering</th><th>F&auml;rg</th><th>Visningsf&auml;rg</th></tr>
	<%= statusRows("in", inStatuses, true) %>
</table>
<h3>Ut-statusar (meddelanden till personalen)</h3>
<table>
	<tr><th>Namn</th><th>Meddelande</th><th>Markering</th><th>F&auml;rg</th></tr>
	<%= statusRows("out", outStatuses, false) %>
</table>
<p>T&ouml;m en rad f&ouml;r att ta bort statusen.</p>
<p><button type="submit">Spara</button></p>
</form>
