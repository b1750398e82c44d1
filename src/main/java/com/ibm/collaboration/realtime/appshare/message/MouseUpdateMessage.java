/*
 * Carries the host's pointer position, the cursor id and, when the cursor changed, its encoded
 * image. These are written as attributes of a mouseUpdate element, and the message is delivered to
 * onMouseUpdate.
 */
package com.ibm.collaboration.realtime.appshare.message;

import org.w3c.dom.Element;

/**
 * The host's pointer position in the shared area, with the cursor image when it changed.
 */
public class MouseUpdateMessage extends Message {
	private int x;
	private int y;
	private long cursorID;
	/**
	 * Null when the cursor did not change; then no image attribute is written, and read gives null
	 * again.
	 */
	private byte[] cursorImage;

	public MouseUpdateMessage(String userID, String meetingID, String sessionID, int x, int y, long cursorID,
			byte[] cursorImage) {
		super(userID, meetingID, sessionID);
		this.x = x;
		this.y = y;
		this.cursorID = cursorID;
		this.cursorImage = cursorImage;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public long getCursorID() {
		return cursorID;
	}

	public byte[] getCursorImage() {
		return cursorImage;
	}

	@Override
	public String getMessageType() {
		return "mouseUpdate";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		listener.onMouseUpdate(this, fromID);
	}

	@Override
	void write(Element e) {
		super.write(e);
		set(e, "x", x);
		set(e, "y", y);
		set(e, "cursor", cursorID);
		set(e, "image", cursorImage);
	}

	@Override
	void read(Element e) {
		super.read(e);
		x = getInt(e, "x");
		y = getInt(e, "y");
		// A missing cursor attribute throws NumberFormatException, which the codec reports as a
		// bad mouseUpdate message.
		cursorID = Long.parseLong(e.getAttribute("cursor"));
		cursorImage = getBytes(e, "image");
	}
}
