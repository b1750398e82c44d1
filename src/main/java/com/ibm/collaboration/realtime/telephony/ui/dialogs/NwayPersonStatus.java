/*
 * An immutable pair of a person and the reason they can't be called, which NwayStatusDialog shows
 * as one table row.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.people.PersonInternal;

/**
 * A person who can't join a multi-party call, with the reason shown beside the name.
 */
public class NwayPersonStatus {
	private final PersonInternal _person;
	private final String _reason;

	public NwayPersonStatus(PersonInternal person, String reason) {
		_person = person;
		// The reason may be null; the dialog then shows an empty cell for it.
		_reason = reason;
	}

	public PersonInternal getPerson() {
		return _person;
	}

	public String getReason() {
		return _reason;
	}
}
