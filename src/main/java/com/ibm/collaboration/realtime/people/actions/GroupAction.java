/*
 * Extends PersonAction with a groups array that is never null: setGroups(null) stores an empty
 * array.
 */
package com.ibm.collaboration.realtime.people.actions;

import com.ibm.collaboration.realtime.presence.person.PersonGroup;

/**
 * An action on groups and persons, contributed to the people plug-in's extension point
 * groupActions and found by id (GroupUtil.getGroupAction).
 */
public abstract class GroupAction extends PersonAction {

	private PersonGroup[] _groups = new PersonGroup[0];

	public void setGroups(PersonGroup[] groups) {
		// A non-null array is stored as given, not copied.
		_groups = groups == null ? new PersonGroup[0] : groups;
	}

	public PersonGroup[] getGroups() {
		return _groups;
	}
}
