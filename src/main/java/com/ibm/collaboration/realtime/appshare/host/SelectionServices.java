/*
 * Declares what a host needs to offer windows and monitors for sharing: listing them, highlighting
 * or selecting one, and opening or closing a shared frame. The int returned by createSharedFrame
 * is the handle that deleteSharedFrame later takes.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.MonitorInfo;

import java.util.List;

/**
 * Lists, marks and picks the windows and monitors that can be shared.
 */
public interface SelectionServices {
	void bringWindowToFront(int w);

	int createSharedFrame(String title, String meetingTitle, String meetingCreator, boolean hostMessageOnlyNotification);

	void deleteSharedFrame(int hwnd);

	void deselectWindow();

	List<WindowInfo> getWindowList();

	void selectWindow(int hwnd);

	List<MonitorInfo> createMonitorList();

	void highlightMonitor(int monitorID, boolean flush);

	void unHighlightMonitor();

	void deselectMonitor(int monitorID);

	List<MonitorInfo> getMonitorList();

	void selectMonitor(int monitorID);

	/**
	 * The screen area of a monitor, window or frame (a PropertyKeys.SHARING_MODE_* and its
	 * handle), or null when it is gone.
	 */
	default CaptureArea getCaptureArea(int sharingMode, int handle) {
		// Implementations that cannot locate a share target inherit this null, which reads the
		// same as a target that is gone.
		return null;
	}
}
