/* Stand-in for the CMS host API: the services of the CMS as one request sees them. The signed-in
 * user's id lies in the session (LoginServlet puts it there); without one the default user acts. */
package com.velrerio.imcms.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ContentManagementSystem {

    public static final String SESSION_USER_ID = "velrerio.server.userId";

    private final HttpServletRequest request;

    private ContentManagementSystem(HttpServletRequest request) {
        this.request = request;
    }

    public static ContentManagementSystem fromRequest(HttpServletRequest request) {
        return new ContentManagementSystem(request);
    }

    public User getCurrentUser() {
        HttpSession session = request.getSession(false);
        Integer userId = null == session ? null : (Integer) session.getAttribute(SESSION_USER_ID);
        User user = null == userId ? null : getUserService().getUser(userId);
        return null != user && user.isActive() ? user : getUserService().getUser(User.DEFAULT_USER_ID);
    }

    public DocumentService getDocumentService() {
        return new DocumentService(this);
    }

    public UserService getUserService() {
        return new UserService();
    }

    public DatabaseService getDatabaseService() {
        return new DatabaseService();
    }

    public TemplateService getTemplateService() {
        return new TemplateService();
    }

    public MailService getMailService() {
        return new MailService();
    }
}
