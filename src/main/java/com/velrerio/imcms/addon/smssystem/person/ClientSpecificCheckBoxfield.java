/*
 * Holds an account together with a label, a numbered field and its text, all set once by the
 * constructor and read through getters; the fields are package-visible, so code in this package
 * can also change them.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.account.Account;

public class ClientSpecificCheckBoxfield {
	Account account;
	
	String label;
	/**
	 * Stored as given; the constructor applies no range check.
	 */
	int textFieldNumber;
	
	String text;

	public ClientSpecificCheckBoxfield(Account account, String label, int textFieldNumber, String text) {
		super();
		this.account = account;
		this.label = label;
		this.textFieldNumber = textFieldNumber;
		this.text = text;
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the textFieldNumber
	 */
	public int getTextFieldNumber() {
		return textFieldNumber;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	
}
