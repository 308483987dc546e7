package com.velrerio.imcms.addon.smssystem.account;

/**
 * Checkbox bean.<br/>
 * <br/>
 * Holds information about the checkbox for the client view.
 *
 */
public class ClientSpecificCheckBox {
    /**
     * Values are set only in the constructor; there are no setters, so an instance never changes.
     */
    String label;
    boolean isInUse;
    int textFieldNumber;

    public ClientSpecificCheckBox(String label, boolean isInUse, int textFieldNumber) {
        this.label = label;
        this.isInUse = isInUse;
        this.textFieldNumber = textFieldNumber;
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
