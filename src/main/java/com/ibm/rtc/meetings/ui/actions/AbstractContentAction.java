/*
 * Base class for JFace actions on one content item. initialize must be called with the session and
 * item before use, and subclasses override refresh, isVisible and isBaseAction.
 */
package com.ibm.rtc.meetings.ui.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;

import org.eclipse.jface.action.Action;

/**
 * An action on one content item of a meeting room.
 */
public abstract class AbstractContentAction extends Action {

	/**
	 * Protected so subclasses can reach the session directly; it is null until initialize is
	 * called.
	 */
	protected Session session;
	private Content content;

	public void initialize(Session session, Content content) {
		this.session = session;
		this.content = content;
	}

	public Session getSession() {
		return session;
	}

	public Content getContent() {
		return content;
	}

	/** Brings the action's state up to date. */
	public void refresh() {
	}

	public boolean isVisible() {
		return true;
	}

	/** True for an action every content item offers. */
	public boolean isBaseAction() {
		return false;
	}
}
