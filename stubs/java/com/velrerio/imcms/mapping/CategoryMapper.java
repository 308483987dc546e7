/* Stand-in for the CMS host's category mapper: finds categories and takes them off documents and
 * out of the database. */
package com.velrerio.imcms.mapping;

import com.velrerio.db.Database;
import com.velrerio.db.commands.SqlQueryCommand;
import com.velrerio.db.commands.SqlUpdateCommand;
import com.velrerio.db.handlers.CollectionHandler;
import com.velrerio.db.handlers.RowTransformer;
import com.velrerio.db.handlers.SingleObjectHandler;

import velrerio.server.document.CategoryDomainObject;
import velrerio.server.document.DocumentDomainObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryMapper {

    private final Database database;

    public CategoryMapper(Database database) {
        this.database = database;
    }

    public CategoryDomainObject getCategoryById(int categoryId) {
        return (CategoryDomainObject) database.execute(new SqlQueryCommand(
                "SELECT category_id FROM categories WHERE category_id = ?", new Object[]{categoryId},
                new SingleObjectHandler(new FirstColumn() {
                    public Object createObjectFromResultSetRow(ResultSet resultSet) throws SQLException {
                        return new CategoryDomainObject(resultSet.getInt(1));
                    }
                })));
    }

    public String[] getAllDocumentsOfOneCategory(CategoryDomainObject category) {
        List<String> ids = (List<String>) database.execute(new SqlQueryCommand(
                "SELECT meta_id FROM document_categories WHERE category_id = ?", new Object[]{category.getId()},
                new CollectionHandler(new ArrayList<String>(), new FirstColumn())));
        return ids.toArray(new String[ids.size()]);
    }

    public void deleteOneCategoryFromDocument(DocumentDomainObject document, CategoryDomainObject category) {
        database.execute(new SqlUpdateCommand("DELETE FROM document_categories WHERE meta_id = ? AND category_id = ?",
                new Object[]{document.getId(), category.getId()}));
    }

    public void deleteCategoryFromDb(CategoryDomainObject category) {
        database.execute(new SqlUpdateCommand("DELETE FROM categories WHERE category_id = ?", new Object[]{category.getId()}));
    }

    private static class FirstColumn implements RowTransformer {

        public Object createObjectFromResultSetRow(ResultSet resultSet) throws SQLException {
            return resultSet.getString(1);
        }

        public Class getClassOfCreatedObjects() {
            return Object.class;
        }
    }
}
