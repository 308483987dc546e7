<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, org.apache.commons.lang.StringEscapeUtils" %><%@ include file="sms_log.jspf" %>
<h2>Logg</h2>
<p><a href="<%= PageView.View.SYSTEM_EXPORT_LOG.getLinkHref(request.getContextPath()) %>">Exportera loggen (CSV)</a></p>
<table>
	<tr><% for ( String column : LOG_COLUMNS ) { %><th><%= StringEscapeUtils.escapeHtml(column) %></th><% } %></tr><%
	for ( String[] row : logRows(request) ) { %>
	<tr><% for ( String value : row ) { %><td><%= StringEscapeUtils.escapeHtml(value) %></td><% } %></tr><%
	} %>
</table>
