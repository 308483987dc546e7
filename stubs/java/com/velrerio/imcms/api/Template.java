/* Stand-in for the CMS host API: a template, the JSP that renders documents, found by name. */
package com.velrerio.imcms.api;

public class Template {

    private final String name;

    Template(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
