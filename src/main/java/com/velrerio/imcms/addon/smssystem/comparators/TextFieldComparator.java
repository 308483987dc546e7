/*
 * Sorts TextDocuments by the plain text of one chosen text field, ignoring case. HTML tags are
 * stripped before comparing, and any failure counts as equal.
 */
package com.velrerio.imcms.addon.smssystem.comparators;

import com.velrerio.imcms.api.TextDocument;

import java.util.Comparator;

public class TextFieldComparator implements Comparator {

    /**
     * Index of the text field read from each document; the constructor always replaces the default
     * of 1.
     */
    private int textFieldToSortBy = 1;

	public TextFieldComparator(int textFieldToSortBy) {
        this.textFieldToSortBy = textFieldToSortBy;
	}

    public int compare(Object o1, Object o2) {
        try {
            TextDocument doc1 = (TextDocument) o1;
            // The regex removes anything shaped like a tag, so "<b>Abc</b>" becomes "Abc" before
            // trimming.
            String text1 = doc1.getTextField(textFieldToSortBy).getHtmlFormattedText ().replaceAll("<[\\/]?[^>]+?>", "").trim();

            TextDocument doc2 = (TextDocument) o2;
            String text2 = doc2.getTextField(textFieldToSortBy).getHtmlFormattedText ().replaceAll("<[\\/]?[^>]+?>", "").trim();

        	return  text1.compareToIgnoreCase(text2);
        } catch(Exception ex) {
            return 0;
        }
    }

}
