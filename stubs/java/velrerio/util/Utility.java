/* Stand-in for the CMS host's velrerio.util.Utility: request helpers and the way to sign-in. */
package velrerio.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Utility {

    public static final String LOGIN_PATH = "/login";
    public static final String PARAM_NEXT = "next";

    /** Shows the sign-in form in place of the page asked for, which it opens after signing in. */
    public static void forwardToLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String next = request.getRequestURI() + (null != request.getQueryString() ? "?" + request.getQueryString() : "");
        request.setAttribute(PARAM_NEXT, next);
        request.getRequestDispatcher(LOGIN_PATH).forward(request, response);
    }

    /** The parameter's values, none when it is missing. */
    public static String[] getParameterValues(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        return null != values ? values : new String[0];
    }

    public static int[] convertStringArrayToIntArray(String[] strings) {
        int[] ints = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            ints[i] = Integer.parseInt(strings[i]);
        }
        return ints;
    }
}
