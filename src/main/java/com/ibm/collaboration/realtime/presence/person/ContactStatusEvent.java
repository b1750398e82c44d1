/*
 * Contact event carrying three status strings: the status, its description and a network icon URL,
 * each stored as passed.
 */
package com.ibm.collaboration.realtime.presence.person;

public class ContactStatusEvent extends ContactEvent {
	private static final long serialVersionUID = 1L;
	
	private String _status;
	private String _statusDescription;
	private String _networkIconUrl;
	
	/**
	 * The three status strings follow contactId in that order; since all are Strings, swapped
	 * arguments still compile.
	 */
	public ContactStatusEvent(Object source, PersonGroup group, Person person, String contactId, String status, String statusDescription, String networkIconUrl) {
		super(source, group, person, contactId);
		_status = status;
		_statusDescription = statusDescription;
		_networkIconUrl = networkIconUrl;
	}
	
	public String getStatus() {
		return _status;
	}
	
	public String getStatusDescription() {
		return _statusDescription;
	}
	
	public String getNetworkIconUrl() {
		return _networkIconUrl;
	}
}
