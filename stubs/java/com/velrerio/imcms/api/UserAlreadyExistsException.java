/* Stand-in for the CMS host API: a login name that another user already has. */
package com.velrerio.imcms.api;

public class UserAlreadyExistsException extends RuntimeException {

    public UserAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
