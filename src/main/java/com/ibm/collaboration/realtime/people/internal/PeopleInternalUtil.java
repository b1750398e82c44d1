/*
 * Looks up person actions by id and reads a person's mail address from directory data.
 */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.actions.PersonAction;

/**
 * People helpers for the client's plug-ins.
 */
public class PeopleInternalUtil {

	/** The person action contributed under the id, null when there is none. */
	public static PersonAction getPersonAction(String id) {
		Object action = PeoplePlugin.getAction("personActions", id);
		// A contributed class that is not a PersonAction also yields null.
		return action instanceof PersonAction ? (PersonAction) action : null;
	}

	/** The person's mail address from the directory ("MailAddress"), null when unknown. */
	public static String getEmail(Person person) {
		DirectoryInfo info = person.getDirectoryInfo();
		Object mail = info == null ? null : info.get("MailAddress");
		// An empty mail value is treated as unknown: "" gives null, just as a missing entry does.
		return mail == null || mail.toString().length() == 0 ? null : mail.toString();
	}
}
