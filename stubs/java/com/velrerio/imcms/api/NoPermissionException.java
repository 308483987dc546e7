/* Stand-in for the CMS host API: an action the current user may not take. */
package com.velrerio.imcms.api;

public class NoPermissionException extends RuntimeException {

    public NoPermissionException(Throwable cause) {
        super(cause);
    }
}
