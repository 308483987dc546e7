/* Stand-in for the CMS host API: a document search. */
package com.velrerio.imcms.api;

public interface SearchQuery {

    String getQueryString();
}
