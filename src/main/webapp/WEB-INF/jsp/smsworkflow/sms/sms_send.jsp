<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.db.DBUtil, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.job.JobMapper, com.velrerio.imcms.addon.smssystem.sms.SimpleSms, com.velrerio.imcms.addon.smssystem.sms.SmsDestination, com.velrerio.imcms.addon.smssystem.sms.SmsException, com.velrerio.imcms.addon.smssystem.sms.SmsSender, com.velrerio.imcms.api.ContentManagementSystem, java.text.SimpleDateFormat, java.util.Date, java.util.List, org.apache.commons.lang.StringEscapeUtils, org.apache.commons.lang.StringUtils" %><%
	// Sends the message to each destination that SmsServlet or JobServlet hands in, logs each send
	// in _smsworkflow_sms_log and shows how it went.
	ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
	SmsSender smsSender = (SmsSender) request.getAttribute("smsSender");
	String message = (String) request.getAttribute("message");
	String originator = StringUtils.defaultString((String) request.getAttribute("originator"));
	int jobId = (Integer) request.getAttribute("jobId");
	Object accountId = 0 != jobId ? new JobMapper(request).getJob(jobId).getAccount().getId() : request.getSession().getAttribute("ACCOUNT_SELECTED");
	DBUtil dbUtil = new DBUtil(imcmsSystem.getDatabaseService());
%><!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Skicka SMS</title>
</head>
<body>
<h2>Skickade SMS</h2>
<table>
	<tr><th>Namn</th><th>Nummer</th><th>Resultat</th></tr><%
	for ( SmsDestination destination : (List<SmsDestination>) request.getAttribute("smsDestinations") ) {
		String error = null;
		String messageId = "";
		try {
			for ( String value : smsSender.sendSms(new SimpleSms(destination.getNumber(), message, originator)) ) {
				if ( value.startsWith("messageId: ") ) {
					messageId = value.substring("messageId: ".length());
				}
			}
		} catch ( SmsException e ) {
			error = e.getMessage();
		}
		dbUtil.sqlUpdateQuery("INSERT INTO _smsworkflow_sms_log (date, job_id, destination, status, ericsson_id, message, user, account_id) VALUES (?,?,?,?,?,?,?,?)",
				new Object[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), jobId, destination.getNumber(), null == error ? "OK" : "Error: " + error, messageId,
				message, imcmsSystem.getCurrentUser().getLoginName(), null != accountId ? accountId : 0}); %>
	<tr><td><%= StringEscapeUtils.escapeHtml(destination.getName()) %></td><td><%= StringEscapeUtils.escapeHtml(destination.getNumber()) %></td><td><%= null == error ? "Skickat" : "Fel: " + StringEscapeUtils.escapeHtml(error) %></td></tr><%
	} %>
</table>
<p><a href="<%= 0 != jobId ? PageView.View.JOB_SMS_MESSAGE2.getLinkHrefTranslated(jobId, request.getContextPath()) : PageView.View.PERSONNEL_SEND_SMS.getLinkHref(request.getContextPath()) %>">Tillbaka</a></p>
</body>
</html>
