/*
 * An immutable value holding a participant's address, name, moderator flag and server flag, all
 * set once in the constructor.
 */
package com.ibm.collaboration.realtime.telephony.sti.participant;

public class ParticipantImpl implements Participant {
	private final String _address;
	private final String _name;
	private final boolean _moderator;
	private final boolean _server;

	/**
	 * The form for ordinary parties: server is false.
	 */
	public ParticipantImpl(String address, String name, boolean moderator) {
		this(address, name, moderator, false);
	}
	public ParticipantImpl(String address, String name, boolean moderator, boolean server) {
		_address = address;
		_name = name;
		_moderator = moderator;
		_server = server;
	}
	public String getAddress() {
		return _address;
	}
	public String getName() {
		return _name;
	}
	public boolean isModerator() {
		return _moderator;
	}
	public boolean isServer() {
		return _server;
	}
	public String toString() {
		// Name "desk", address "5001", moderator and server gives "desk<5001> moderator server"; a
		// false flag adds nothing.
		return _name + "<" + _address + ">" + (_moderator ? " moderator" : "") + (_server ? " server" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
