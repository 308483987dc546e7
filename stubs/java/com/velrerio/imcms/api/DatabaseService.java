/* Stand-in for the CMS host API: the host's database. */
package com.velrerio.imcms.api;

import velrerio.server.Imcms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DatabaseService {

    public DataSource getDataSource() {
        return Imcms.getServices().getDataSource();
    }

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }
}
