/*
 * Holds a shared window's handle, title and icon bytes. Two instances are equal, and hash alike,
 * whenever their handles match, whatever their titles.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.sametime.appshare.model.WindowData;

public class WindowInfo implements Comparable<WindowInfo>, WindowData {
	int _windowHandle;
	String _windowTitle;
	byte[] _windowIconBytes;

	public WindowInfo(int windowHandle_, String windowTitle_,
			byte[] windowIconBytes_) {
		_windowHandle = windowHandle_;
		_windowTitle = windowTitle_;
		_windowIconBytes = windowIconBytes_;
	}

	public int getWindowHandle() {
		return _windowHandle;
	}

	public byte[] getWindowIconBytes() {
		return _windowIconBytes;
	}

	public String getWindowTitle() {
		return _windowTitle;
	}

	/**
	 * Matching handles compare as 0. Otherwise the order is by title, so two windows with
	 * different handles but the same title also compare as 0.
	 */
	public int compareTo(WindowInfo o) {
		if (o.getWindowHandle() == this.getWindowHandle())
			return 0;
		return this.getWindowTitle().compareTo(o.getWindowTitle());
	}

	@Override
	public boolean equals(Object second) {
		if (second instanceof WindowInfo) {
			WindowInfo secondWindowInfo = (WindowInfo) second;
			return this.getWindowHandle() == secondWindowInfo
					.getWindowHandle();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getWindowHandle();
	}
}
