/* Stand-in for the CMS host's database library (com.velrerio.db.commands): inserts one row given
 * as {column, value} pairs and returns the generated key, if any. */
package com.velrerio.db.commands;

import com.velrerio.db.DatabaseCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class InsertIntoTableDatabaseCommand implements DatabaseCommand {

    private final String tableName;
    private final Object[][] columnNamesAndValues;

    public InsertIntoTableDatabaseCommand(String tableName, Object[][] columnNamesAndValues) {
        this.tableName = tableName;
        this.columnNamesAndValues = columnNamesAndValues;
    }

    public Object executeOn(Connection connection) throws SQLException {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[columnNamesAndValues.length];
        for (int i = 0; i < columnNamesAndValues.length; i++) {
            columns.append(i > 0 ? ", " : "").append(columnNamesAndValues[i][0]);
            marks.append(i > 0 ? ", ?" : "?");
            values[i] = columnNamesAndValues[i][1];
        }
        String sql = "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = SqlCommand.prepare(connection, sql, values, true)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getObject(1) : null;
            }
        }
    }
}
