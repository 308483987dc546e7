/* Stand-in for the CMS host's database library (com.velrerio.db.commands): a query whose rows go
 * to a handler. */
package com.velrerio.db.commands;

import com.velrerio.db.DatabaseCommand;
import com.velrerio.db.handlers.ResultSetHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlQueryCommand implements DatabaseCommand {

    private final String sql;
    private final Object[] parameters;
    private final ResultSetHandler handler;

    public SqlQueryCommand(String sql, Object[] parameters, ResultSetHandler handler) {
        this.sql = sql;
        this.parameters = parameters;
        this.handler = handler;
    }

    public Object executeOn(Connection connection) throws SQLException {
        try (PreparedStatement statement = SqlCommand.prepare(connection, sql, parameters, false);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        }
    }
}
