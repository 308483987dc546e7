<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.SystemProperties, org.apache.commons.lang.StringEscapeUtils" %><%
	// The add-on's settings as SystemProperties reads them from its settings file.
%>
<h2>Inst&auml;llningar</h2>
<table>
	<tr><th>Inst&auml;llning</th><th>V&auml;rde</th></tr><%
	for ( SystemProperties.Prop prop : SystemProperties.Prop.values() ) { %>
	<tr><td><%= prop.getPropertyName() %></td><td><%= StringEscapeUtils.escapeHtml(prop.getString()) %></td></tr><%
	} %>
</table>
