/* Stand-in for the CMS host API: a document or user that could not be saved. */
package com.velrerio.imcms.api;

public class SaveException extends RuntimeException {

    public SaveException(Throwable cause) {
        super(cause);
    }
}
