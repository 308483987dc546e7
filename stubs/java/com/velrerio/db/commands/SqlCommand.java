/* Stand-in for the CMS host's database library (com.velrerio.db.commands): the statement
 * preparation its commands share. */
package com.velrerio.db.commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class SqlCommand {

    static PreparedStatement prepare(Connection connection, String sql, Object[] parameters, boolean returnKeys) throws SQLException {
        PreparedStatement statement = returnKeys
                ? connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)
                : connection.prepareStatement(sql);
        for (int i = 0; null != parameters && i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }
}
