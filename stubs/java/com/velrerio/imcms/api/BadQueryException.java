/* Stand-in for the CMS host API: a search query that could not be parsed. */
package com.velrerio.imcms.api;

public class BadQueryException extends RuntimeException {

    public BadQueryException(Throwable cause) {
        super(cause);
    }
}
