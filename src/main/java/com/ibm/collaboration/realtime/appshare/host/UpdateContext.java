/*
 * Holds, unchanged after construction, who is sharing, in which meeting and session, the share
 * size in pixels and the grid dimensions. A HOST_STARTED Update carries it. A receiver learns from
 * it the grid over which image updates' row and column are laid out, and whether END_TRANSACTION
 * updates will mark the end of a pass.
 */
package com.ibm.collaboration.realtime.appshare.host;

/**
 * Who shares, in which meeting and share session, and the size and grid of the shared area.
 */
public class UpdateContext {
	private final String userID;
	private final String meetingID;
	private final String sessionID;
	/**
	 * Tells a receiver whether END_TRANSACTION updates will arrive to close each pass.
	 */
	private final boolean transactionSupported;
	private final int shareWidth;
	private final int shareHeight;
	/**
	 * Together with columnCount, gives the grid that image updates' row and column index into.
	 */
	private final int rowCount;
	private final int columnCount;

	public UpdateContext(String userID, String meetingID, String sessionID, boolean transactionSupported,
			int shareWidth, int shareHeight, int rowCount, int columnCount) {
		this.userID = userID;
		this.meetingID = meetingID;
		this.sessionID = sessionID;
		this.transactionSupported = transactionSupported;
		this.shareWidth = shareWidth;
		this.shareHeight = shareHeight;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
	}

	public String getUserID() {
		return userID;
	}

	public String getMeetingID() {
		return meetingID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isTransactionSupported() {
		return transactionSupported;
	}

	public int getShareWidth() {
		return shareWidth;
	}

	public int getShareHeight() {
		return shareHeight;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}
}
