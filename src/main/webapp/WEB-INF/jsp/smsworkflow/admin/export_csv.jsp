<%@ page contentType="text/csv; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %><%@ include file="sms_log.jspf" %><%@ include file="../csv.jspf" %><%
	// The SMS log as CSV, one send a line.
	response.setHeader("Content-Disposition", "attachment; filename=\"smslogg.csv\"");
	out.print(String.join(";", LOG_COLUMNS) + "\r\n");
	for ( String[] row : logRows(request) ) {
		for ( int i = 0; i < row.length; i++ ) {
			out.print((i > 0 ? ";" : "") + csv(row[i]));
		}
		out.print("\r\n");
	}
%>
