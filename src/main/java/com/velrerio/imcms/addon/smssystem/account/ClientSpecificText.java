/*
 * Bean for one configurable text field in the client view: its label, whether it is multi-line,
 * whether it is in use, and the number of the text field it maps to.
 */
package com.velrerio.imcms.addon.smssystem.account;

/**
 * Text field bean.<br/>
 * <br/>
 * Holds information about special text fields for the client view.
 *
 */
public class ClientSpecificText {
    boolean multiLine;
    String label;
    /**
     * ClientSpecificTextInUseFilterPredicate reads this flag to drop unused fields.
     */
    boolean isInUse;
    int textFieldNumber;

    public ClientSpecificText(boolean multiLine, String label, boolean isInUse, int textFieldNumber) {
        this.multiLine = multiLine;
        this.label = label;
        this.isInUse = isInUse;
        this.textFieldNumber = textFieldNumber;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public String getLabel() {
        return label;
    }

    public boolean isInUse() {
        return isInUse;
    }

    public int getTextFieldNumber() {
        return textFieldNumber;
    }
}
