/*
 * Identifies a window by an integer handle, with its title and its icon as raw bytes.
 */
package com.ibm.sametime.appshare.model;

/**
 * A window that can be shared.
 */
public interface WindowData {
	int getWindowHandle();

	String getWindowTitle();

	byte[] getWindowIconBytes();
}
