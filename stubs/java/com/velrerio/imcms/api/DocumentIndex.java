/* Stand-in for the CMS host's search index: each search indexes the stored documents afresh with
 * Lucene and runs the query on them. Fields: meta_id, doc_type_id, status (publication status),
 * category (name), category_id and text<no> for each text field. */
package com.velrerio.imcms.api;

import com.velrerio.imcms.addon.db.DBUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

class DocumentIndex {

    static int[] search(String queryString, DBUtil dbUtil) throws SearchException, BadQueryException {
        Analyzer analyzer = new StandardAnalyzer();
        Query query;
        try {
            query = new QueryParser("meta_id", analyzer).parse(queryString);
        } catch (ParseException e) {
            throw new BadQueryException(e);
        }
        Map<String, org.apache.lucene.document.Document> documents = new LinkedHashMap<String, org.apache.lucene.document.Document>();
        for (String[] meta : dbUtil.sqlQueryMulti("SELECT meta_id, doc_type, publication_status FROM meta", new Object[0])) {
            org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
            document.add(new StoredField("id", Integer.parseInt(meta[0])));
            add(document, "meta_id", meta[0]);
            add(document, "doc_type_id", meta[1]);
            add(document, "status", meta[2]);
            documents.put(meta[0], document);
        }
        for (String[] text : dbUtil.sqlQueryMulti("SELECT doc_id, no, text FROM imcms_text_doc_texts", new Object[0])) {
            add(documents.get(text[0]), "text" + text[1], text[2]);
        }
        for (String[] category : dbUtil.sqlQueryMulti("SELECT d.meta_id, c.category_id, c.name FROM document_categories d"
                + " JOIN categories c ON c.category_id = d.category_id", new Object[0])) {
            add(documents.get(category[0]), "category_id", category[1]);
            add(documents.get(category[0]), "category", category[2]);
        }
        try (Directory directory = new ByteBuffersDirectory()) {
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer))) {
                for (org.apache.lucene.document.Document document : documents.values()) {
                    writer.addDocument(document);
                }
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                ScoreDoc[] hits = searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs;
                int[] ids = new int[hits.length];
                for (int i = 0; i < hits.length; i++) {
                    ids[i] = searcher.storedFields().document(hits[i].doc).getField("id").numericValue().intValue();
                }
                Arrays.sort(ids);
                return ids;
            }
        } catch (IOException e) {
            throw new SearchException(e);
        }
    }

    private static void add(org.apache.lucene.document.Document document, String name, String value) {
        if (null != document && null != value) {
            document.add(new TextField(name, value, Field.Store.NO));
        }
    }
}
