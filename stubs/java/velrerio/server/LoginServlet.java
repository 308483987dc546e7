/* Stand-in for the CMS host's sign-in: a plain form, checked against the users table. The signed-in
 * user's id goes into the session; then the page first asked for is opened. */
package velrerio.server;

import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;

import velrerio.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@WebServlet("/login")
public class LoginServlet extends HttpServlet {

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String next = (String) request.getAttribute(Utility.PARAM_NEXT);
        if (null == next) {
            next = StringUtils.defaultIfEmpty(request.getParameter(Utility.PARAM_NEXT), "/servlet/GetDoc");
        }
        boolean isSignIn = "POST".equals(request.getMethod()) && null == request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI)
                && null != request.getParameter("login_name");
        if (isSignIn) {
            String userId = new DBUtil(new DatabaseService()).sqlQueryStr(
                    "SELECT user_id FROM users WHERE login_name = ? AND login_password = ? AND active = 1",
                    new Object[]{request.getParameter("login_name"), StringUtils.defaultString(request.getParameter("password"))});
            if (null != userId) {
                request.getSession().setAttribute(ContentManagementSystem.SESSION_USER_ID, Integer.valueOf(userId));
                request.changeSessionId();
                response.sendRedirect(next.startsWith("/") ? next : "/servlet/GetDoc");
                return;
            }
        }
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Logga in</title></head><body>");
        out.println("<h1>Logga in</h1>" + (isSignIn ? "<p>Fel anv&auml;ndarnamn eller l&ouml;senord.</p>" : ""));
        out.println("<form method=\"post\" action=\"" + request.getContextPath() + Utility.LOGIN_PATH + "\">");
        out.println("<input type=\"hidden\" name=\"" + Utility.PARAM_NEXT + "\" value=\"" + StringEscapeUtils.escapeHtml(next) + "\">");
        out.println("<p>Anv&auml;ndarnamn <input name=\"login_name\"></p>");
        out.println("<p>L&ouml;senord <input type=\"password\" name=\"password\"></p>");
        out.println("<p><button type=\"submit\">Logga in</button></p></form></body></html>");
    }
}
