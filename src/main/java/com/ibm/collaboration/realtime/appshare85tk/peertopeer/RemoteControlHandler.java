/*
 * Holds the viewer's scroll offset and adds it to viewer points; both methods are synchronized, so
 * x and y are always read and written together.
 */
package com.ibm.collaboration.realtime.appshare85tk.peertopeer;

import org.eclipse.swt.graphics.Point;

/**
 * Maps a viewer's pointer onto the host's shared area, which the viewer may show scrolled.
 */
public class RemoteControlHandler {
	private final Point shift = new Point(0, 0);

	public synchronized void setShift(Point shift) {
		this.shift.x = shift.x;
		this.shift.y = shift.y;
	}

	/** The point of the shared area under the viewer's point. */
	public synchronized Point toHost(int x, int y) {
		// With a shift of (100, 50), the viewer point (10, 20) maps to (110, 70).
		return new Point(x + shift.x, y + shift.y);
	}
}
