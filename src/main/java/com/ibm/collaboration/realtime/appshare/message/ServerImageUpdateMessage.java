/*
 * Collects ImageDataMessages through add and sends them as one serverImageUpdate element, with one
 * imageData child per image in the order they were added. Reading rebuilds the list from those
 * children, and delivery calls onServerImageUpdate.
 */
package com.ibm.collaboration.realtime.appshare.message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A batch of sub-images sent as one message.
 */
public class ServerImageUpdateMessage extends Message {
	private final List<ImageDataMessage> images = new ArrayList<ImageDataMessage>();

	public ServerImageUpdateMessage(String userID, String meetingID, String sessionID) {
		super(userID, meetingID, sessionID);
	}

	public void add(ImageDataMessage image) {
		images.add(image);
	}

	public List<ImageDataMessage> getImages() {
		// Returns the live list, not a copy, so changes made by the caller alter the message.
		return images;
	}

	/** The number of image bytes in the batch. */
	public int getMessageSize() {
		int size = 0;
		for (ImageDataMessage image : images)
			size += image.getImageBytes() == null ? 0 : image.getImageBytes().length;
		return size;
	}

	@Override
	public String getMessageType() {
		return "serverImageUpdate";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		listener.onServerImageUpdate(this, fromID);
	}

	@Override
	void write(Element e) {
		super.write(e);
		for (ImageDataMessage image : images) {
			Element child = e.getOwnerDocument().createElement(image.getMessageType());
			image.write(child);
			e.appendChild(child);
		}
	}

	@Override
	void read(Element e) {
		super.read(e);
		// getElementsByTagName finds imageData elements at any depth below the root, in document
		// order.
		NodeList children = e.getElementsByTagName("imageData");
		for (int i = 0; i < children.getLength(); i++) {
			ImageDataMessage image = new ImageDataMessage(null, null, 0, 0, 0, 0, null, null, 0, 0, null);
			image.read((Element) children.item(i));
			// Images are appended, so read needs a freshly created message, which is what the
			// codec supplies.
			images.add(image);
		}
	}
}
