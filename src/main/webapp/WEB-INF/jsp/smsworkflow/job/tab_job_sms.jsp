<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.db.DBUtil, com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.filters.PersonAssignmentStatusForJobFilterPredicate, com.velrerio.imcms.addon.smssystem.job.Job, com.velrerio.imcms.addon.smssystem.job.JobMapper, com.velrerio.imcms.addon.smssystem.job.PersonAssignment, com.velrerio.imcms.addon.smssystem.person.Person, com.velrerio.imcms.addon.smssystem.person.PersonAssignmentDateComparator, com.velrerio.imcms.addon.smssystem.person.PersonAssignmentNrComparator, com.velrerio.imcms.addon.smssystem.person.PersonAssignmentStatusComparator, com.velrerio.imcms.addon.smssystem.person.PersonUtils, com.velrerio.imcms.api.ContentManagementSystem, com.velrerio.imcms.api.TextDocument, java.text.SimpleDateFormat, java.util.ArrayList, java.util.Collections, java.util.Comparator, java.util.LinkedHashMap, java.util.List, java.util.Map, org.apache.commons.collections.CollectionUtils, org.apache.commons.lang.StringEscapeUtils, org.apache.commons.lang.StringUtils" %><%
	// The job's SMS pages: the inquiry to the account's approved persons not yet on the job
	// (JOB_SMS_MESSAGE1), and the messages to the persons on it (JOB_SMS_MESSAGE2).
	boolean isInquiry = PageView.View.JOB_SMS_MESSAGE1.equals(PageView.fromRequest(request));
	Job job = Job.fromDocument((TextDocument) request.getAttribute(AdminServlet.PARAM_DOC), request);
	DBUtil dbUtil = new DBUtil(ContentManagementSystem.fromRequest(request).getDatabaseService());
	String contextPath = request.getContextPath();
	// The names of the statuses an assignment can have: the two a new one starts with, and the job's own
	Map<String, String> statusNames = new LinkedHashMap<String, String>();
	statusNames.put("1", "F&ouml;rfr&aring;gan skickad");
	statusNames.put("2", "Anm&auml;ld via SMS");
	String[][] statuses = dbUtil.sqlQueryMulti("SELECT id, name, `group` FROM _smsworkflow_status WHERE meta_id = ? ORDER BY `group` DESC, sort_key DESC, id", new Object[]{job.getId()});
	for ( String[] status : statuses ) {
		statusNames.put(status[0], StringEscapeUtils.escapeHtml(status[1]));
	}
%>
<h2><%= StringEscapeUtils.escapeHtml(job.getName()) %> (<%= StringEscapeUtils.escapeHtml(job.getCode()) %>)</h2>
<p><%= StringEscapeUtils.escapeHtml(job.getDateTimeText(true)) %>, <%= StringEscapeUtils.escapeHtml(job.getAccount().getName()) %>, <%= job.getStatus().getLabel() %></p>
<p><a href="<%= PageView.View.JOB_EDIT.getLinkHrefTranslated(job.getId(), contextPath) %>">&Auml;ndra jobbet</a>
	<a href="<%= PageView.View.JOB_SMS_MESSAGE1.getLinkHrefTranslated(job.getId(), contextPath) %>">F&ouml;rfr&aring;gan</a>
	<a href="<%= PageView.View.JOB_SMS_MESSAGE2.getLinkHrefTranslated(job.getId(), contextPath) %>">Meddelanden</a></p>
