/*
 * Keeps the room's actions by id in a map guarded by the controller's lock, and attaches to each
 * added action a listener that forwards its CHECKED changes to the session's notification center.
 */
package com.ibm.rtc.meetings.core.actions;

import com.ibm.rtc.meetings.core.Session;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;

/**
 * The meeting room's actions by id. Checking or unchecking one is told to the session's center as
 * "ActionFired" with the action's id as sender.
 */
public class ActionController {

	private final Session session;
	private final Map<String, IAction> actions = new HashMap<String, IAction>();

	public ActionController(Session session) {
		this.session = session;
	}

	public synchronized void addAction(final IAction action) {
		// A second action with the same id replaces the first in the map, but the first keeps its
		// listener and still notifies when checked.
		actions.put(action.getId(), action);
		action.addPropertyChangeListener(event -> {
			if (IAction.CHECKED.equals(event.getProperty())) {
				session.getNotificationCenter().notify(action.getId(), "ActionFired", action);
			}
		});
	}

	/** The action of that id, or null. */
	public synchronized IAction getActionById(String id) {
		return actions.get(id);
	}
}
