/* Stand-in for the CMS host API: a search written in the Lucene query syntax. */
package com.velrerio.imcms.api;

public class LuceneParsedQuery implements SearchQuery {

    private final String queryString;

    public LuceneParsedQuery(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
