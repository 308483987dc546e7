/* Stand-in for the CMS host's database library (com.velrerio.db.handlers): turns one row into an
 * object. */
package com.velrerio.db.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowTransformer {

    Object createObjectFromResultSetRow(ResultSet resultSet) throws SQLException;

    Class getClassOfCreatedObjects();
}
