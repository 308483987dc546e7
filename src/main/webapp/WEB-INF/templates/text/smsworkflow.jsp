<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.SystemProperties, com.velrerio.imcms.api.ContentManagementSystem" %><%
	// The add-on's page frame: the tabs, then the page of the view asked for. An export is its page
	// alone.
	PageView.View view = PageView.fromRequest(request);
	if ( view.getJspPath().indexOf("/export") != -1 ) { %><jsp:forward page="<%= view.getJspPath() %>" /><% }
	// The signed-in person's own page
	String ownPageId = ContentManagementSystem.fromRequest(request).getCurrentUser().getOtherPhone();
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
		} else if ( PageView.View.MY_PAGE_EDIT.equals(tab) && ownPageId.matches("^\\d{4,6}$") ) { %>
	<li><a href="<%= tab.getLinkHrefTranslated(ownPageId, request.getContextPath()) %>"><%= tab.getLabel() %></a></li><%
		}
	} %>
</ul>
<% if ( !PageView.View.EMPTY.equals(view) ) { %>
<jsp:include page="<%= view.getJspPath() %>" />
<% } %>
</body>
</html>
