package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the video engine's renderer resize hook: a moved or resized video canvas is
 * redrawn; the native renderer it would also resize is not there.
 */
public class VideoControlListener implements ControlListener {

	private final boolean cameraConnected;

	public VideoControlListener(boolean cameraConnected) {
		this.cameraConnected = cameraConnected;
	}

	public void controlMoved(ControlEvent e) {
		redraw(e);
	}

	public void controlResized(ControlEvent e) {
		redraw(e);
	}

	private void redraw(ControlEvent e) {
		if (e.widget instanceof Control && !e.widget.isDisposed()) {
			((Control) e.widget).redraw();
		}
	}

	public boolean isCameraConnected() {
		return cameraConnected;
	}
}
