/* Stand-in for the CMS host's database library (com.velrerio.db): a database that runs commands. */
package com.velrerio.db;

public interface Database {

    Object execute(DatabaseCommand databaseCommand) throws DatabaseException;

    Object executeCommand(DatabaseCommand databaseCommand) throws DatabaseException;
}
