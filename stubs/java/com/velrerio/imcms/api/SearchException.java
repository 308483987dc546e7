/* Stand-in for the CMS host API: a search that could not be run. */
package com.velrerio.imcms.api;

public class SearchException extends RuntimeException {

    public SearchException(Throwable cause) {
        super(cause);
    }
}
