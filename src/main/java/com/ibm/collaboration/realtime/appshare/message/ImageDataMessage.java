/*
 * Holds one encoded sub-image with its pixel position (x, y), its grid cell (row, column), two
 * picture ids, a time stamp and a sequence number. It writes these to, and reads them from, the
 * attributes of one imageData element. It travels inside a ServerImageUpdateMessage, which creates
 * the child elements and calls write and read on them.
 */
package com.ibm.collaboration.realtime.appshare.message;

import org.w3c.dom.Element;

/**
 * One encoded sub-image at its place in the shared area; nextID replaces prevID in its grid cell.
 */
public class ImageDataMessage extends Message {
	private int x;
	private int y;
	private int row;
	private int column;
	private String nextID;
	private String prevID;
	private long timeStamp;
	private int sequenceNumber;
	private byte[] imageBytes;

	public ImageDataMessage(String userID, String meetingID, int x, int y, int row, int column, String nextID,
			String prevID, long timeStamp, int sequenceNumber, byte[] imageBytes) {
		// No session id is passed, so set never writes a session attribute for an image.
		super(userID, meetingID, null);
		this.x = x;
		this.y = y;
		this.row = row;
		this.column = column;
		this.nextID = nextID;
		this.prevID = prevID;
		this.timeStamp = timeStamp;
		this.sequenceNumber = sequenceNumber;
		this.imageBytes = imageBytes;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public String getNextID() {
		return nextID;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	@Override
	public String getMessageType() {
		return "imageData";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
	}

	@Override
	void write(Element e) {
		// The user and meeting attributes come first; set leaves out a null nextID, prevID or
		// image, so those attributes are simply absent.
		super.write(e);
		set(e, "x", x);
		set(e, "y", y);
		set(e, "row", row);
		set(e, "column", column);
		set(e, "next", nextID);
		set(e, "prev", prevID);
		set(e, "time", timeStamp);
		set(e, "sequence", sequenceNumber);
		set(e, "image", imageBytes);
	}

	@Override
	void read(Element e) {
		super.read(e);
		x = getInt(e, "x");
		y = getInt(e, "y");
		row = getInt(e, "row");
		column = getInt(e, "column");
		nextID = get(e, "next");
		prevID = get(e, "prev");
		// A missing time attribute reads as an empty string and throws NumberFormatException, as
		// getInt does for the int fields; the codec reports this as a MessageFormatException.
		timeStamp = Long.parseLong(e.getAttribute("time"));
		sequenceNumber = getInt(e, "sequence");
		// An absent image attribute gives null bytes rather than an empty array.
		imageBytes = getBytes(e, "image");
	}
}
