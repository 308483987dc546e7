/* Stand-in for the CMS host's database library (com.velrerio.db): a failed database command. */
package com.velrerio.db;

public class DatabaseException extends RuntimeException {

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
