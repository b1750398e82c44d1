/*
 * Keeps this user's permission names from room updates. update() reads operations on the
 * permissions map, and isPermissionAvailable answers from the resulting set; both hold this
 * object's lock.
 */
package com.ibm.rtc.meetings.permissions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.UpdateAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * What this user may do in the meeting room: the room's map "meetings.map.permissions" holds, under
 * each user name, the names of the user's permissions separated by commas.
 */
public class PermissionsController extends UpdateAdapter {

	public static final String PERMISSIONS_MAP = "meetings.map.permissions";

	private final Session session;
	private final Set<String> permissions = new HashSet<String>();

	public PermissionsController(Session session) {
		super(session.getRoomName(), session.getRtcController());
		this.session = session;
	}

	public void update(Update update) {
		for (Iterator it = update.getOperationsForContainer(PERMISSIONS_MAP).iterator(); it.hasNext();) {
			OperationMemento op = (OperationMemento) it.next();
			// Entries of other users are ignored, and keys are compared exactly with the session's
			// user name.
			if (op.getKey() != null && op.getKey().equals(session.getUserName())) {
				synchronized (this) {
					// Each operation replaces the whole set, so a remove or a null value leaves no
					// permissions. A value of "a, b" gives {"a","b"} after trimming.
					permissions.clear();
					if (!"remove".equals(op.getOperationName()) && op.getValue() != null) {
						for (String name : op.getValue().split(",")) {
							permissions.add(name.trim());
						}
					}
				}
			}
		}
	}

	public synchronized boolean isPermissionAvailable(String name) {
		return permissions.contains(name);
	}
}
