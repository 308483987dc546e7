/* Stand-in for the CMS host's document rendering, /servlet/GetDoc?meta_id=N: renders document N
 * (the start document when none is named) through its template's JSP, keeping the request's
 * attributes; the document itself is the request attribute "document". */
package velrerio.server;

import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.TemplateService;
import com.velrerio.imcms.api.TextDocument;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/servlet/GetDoc")
public class GetDoc extends HttpServlet {

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String metaId = request.getParameter("meta_id");
        TextDocument document = ContentManagementSystem.fromRequest(request).getDocumentService()
                .getTextDocument(null != metaId ? metaId : HostStartup.START_DOCUMENT + "");
        if (null == document || null == document.getTemplateName()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        request.setAttribute("document", document);
        request.getRequestDispatcher(TemplateService.TEMPLATE_DIRECTORY + document.getTemplateName() + ".jsp").forward(request, response);
    }
}