<form method="post" action="<%= contextPath %>/servlet/JobServlet" accept-charset="UTF-8">
<input type="hidden" name="<%= Job.Parameter.JOB_ID %>" value="<%= job.getId() %>">
<% if ( isInquiry ) {
	List<Person> persons = PersonUtils.getAllPersonnelForAccount(job.getAccount(), true, request);
	persons.removeAll(job.getAssignedPersons(request)); %>
<input type="hidden" name="action" value="assign">
<h3>F&ouml;rfr&aring;gan</h3>
<pre><%= StringEscapeUtils.escapeHtml(new JobMapper(request).getInquiryMessage(job)) %></pre>
<h3>Godk&auml;nd personal som inte fr&aring;gats</h3>
<p><% for ( Person person : persons ) { %>
	<label><input type="checkbox" name="<%= Job.Parameter.PERSON_ID %>" value="<%= person.getId() %>"> <%= StringEscapeUtils.escapeHtml(person.getLastnameFirstname()) %> (<%= person.getMobile() %>)</label><br><% } %>
</p>
<p><button type="submit">Skicka f&ouml;rfr&aring;gan</button></p>
<% } else {
	List<PersonAssignment> assignments = new ArrayList<PersonAssignment>(job.getPersonAssignments(request));
	String statusFilter = StringUtils.defaultString(request.getParameter("statusFilter"));
	if ( !"".equals(statusFilter) ) {
		CollectionUtils.filter(assignments, new PersonAssignmentStatusForJobFilterPredicate(statusFilter, request));
	}
	String sort = StringUtils.defaultString(request.getParameter("sort"));
	Comparator comparator = "status".equals(sort) ? new PersonAssignmentStatusComparator() : "nr".equals(sort) ? new PersonAssignmentNrComparator() : new PersonAssignmentDateComparator();
	Collections.sort(assignments, comparator); %>
<input type="hidden" name="action" value="send">
<h3>Personal p&aring; jobbet</h3>
<p>Visa <% for ( Map.Entry<String, String> status : statusNames.entrySet() ) { %>
	<a href="?statusFilter=<%= status.getKey() %>&amp;sort=<%= StringEscapeUtils.escapeHtml(sort) %>"><%= status.getValue() %></a> |<% } %>
	<a href="?sort=<%= StringEscapeUtils.escapeHtml(sort) %>">alla</a></p>
<table>
	<tr><th></th><th>Namn</th><th><a href="?sort=nr&amp;statusFilter=<%= StringEscapeUtils.escapeHtml(statusFilter) %>">Mobil</a></th><th><a href="?sort=status&amp;statusFilter=<%= StringEscapeUtils.escapeHtml(statusFilter) %>">Status</a></th><th><a href="?sort=date&amp;statusFilter=<%= StringEscapeUtils.escapeHtml(statusFilter) %>">&Auml;ndrad</a></th></tr><%
	for ( PersonAssignment assignment : assignments ) {
		if ( null != assignment.getPerson() ) { %>
	<tr><td><input type="checkbox" name="<%= Job.Parameter.PERSON_ASSIGNMENT_ID %>" value="<%= assignment.getId() %>"></td>
		<td><%= StringEscapeUtils.escapeHtml(assignment.getPerson().getLastnameFirstname()) %></td>
		<td><%= assignment.getPerson().getMobile() %></td>
		<td><%= StringUtils.defaultString(statusNames.get(assignment.getStatusId()), assignment.getStatusId()) %></td>
		<td><%= new SimpleDateFormat("yyyy-MM-dd HH:mm").format(assignment.getLastUpdate()) %></td></tr><%
		}
	} %>
</table>
<h3>Mottagna fritextmeddelanden</h3>
<table><%
	for ( String[] freetext : dbUtil.sqlQueryMulti("SELECT id, receiveddate, originator, message FROM _smsworkflow_freetext_messages WHERE job_id = ? ORDER BY receiveddate DESC, id DESC", new Object[]{job.getId()}) ) { %>
	<tr><td><input type="checkbox" name="freetextmessage" value="<%= freetext[0] %>"></td><td><%= freetext[1] %></td><td><%= StringEscapeUtils.escapeHtml(freetext[2]) %></td><td><%= StringEscapeUtils.escapeHtml(freetext[3]) %></td></tr><%
	} %>
</table>
<h3>Skicka till de markerade</h3>
<p><select name="<%= Job.Parameter.MESSAGE_TYPE %>"><% for ( String[] status : statuses ) { if ( "1".equals(status[2]) ) { %>
	<option value="<%= status[0] %>"><%= StringEscapeUtils.escapeHtml(status[1]) %></option><% } } %>
	<option value="free">Fritext</option>
</select></p>
<p>Fritext<br><textarea name="<%= Job.Parameter.MESSAGE_TEXT %>" rows="4" cols="50"></textarea></p>
<p><button type="submit">Skicka</button></p>
<% } %>
</form>
