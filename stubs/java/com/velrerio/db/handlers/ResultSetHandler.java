/* Stand-in for the CMS host's database library (com.velrerio.db.handlers): turns a result set into
 * an object. */
package com.velrerio.db.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {

    Object handle(ResultSet resultSet) throws SQLException;
}
