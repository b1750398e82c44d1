/*
 * Content for a shared file, which also keeps the attachment controller that holds it.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.content.Content;

/**
 * A file shared in a meeting room, as held by the room's attachment controller.
 */
public class AttachmentContent extends Content {

	private String fileName;
	private AttachmentController attachmentController;

	public void init(String id, String uriStr, String fileName, AttachmentController attachmentController) {
		// The base init takes (id, name, url), so the file name becomes the content's name and the
		// URI string becomes its URL.
		init(id, fileName, uriStr);
		this.fileName = fileName;
		this.attachmentController = attachmentController;
	}

	public String getFileName() {
		return fileName;
	}

	public AttachmentController getAttachmentController() {
		return attachmentController;
	}
}
