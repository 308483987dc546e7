<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="com.velrerio.imcms.addon.smssystem.AdminServlet, com.velrerio.imcms.addon.smssystem.PageView, com.velrerio.imcms.addon.smssystem.person.Person, com.velrerio.imcms.addon.smssystem.person.PersonUtils, com.velrerio.imcms.api.TextDocument" %><%
	// Deletes the person (PERSON_DELETE, MY_PAGE_DELETE), then shows the register, or the apply page
	// to the person who took away their own page.
	Person person = Person.fromDocument((TextDocument) request.getAttribute(AdminServlet.PARAM_DOC), request);
	PersonUtils.deletePerson(person, request);
	PageView.View next = PageView.View.PERSON_DELETE.equals(PageView.fromRequest(request)) ? PageView.View.PERSONNEL_REGISTER : PageView.View.MY_PAGE_CREATE;
	response.sendRedirect(next.getLinkHref(request.getContextPath()));
%>
