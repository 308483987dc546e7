<%@ page contentType="text/csv; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="org.apache.commons.lang.StringEscapeUtils" %><%@ include file="search.jspf" %><%@ include file="../csv.jspf" %><%
	// The personnel register's search as CSV, one person a line.
	response.setHeader("Content-Disposition", "attachment; filename=\"personal.csv\"");
	out.print("Efternamn;Förnamn;Mobil;Telefon;E-post;Adress;Postnummer;Ort;Yrke;Status\r\n");
	for ( Person person : searchPersons(request, adminAccounts(request)) ) {
		out.print(csv(person.getLastname()) + ";" + csv(person.getFirstname()) + ";" + csv(person.getMobile()) + ";" + csv(person.getTel1()) + ";"
				+ csv(person.getEmail()) + ";" + csv(person.getAddress1()) + ";" + csv(person.getZip()) + ";" + csv(person.getCity()) + ";"
				+ csv(person.getProfession()) + ";" + csv(StringEscapeUtils.unescapeHtml(person.getStatus().getLabel())) + "\r\n");
	}
%>
