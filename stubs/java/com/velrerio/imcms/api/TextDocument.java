/* Stand-in for the CMS host API: a text document with numbered text fields and menus, stored by
 * DocumentService. A text field never set reads as "". Images stay on the object only. */
package com.velrerio.imcms.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class TextDocument extends Document {

    public static class TextField {

        private final String text;
        private final boolean html;

        TextField(String text, boolean html) {
            this.text = text;
            this.html = html;
        }

        public String getText() {
            return text;
        }

        /** HTML text as it is; plain text escaped, with its line breaks as <br/>. */
        public String getHtmlFormattedText() {
            return html ? text : StringEscapeUtils.escapeHtml(text).replaceAll("\r\n|\r|\n", "<br/>\n");
        }

        boolean isHtml() {
            return html;
        }
    }

    public class Menu {

        private final List<Integer> documentIds;

        Menu(List<Integer> documentIds) {
            this.documentIds = documentIds;
        }

        /** The documents of the menu that still exist, in the order they were added. */
        public Document[] getDocuments() {
            List<Document> documents = new ArrayList<Document>();
            for (int documentId : documentIds) {
                Document document = documentService.getDocument(documentId);
                if (null != document) {
                    documents.add(document);
                }
            }
            return documents.toArray(new Document[documents.size()]);
        }

        public void addDocument(Document document) {
            if (!documentIds.contains(document.getId())) {
                documentIds.add(document.getId());
            }
        }

        public void removeDocument(Document document) {
            documentIds.remove((Integer) document.getId());
        }
    }

    final DocumentService documentService;
    final Map<Integer, TextField> textFields = new HashMap<Integer, TextField>();
    final Set<Integer> changedTextFields = new LinkedHashSet<Integer>();
    final Map<Integer, List<Integer>> menus = new HashMap<Integer, List<Integer>>();
    final Map<Integer, Image> images = new HashMap<Integer, Image>();

    TextDocument(DocumentService documentService) {
        this.documentService = documentService;
    }

    public TextField getTextField(int number) {
        TextField textField = textFields.get(number);
        return null != textField ? textField : new TextField("", false);
    }

    public void setHtmlTextField(int number, String text) {
        setTextField(number, new TextField(null == text ? "" : text, true));
    }

    public void setPlainTextField(int number, String text) {
        setTextField(number, new TextField(null == text ? "" : text, false));
    }

    private void setTextField(int number, TextField textField) {
        textFields.put(number, textField);
        changedTextFields.add(number);
    }

    public Menu getMenu(int number) {
        if (!menus.containsKey(number)) {
            menus.put(number, new ArrayList<Integer>());
        }
        return new Menu(menus.get(number));
    }

    public Image getImage(int number) {
        return images.get(number);
    }

    public void setImage(int number, Image image) {
        images.put(number, image);
    }
}
