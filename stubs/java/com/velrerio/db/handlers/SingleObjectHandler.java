/* Stand-in for the CMS host's database library (com.velrerio.db.handlers): the first row as an
 * object, or null when there is none. */
package com.velrerio.db.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SingleObjectHandler implements ResultSetHandler {

    private final RowTransformer rowTransformer;

    public SingleObjectHandler(RowTransformer rowTransformer) {
        this.rowTransformer = rowTransformer;
    }

    public Object handle(ResultSet resultSet) throws SQLException {
        return resultSet.next() ? rowTransformer.createObjectFromResultSetRow(resultSet) : null;
    }
}
