/* Stand-in for the add-on helper com.velrerio.imcms.addon.db.DBUtil that the CMS host ships: plain
 * queries over the host's DatabaseService, every value given as a parameter. */
package com.velrerio.imcms.addon.db;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.Database;
import com.velrerio.db.commands.SqlQueryCommand;
import com.velrerio.db.commands.SqlUpdateCommand;
import com.velrerio.db.handlers.ResultSetHandler;
import com.velrerio.imcms.api.DatabaseService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBUtil {

    private final Database database;

    public DBUtil(DatabaseService databaseService) {
        this.database = new DataSourceDatabase(databaseService.getDataSource());
    }

    /** Every row of the result, each column as a string (null for SQL NULL). */
    public String[][] sqlQueryMulti(String sql, Object[] parameters) {
        return (String[][]) database.execute(new SqlQueryCommand(sql, parameters, new ResultSetHandler() {
            public Object handle(ResultSet resultSet) throws SQLException {
                int columnCount = resultSet.getMetaData().getColumnCount();
                List<String[]> rows = new ArrayList<String[]>();
                while (resultSet.next()) {
                    String[] row = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = resultSet.getString(i + 1);
                    }
                    rows.add(row);
                }
                return rows.toArray(new String[rows.size()][]);
            }
        }));
    }

    /** The first column of every row. */
    public String[] sqlQuery(String sql, Object[] parameters) {
        String[][] rows = sqlQueryMulti(sql, parameters);
        String[] column = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            column[i] = rows[i][0];
        }
        return column;
    }

    /** The first column of the first row, or null when there is no row. */
    public String sqlQueryStr(String sql, Object[] parameters) {
        String[] column = sqlQuery(sql, parameters);
        return column.length > 0 ? column[0] : null;
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows changed. */
    public int sqlUpdateQuery(String sql, Object[] parameters) {
        return (Integer) database.execute(new SqlUpdateCommand(sql, parameters));
    }
}
