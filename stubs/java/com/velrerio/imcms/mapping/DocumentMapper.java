/* Stand-in for the CMS host's document mapper: finds a stored document by id. */
package com.velrerio.imcms.mapping;

import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.api.DatabaseService;

import velrerio.server.document.DocumentDomainObject;

public class DocumentMapper {

    public DocumentDomainObject getDocument(int documentId) {
        DBUtil dbUtil = new DBUtil(new DatabaseService());
        String id = dbUtil.sqlQueryStr("SELECT meta_id FROM meta WHERE meta_id = ?", new Object[]{documentId});
        return null == id ? null : new DocumentDomainObject(documentId);
    }
}
