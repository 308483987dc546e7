/* Stand-in for the CMS host's database library (com.velrerio.db): runs each command on its own
 * connection from a DataSource. */
package com.velrerio.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceDatabase implements Database {

    private final DataSource dataSource;

    public DataSourceDatabase(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Object execute(DatabaseCommand databaseCommand) throws DatabaseException {
        try (Connection connection = dataSource.getConnection()) {
            return databaseCommand.executeOn(connection);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    public Object executeCommand(DatabaseCommand databaseCommand) throws DatabaseException {
        return execute(databaseCommand);
    }
}
