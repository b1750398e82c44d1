/*
 * Looks up group actions by id through PeoplePlugin's cached extension lookup.
 */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.people.actions.GroupAction;

/**
 * Group helpers.
 */
public class GroupUtil {

	/** The group action contributed under the id, null when there is none. */
	public static GroupAction getGroupAction(String id) {
		Object action = PeoplePlugin.getAction("groupActions", id);
		// A contributed class that is not a GroupAction also yields null.
		return action instanceof GroupAction ? (GroupAction) action : null;
	}
}
