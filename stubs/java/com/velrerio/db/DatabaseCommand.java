/* Stand-in for the CMS host's database library (com.velrerio.db): one unit of work on a connection. */
package com.velrerio.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseCommand {

    Object executeOn(Connection connection) throws SQLException;
}
