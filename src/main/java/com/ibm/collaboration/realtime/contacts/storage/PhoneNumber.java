/*
 * A number and a label that can change, with a passcode fixed at construction. getValue and
 * setValue reach the number under another name, and toString returns the bare number.
 */
package com.ibm.collaboration.realtime.contacts.storage;

/**
 * A telephone number of a contact, with its label (such as "Office") and the passcode dialled
 * after it connects.
 */
public class PhoneNumber {

	private String _number;
	private final String _passcode;
	/**
	 * Starts as an empty string, so getLabel is not null until setLabel is given null.
	 */
	private String _label = "";

	public PhoneNumber() {
		// Both number and passcode start null, and the passcode can never be set afterwards.
		this(null, null);
	}

	public PhoneNumber(String number, String passcode) {
		_number = number;
		_passcode = passcode;
	}

	public String getNumber() {
		return _number;
	}

	/** The number, as getNumber. */
	public String getValue() {
		return _number;
	}

	public void setValue(String number) {
		_number = number;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public String getPasscode() {
		return _passcode;
	}

	public String toString() {
		return _number;
	}
}
