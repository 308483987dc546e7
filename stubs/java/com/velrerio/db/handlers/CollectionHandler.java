/* Stand-in for the CMS host's database library (com.velrerio.db.handlers): every row as an object,
 * added to the given collection. */
package com.velrerio.db.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class CollectionHandler implements ResultSetHandler {

    private final Collection collection;
    private final RowTransformer rowTransformer;

    public CollectionHandler(Collection collection, RowTransformer rowTransformer) {
        this.collection = collection;
        this.rowTransformer = rowTransformer;
    }

    public Object handle(ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            collection.add(rowTransformer.createObjectFromResultSetRow(resultSet));
        }
        return collection;
    }
}
