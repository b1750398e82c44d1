/*
 * Base class for room content. Subclasses call init to set the id, name and URL. The controller
 * link is set only through ContentController.addContent, so activation and removal requests do
 * nothing until the content has been added. export and dispose are empty hooks for subclasses, and
 * getDetailsInformation returns an ordered map that subclasses can extend.
 */
package com.ibm.rtc.meetings.core.content;

import com.ibm.rtc.meetings.slides.strings.Messages;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of a meeting room's content (a shared document, a download...). Requests to present or
 * remove it go to the content controller that holds it.
 */
public abstract class Content {

	private String id;
	private String name;
	private String url;
	private String type;
	private boolean active;
	private boolean presentable;
	private boolean presenter;
	private ContentController contentController;

	/**
	 * Used instead of a constructor, so the id, name and URL stay null until a subclass calls it.
	 */
	protected void init(String id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The content's address on the server. */
	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isPresentable() {
		return presentable;
	}

	public void setPresentable(boolean presentable) {
		this.presentable = presentable;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True when this user presents the content. */
	public boolean isPresenter() {
		return presenter;
	}

	public void setPresenter(boolean presenter) {
		this.presenter = presenter;
	}

	/**
	 * Package-private, so the link is set by ContentController, in addContent.
	 */
	void setContentController(ContentController contentController) {
		this.contentController = contentController;
	}

	/** Asks to present this content: it becomes the room's active content, presented by this user. */
	public void activateRequest() {
		// With no controller, because the content was never added, the request is silently
		// dropped.
		if (contentController != null) {
			contentController.activate(this);
		}
	}

	/** Asks to take this content out of the room. */
	public void removeRequest() {
		if (contentController != null) {
			contentController.removeContent(this);
		}
	}

	/** Saves the content to a file; content that cannot be saved does nothing. */
	public void export(File destination, Object options) {
	}

	/** Label and value of each detail shown for the content. */
	public Map<String, String> getDetailsInformation() {
		// A LinkedHashMap keeps the labels in insertion order, so an override that calls super
		// shows the name first.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(Messages.content_name_label, getName());
		return info;
	}

	public void dispose() {
	}
}
