/* Stand-in for the CMS host API: templates are the JSPs WEB-INF/templates/text/<name>.jsp. */
package com.velrerio.imcms.api;

import velrerio.server.Imcms;

import java.io.File;

public class TemplateService {

    public static final String TEMPLATE_DIRECTORY = "/WEB-INF/templates/text/";

    public Template getTemplate(String name) {
        return new File(Imcms.getPath(), TEMPLATE_DIRECTORY + name + ".jsp").isFile() ? new Template(name) : null;
    }
}
