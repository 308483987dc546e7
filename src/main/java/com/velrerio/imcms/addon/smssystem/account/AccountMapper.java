/*
 * Looks up the account whose document holds a given code. It queries the CMS text table through a
 * data source taken from the request's content management system. It then loads the matching
 * document and converts it into an Account.
 */
package com.velrerio.imcms.addon.smssystem.account;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.Database;
import com.velrerio.db.commands.SqlQueryCommand;
import com.velrerio.db.handlers.RowTransformer;
import com.velrerio.db.handlers.SingleObjectHandler;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.TextDocument;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Looks up accounts in the database.
 *
 */
public class AccountMapper {

    /**
     * Kept so that the row transformer can pass it on when building the Account.
     */
    private HttpServletRequest request;
    private final ContentManagementSystem imcmsSystem;

    public AccountMapper(HttpServletRequest req) {
        this.request = req;
        imcmsSystem = ContentManagementSystem.fromRequest(req);
    }

    /**
     * Each call builds a new database wrapper around the CMS data source.
     */
    private Database getDatabase() {
        return new DataSourceDatabase(imcmsSystem.getDatabaseService().getDataSource());
    }

    /**
     * Get account with a certain code.
     */
    public Account getAccountByCode(String code) {
        // The code is matched against text field 10041 of the documents. Any exception during the
        // query, the document lookup or the conversion makes this method return null.
        try {
            return (Account) getDatabase().execute(
                    new SqlQueryCommand("SELECT doc_id FROM imcms_text_doc_texts WHERE no = 10041 AND text = ?",
                    new Object[]{code},
                    new SingleObjectHandler(new RowTransformer() {

                @Override
                public Object createObjectFromResultSetRow(ResultSet rs) throws SQLException {
                    // The row's doc_id is fetched as a text document, so the matching document
                    // must still exist for the conversion to work.
                    int documentId = rs.getInt("doc_id");
                    return AccountUtils.fromDocument((TextDocument)imcmsSystem.getDocumentService().getDocument(documentId), request);

                }

                @Override
                public Class getClassOfCreatedObjects() {
                    return Account.class;

                }

            }))
                    );

        } catch (Exception ex) {
            return null;
        }
    }
}
