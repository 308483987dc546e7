<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.account.AccountUtils, com.velrerio.imcms.addon.smssystem.account.AccountVisibleFilterPredicate, com.velrerio.imcms.addon.smssystem.comparators.JobDateReversedComparator, com.velrerio.imcms.addon.smssystem.filters.AccountFilterPredicate, com.velrerio.imcms.addon.smssystem.job.Job, com.velrerio.imcms.addon.smssystem.job.JobMapper, com.velrerio.imcms.api.ContentManagementSystem, java.util.Collections, java.util.List, org.apache.commons.collections.CollectionUtils, org.apache.commons.lang.StringEscapeUtils, org.apache.commons.lang.StringUtils" %><%
	// The jobs of the admin's accounts by status and date range; listing closes the past jobs.
	Job.Status status = Job.Status.NONE;
	try {
		status = Job.Status.valueOf(request.getParameter("status"));
	} catch ( Exception e ) {
		// all jobs
	}
	String date0 = StringUtils.defaultString(request.getParameter("date0")).trim();
	String date1 = StringUtils.defaultString(request.getParameter("date1")).trim();
	List<Job> jobs = new JobMapper(request).getJobs(status, date0, date1);
	CollectionUtils.filter(jobs, new AccountFilterPredicate(AccountUtils.getAccountsForAdministrators(ContentManagementSystem.fromRequest(request).getCurrentUser(), request)));
	CollectionUtils.filter(jobs, new AccountVisibleFilterPredicate(true));
	Collections.sort(jobs, new JobDateReversedComparator());
	String contextPath = request.getContextPath();
%>
<h2>Jobblista</h2>
<p><a href="<%= PageView.View.JOB_CREATE.getLinkHref(contextPath) %>">Skapa jobb</a></p>
<form method="get" action="<%= PageView.View.JOB_LIST.getLinkHref(contextPath) %>">
	Status <select name="status"><% for ( Job.Status jobStatus : Job.Status.values() ) { %>
		<option value="<%= jobStatus %>"<%= jobStatus.equals(status) ? " selected" : "" %>><%= Job.Status.NONE.equals(jobStatus) ? "Alla" : jobStatus.getSearchLabel() %></option><% } %>
	</select>
	Fr&aring;n <input name="date0" value="<%= StringEscapeUtils.escapeHtml(date0) %>" size="10">
	till <input name="date1" value="<%= StringEscapeUtils.escapeHtml(date1) %>" size="10"> (&aring;&aring;&aring;&aring;-mm-dd)
	<button type="submit">Visa</button>
</form>
<table>
	<tr><th>Namn</th><th>Kod</th><th>Datum och tid</th><th>Status</th><th>Konto</th><th></th></tr><%
	for ( Job job : jobs ) { %>
	<tr>
		<td><%= StringEscapeUtils.escapeHtml(job.getName()) %></td>
		<td><%= StringEscapeUtils.escapeHtml(job.getCode()) %></td>
		<td><%= StringEscapeUtils.escapeHtml(job.getDateTimeText(true)) %></td>
		<td><%= job.getStatus().getLabel() %></td>
		<td><%= StringEscapeUtils.escapeHtml(job.getAccount().getName()) %></td>
		<td><a href="<%= PageView.View.JOB_EDIT.getLinkHrefTranslated(job.getId(), contextPath) %>">&Auml;ndra</a>
			<a href="<%= PageView.View.JOB_SMS_MESSAGE1.getLinkHrefTranslated(job.getId(), contextPath) %>">F&ouml;rfr&aring;gan</a>
			<a href="<%= PageView.View.JOB_SMS_MESSAGE2.getLinkHrefTranslated(job.getId(), contextPath) %>">Meddelanden</a></td>
	</tr><%
	} %>
</table>
