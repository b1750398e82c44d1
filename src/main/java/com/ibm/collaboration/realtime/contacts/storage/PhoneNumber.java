package com.ibm.collaboration.realtime.contacts.storage;

/**
 * A telephone number of a contact, with the passcode dialled after it connects.
 */
public class PhoneNumber {

	private final String _number;
	private final String _passcode;

	public PhoneNumber(String number, String passcode) {
		_number = number;
		_passcode = passcode;
	}

	public String getNumber() {
		return _number;
	}

	public String getPasscode() {
		return _passcode;
	}

	public String toString() {
		return _number;
	}
}
