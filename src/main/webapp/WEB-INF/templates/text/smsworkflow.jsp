<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.SystemProperties" %><%
	// The add-on's page frame: the tabs, then the page of the view asked for.
	PageView.View view = PageView.fromRequest(request);
%><!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title><%= SystemProperties.Prop.SYSTEM_SITE_TITLE.getString() %></title>
</head>
<body>
<ul><%
	for ( PageView.View tab : PageView.View.values() ) {
		if ( !"".equals(tab.getLabel()) && !"PATH ONLY".equals(tab.getLabel()) && tab.getLinkHref("").indexOf("#META_ID#") == -1 ) { %>
	<li><a href="<%= tab.getLinkHref(request.getContextPath()) %>"><%= tab.getLabel() %></a></li><%
		}
	} %>
</ul>
<% if ( !PageView.View.EMPTY.equals(view) ) { %>
<jsp:include page="<%= view.getJspPath() %>" />
<% } %>
</body>
</html>
