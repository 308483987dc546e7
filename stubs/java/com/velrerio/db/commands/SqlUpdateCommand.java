/* Stand-in for the CMS host's database library (com.velrerio.db.commands): an update that returns
 * the number of rows changed. */
package com.velrerio.db.commands;

import com.velrerio.db.DatabaseCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlUpdateCommand implements DatabaseCommand {

    private final String sql;
    private final Object[] parameters;

    public SqlUpdateCommand(String sql, Object[] parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public Object executeOn(Connection connection) throws SQLException {
        try (PreparedStatement statement = SqlCommand.prepare(connection, sql, parameters, false)) {
            return statement.executeUpdate();
        }
    }
}
