/* Stand-in for the SMS gateway's HTTP send endpoint (an outside service): GET with destination,
 * message, username, password and the optional originator and originatortype. It answers in the XML
 * that ImSmsSender reads: responsecode 0 and a new messageid when the message is accepted; another
 * code and a responsemessage for unknown credentials or a destination that is not an international
 * number. No SMS leaves the machine: each accepted message is appended to WEB-INF/logs/sms_gateway.txt
 * as one line: messageid, destination, originator and message, split by tabs, with its line breaks
 * written as \n. */
package smsgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@WebServlet(urlPatterns = "/gateway/send", initParams = {
        @WebInitParam(name = "username", value = "demo"),
        @WebInitParam(name = "password", value = "demo123")})
public class GatewaySendServlet extends HttpServlet {

    public static final String SENT_FILE = "/WEB-INF/logs/sms_gateway.txt";

    private static final AtomicLong MESSAGE_IDS = new AtomicLong(System.currentTimeMillis());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String destination = StringUtils.defaultString(request.getParameter("destination"));
        String message = StringUtils.defaultString(request.getParameter("message"));
        String originator = StringUtils.defaultString(request.getParameter("originator"));
        if (!getInitParameter("username").equals(request.getParameter("username"))
                || !getInitParameter("password").equals(request.getParameter("password"))) {
            answer(response, 1, "Unknown username or password", "-");
        } else if (!destination.matches("[1-9]\\d{7,14}")) {
            answer(response, 2, "Invalid destination: " + destination, "-");
        } else {
            long messageId = MESSAGE_IDS.incrementAndGet();
            String line = messageId + "\t" + destination + "\t" + originator + "\t"
                    + message.replace("\\", "\\\\").replaceAll("\r\n|\r|\n", "\\\\n") + "\n";
            synchronized (MESSAGE_IDS) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(
                        new File(getServletContext().getRealPath(SENT_FILE)), true), StandardCharsets.UTF_8)) {
                    writer.write(line);
                }
            }
            answer(response, 0, "OK", messageId + "");
        }
    }

    private static void answer(HttpServletResponse response, int code, String message, String messageId) throws IOException {
        response.setContentType("text/xml; charset=UTF-8");
        response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><responsecode>" + code
                + "</responsecode><responsemessage>" + StringEscapeUtils.escapeXml(message)
                + "</responsemessage><messageid>" + messageId + "</messageid></response>\n");
    }
}
