/* Stand-in for the CMS host API: documents, categories and search. Documents live in the tables
 * meta, imcms_text_doc_texts, imcms_text_doc_menu_items and document_categories; search runs the
 * Lucene query over them (DocumentIndex). */
package com.velrerio.imcms.api;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.commands.InsertIntoTableDatabaseCommand;
import com.velrerio.imcms.addon.db.DBUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DocumentService {

    private final ContentManagementSystem imcmsSystem;
    private final DatabaseService databaseService = new DatabaseService();
    private final DBUtil dbUtil = new DBUtil(databaseService);

    DocumentService(ContentManagementSystem imcmsSystem) {
        this.imcmsSystem = imcmsSystem;
    }

    public Document getDocument(int documentId) {
        return getTextDocument(documentId);
    }

    /** By alias, or by id when no document has that alias. */
    public Document getDocument(String documentIdOrAlias) {
        return getTextDocument(documentIdOrAlias);
    }

    public TextDocument getTextDocument(String documentIdOrAlias) {
        String id = dbUtil.sqlQueryStr("SELECT meta_id FROM meta WHERE alias = ?", new Object[]{documentIdOrAlias});
        if (null == id && null != documentIdOrAlias && documentIdOrAlias.matches("\\d+")) {
            id = documentIdOrAlias;
        }
        return null == id ? null : getTextDocument(Integer.parseInt(id));
    }

    public TextDocument getTextDocument(int documentId) {
        String[][] meta = dbUtil.sqlQueryMulti("SELECT meta_id, meta_headline, alias, publication_status, publisher_id,"
                + " template, date_created, date_modified FROM meta WHERE meta_id = ?", new Object[]{documentId});
        if (0 == meta.length) {
            return null;
        }
        TextDocument document = new TextDocument(this);
        document.id = documentId;
        document.headline = meta[0][1];
        document.alias = meta[0][2];
        document.publicationStatus = Document.PublicationStatus.valueOf(meta[0][3]);
        document.publisherId = null == meta[0][4] ? 0 : Integer.parseInt(meta[0][4]);
        document.templateName = meta[0][5];
        document.createdDatetime = Timestamp.valueOf(meta[0][6]);
        document.modifiedDatetime = Timestamp.valueOf(meta[0][7]);
        for (String[] text : dbUtil.sqlQueryMulti("SELECT no, text, type FROM imcms_text_doc_texts WHERE doc_id = ?", new Object[]{documentId})) {
            document.textFields.put(Integer.parseInt(text[0]), new TextDocument.TextField(text[1], "1".equals(text[2])));
        }
        for (String[] item : dbUtil.sqlQueryMulti("SELECT menu_no, to_doc_id FROM imcms_text_doc_menu_items WHERE doc_id = ?"
                + " ORDER BY sort_key", new Object[]{documentId})) {
            document.getMenu(Integer.parseInt(item[0])).addDocument(stub(Integer.parseInt(item[1])));
        }
        document.categories.addAll(getCategories(" JOIN document_categories d ON d.category_id = c.category_id WHERE d.meta_id = ?", documentId));
        return document;
    }

    /** A new, unsaved text document that takes its template from the parent. */
    public TextDocument createNewTextDocument(TextDocument parent) {
        TextDocument document = new TextDocument(this);
        document.templateName = parent.templateName;
        document.publisherId = imcmsSystem.getCurrentUser().getId();
        return document;
    }

    /** Stores the document; a new one gets its id here. */
    public void saveChanges(Document document) throws SaveException {
        TextDocument textDocument = (TextDocument) document;
        Date now = new Date();
        String alias = "".equals(document.alias) ? null : document.alias;
        try {
            if (0 == document.id) {
                document.createdDatetime = now;
                document.modifiedDatetime = now;
                document.id = ((Number) new DataSourceDatabase(databaseService.getDataSource()).execute(
                        new InsertIntoTableDatabaseCommand("meta", new Object[][]{{"doc_type", 2},
                                {"meta_headline", document.headline}, {"alias", alias},
                                {"publication_status", document.publicationStatus.name()},
                                {"publisher_id", 0 == document.publisherId ? null : document.publisherId},
                                {"template", document.templateName}, {"date_created", new Timestamp(now.getTime())},
                                {"date_modified", new Timestamp(now.getTime())}}))).intValue();
            } else {
                document.modifiedDatetime = now;
                dbUtil.sqlUpdateQuery("UPDATE meta SET meta_headline = ?, alias = ?, publication_status = ?, publisher_id = ?,"
                        + " template = ?, date_modified = ? WHERE meta_id = ?", new Object[]{document.headline, alias,
                        document.publicationStatus.name(), 0 == document.publisherId ? null : document.publisherId,
                        document.templateName, new Timestamp(now.getTime()), document.id});
            }
            for (int number : textDocument.changedTextFields) {
                TextDocument.TextField textField = textDocument.textFields.get(number);
                dbUtil.sqlUpdateQuery("INSERT INTO imcms_text_doc_texts (doc_id, no, text, type) VALUES (?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE text = VALUES(text), type = VALUES(type)",
                        new Object[]{document.id, number, textField.getText(), textField.isHtml() ? 1 : 0});
            }
            textDocument.changedTextFields.clear();
            dbUtil.sqlUpdateQuery("DELETE FROM imcms_text_doc_menu_items WHERE doc_id = ?", new Object[]{document.id});
            int sortKey = 0;
            for (Map.Entry<Integer, List<Integer>> menu : textDocument.menus.entrySet()) {
                for (int toDocumentId : menu.getValue()) {
                    dbUtil.sqlUpdateQuery("INSERT INTO imcms_text_doc_menu_items (doc_id, menu_no, to_doc_id, sort_key)"
                            + " VALUES (?, ?, ?, ?)", new Object[]{document.id, menu.getKey(), toDocumentId, sortKey++});
                }
            }
            dbUtil.sqlUpdateQuery("DELETE FROM document_categories WHERE meta_id = ?", new Object[]{document.id});
            for (Category category : document.categories) {
                dbUtil.sqlUpdateQuery("INSERT INTO document_categories (meta_id, category_id) VALUES (?, ?)",
                        new Object[]{document.id, category.getId()});
            }
        } catch (RuntimeException e) {
            throw new SaveException(e);
        }
    }

    public void deleteDocument(Document document) throws NoPermissionException {
        Object[] id = {document.getId()};
        dbUtil.sqlUpdateQuery("DELETE FROM imcms_text_doc_menu_items WHERE doc_id = ? OR to_doc_id = ?", new Object[]{document.getId(), document.getId()});
        dbUtil.sqlUpdateQuery("DELETE FROM document_categories WHERE meta_id = ?", id);
        dbUtil.sqlUpdateQuery("DELETE FROM imcms_text_doc_texts WHERE doc_id = ?", id);
        dbUtil.sqlUpdateQuery("DELETE FROM meta WHERE meta_id = ?", id);
    }

    public List getDocuments(SearchQuery query) throws SearchException, BadQueryException {
        return new ArrayList<Document>(Arrays.asList(search(query)));
    }

    /** The documents that the query finds, by id. */
    public Document[] search(SearchQuery query) throws SearchException, BadQueryException {
        List<Document> documents = new ArrayList<Document>();
        for (int documentId : DocumentIndex.search(query.getQueryString(), dbUtil)) {
            Document document = getDocument(documentId);
            if (null != document) {
                documents.add(document);
            }
        }
        return documents.toArray(new Document[documents.size()]);
    }

    public CategoryType getCategoryType(String name) {
        String id = dbUtil.sqlQueryStr("SELECT category_type_id FROM category_types WHERE name = ?", new Object[]{name});
        return null == id ? null : new CategoryType(Integer.parseInt(id), name);
    }

    public Category getCategory(CategoryType type, String name) {
        List<Category> categories = getCategories(" WHERE c.category_type_id = ? AND c.name = ?", type.getId(), name);
        return categories.isEmpty() ? null : categories.get(0);
    }

    public Category[] getAllCategoriesOfType(CategoryType type) {
        List<Category> categories = getCategories(" WHERE c.category_type_id = ? ORDER BY c.name", type.getId());
        return categories.toArray(new Category[categories.size()]);
    }

    /** Stores a new category; it gets its id here. */
    public void saveCategory(Category category) {
        if (0 == category.id) {
            dbUtil.sqlUpdateQuery("INSERT INTO categories (category_type_id, name) VALUES (?, ?)",
                    new Object[]{category.getType().getId(), category.getName()});
            category.id = getCategory(category.getType(), category.getName()).getId();
        }
    }

    private List<Category> getCategories(String joinAndWhere, Object... parameters) {
        List<Category> categories = new ArrayList<Category>();
        for (String[] row : dbUtil.sqlQueryMulti("SELECT c.category_id, c.name, t.category_type_id, t.name FROM categories c"
                + " JOIN category_types t ON t.category_type_id = c.category_type_id" + joinAndWhere, parameters)) {
            categories.add(new Category(Integer.parseInt(row[0]), row[1], new CategoryType(Integer.parseInt(row[2]), row[3])));
        }
        return categories;
    }

    /** A placeholder with only an id, for menu entries. */
    private Document stub(int documentId) {
        Document document = new Document();
        document.id = documentId;
        return document;
    }
}
