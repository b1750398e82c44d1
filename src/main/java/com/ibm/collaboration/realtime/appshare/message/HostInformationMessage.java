/*
 * Tells viewers the share size, grid dimensions and the current image id of each grid cell. write
 * adds these as attributes after the base message fields, the image ids joined by commas, and read
 * parses them back in the same order. deliverTo routes the message to the listener's
 * onHostInformation.
 */
package com.ibm.collaboration.realtime.appshare.message;

import java.util.Arrays;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The size of the shared area, its grid of sub-images and the current image id of each.
 */
public class HostInformationMessage extends Message {
	private int width;
	private int height;
	private int rowCount;
	private int columnCount;
	private Vector<String> imageIDs;

	public HostInformationMessage(String userID, String meetingID, String sessionID, int width, int height,
			int rowCount, int columnCount, Vector<String> imageIDs) {
		super(userID, meetingID, sessionID);
		this.width = width;
		this.height = height;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.imageIDs = imageIDs;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Vector<String> getImageIDs() {
		return imageIDs;
	}

	@Override
	public String getMessageType() {
		return "hostInformation";
	}

	@Override
	protected void deliverTo(MessageListener listener, String fromID) {
		// Each message type picks its own listener method, so the caller dispatches without
		// checking types.
		listener.onHostInformation(this, fromID);
	}

	@Override
	void write(Element e) {
		// The base fields are written first, and read mirrors this order.
		super.write(e);
		set(e, "width", width);
		set(e, "height", height);
		set(e, "rows", rowCount);
		set(e, "columns", columnCount);
		set(e, "images", String.join(",", imageIDs));
	}

	@Override
	void read(Element e) {
		super.read(e);
		width = getInt(e, "width");
		height = getInt(e, "height");
		rowCount = getInt(e, "rows");
		columnCount = getInt(e, "columns");
		// The -1 limit keeps trailing empty entries: "a,,b," reads back as four ids. An empty
		// attribute yields one empty id, not an empty list.
		imageIDs = new Vector<String>(Arrays.asList(e.getAttribute("images").split(",", -1)));
	}
}
