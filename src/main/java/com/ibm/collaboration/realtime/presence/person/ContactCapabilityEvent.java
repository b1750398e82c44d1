/*
 * Contact event carrying one capability as a key/value string pair, added to the group, person and
 * contact id handled by ContactEvent.
 */
package com.ibm.collaboration.realtime.presence.person;

public class ContactCapabilityEvent extends ContactEvent {
	private static final long serialVersionUID = 1L;
	
	protected String _capabilityKey;
	protected String _capabilityValue;
	
	/**
	 * Key and value are stored as passed, with no null check.
	 */
	public ContactCapabilityEvent(Object source, PersonGroup group, Person person, String contactId, String key, String value) {
		super(source, group, person, contactId);
		_capabilityKey = key;
		_capabilityValue = value;
	}

	public String getCapabilityKey() {
		return _capabilityKey;
	}
	
	public String getCapabilityValue() {
		return _capabilityValue;
	}
}
