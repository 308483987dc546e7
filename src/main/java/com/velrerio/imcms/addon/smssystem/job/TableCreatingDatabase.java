/*
 * Database wrapper that passes every command unchanged to the wrapped Database. executeCommand
 * goes through execute, so both give the same result and exceptions.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.db.Database;
import com.velrerio.db.DatabaseCommand;
import com.velrerio.db.DatabaseException;

public class TableCreatingDatabase implements Database {

    private Database database;

    public TableCreatingDatabase (Database database) {
        this.database = database;
    }

    public Object execute (DatabaseCommand databaseCommand) throws DatabaseException {
        return database.execute (databaseCommand) ;
    }


    public Object executeCommand(DatabaseCommand databaseCommand) throws DatabaseException {
        return execute (databaseCommand) ;
    }

}
