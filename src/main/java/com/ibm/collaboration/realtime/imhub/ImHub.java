/*
 * Keeps a process-wide map from id to StatusChangeAction, filled by each action's init under its
 * class name. Both update methods end in the same lookup. An unknown id is ignored, and the map
 * keeps the order in which actions were added.
 */
package com.ibm.collaboration.realtime.imhub;

import com.ibm.collaboration.realtime.imhub.actions.StatusChangeAction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hub of the client's main window actions: the tool bar and status bar actions, by id (their
 * class names), so that the plug-ins that own them can have them shown anew when their state
 * changes.
 */
public class ImHub {

	private static final ImHub _default = new ImHub();

	private final Map<String, StatusChangeAction> _actions = new LinkedHashMap<String, StatusChangeAction>();

	public static ImHub getDefault() {
		return _default;
	}

	/** Takes the action in under the id; an action of the same id before it is replaced. */
	public synchronized void addAction(String id, StatusChangeAction action) {
		_actions.put(id, action);
	}

	/** Has the tool bar action of the id show its text, image and enablement anew. */
	public void updateToolbarAction(String id) {
		update(id);
	}

	/** Has the status bar action of the id show its text, image and enablement anew. */
	public void updateStatusToolbarAction(String id) {
		update(id);
	}

	/**
	 * The lookup runs under the lock but update runs outside it, so property-change listeners
	 * never run while the hub is held.
	 */
	private void update(String id) {
		StatusChangeAction action;
		synchronized (this) {
			action = _actions.get(id);
		}
		if (action != null) {
			action.update();
		}
	}
}
