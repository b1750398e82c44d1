/*
 * Keeps the room's contents and the active one. The list and the active field are changed only
 * under this object's lock, but content flags, dispose and notifications happen after the lock is
 * released, so listeners run without holding it. getContents returns a copy that callers can
 * iterate safely.
 */
package com.ibm.rtc.meetings.core.content;

import com.ibm.rtc.meetings.core.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a meeting room and the one presented. Notifies the session's center with
 * "ContentAdded", "ContentActive" and "NoContentPresented", each with the content as data.
 */
public class ContentController {

	private final Session session;
	private final List<Content> contents = new ArrayList<Content>();
	private Content activeContent;

	public ContentController(Session session) {
		this.session = session;
	}

	public void addContent(Content content) {
		synchronized (this) {
			// Nothing checks for duplicates, so adding the same content twice gives two entries.
			contents.add(content);
		}
		content.setContentController(this);
		session.getNotificationCenter().notify(this, "ContentAdded", content);
	}

	public void removeContent(Content content) {
		boolean wasActive;
		synchronized (this) {
			// Content that is not held returns at once: no flags change, nothing is disposed and
			// no notification is sent.
			if (!contents.remove(content)) {
				return;
			}
			wasActive = content == activeContent;
			if (wasActive) {
				activeContent = null;
			}
		}
		// Removed content is always made inactive and disposed; "NoContentPresented" is sent only
		// if it was the active one.
		content.setActive(false);
		content.dispose();
		if (wasActive) {
			session.getNotificationCenter().notify(this, "NoContentPresented", content);
		}
	}

	/** Presents the content, by this user; the one presented before becomes inactive. */
	public void activate(Content content) {
		Content previous;
		synchronized (this) {
			previous = activeContent;
			activeContent = content;
		}
		// Activating the content that is already active does not deactivate it; its flags are set
		// and "ContentActive" is sent again.
		if (previous != null && previous != content) {
			previous.setActive(false);
		}
		// The previous content's presenter flag is left as it was; only its active flag is
		// cleared.
		content.setPresenter(true);
		content.setActive(true);
		session.getNotificationCenter().notify(this, "ContentActive", content);
	}

	public synchronized Content getActiveContent() {
		return activeContent;
	}

	public synchronized List<Content> getContents() {
		return new ArrayList<Content>(contents);
	}

	/** The content of that id, or null. */
	public synchronized Content getContent(String id) {
		for (Content content : contents) {
			// A null id throws NullPointerException, and content whose id is null never matches.
			if (id.equals(content.getId())) {
				return content;
			}
		}
		return null;
	}
}
