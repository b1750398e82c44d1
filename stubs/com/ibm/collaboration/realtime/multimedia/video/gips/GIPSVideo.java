package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Canvas;

/**
 * Stand-in for the native video engine: no camera is attached (getCaptureDevices is empty), so
 * nothing is captured or sent; it keeps the capture device, local renderer and run state it is
 * told.
 */
public class GIPSVideo {

	private String captureDevice;
	private Canvas localRenderer;
	private boolean running;

	public String getVersion() {
		return "stand-in (no native video engine)"; //$NON-NLS-1$
	}

	public List<String> getCaptureDevices() {
		return new ArrayList<String>();
	}

	public void setCaptureDevice(String device) {
		captureDevice = device;
	}

	public void releaseCurrentCaptureDevice() {
		captureDevice = null;
	}

	public void addLocalRenderer(Canvas canvas, int zOrder, float left, float top, float right, float bottom) {
		localRenderer = canvas;
	}

	public void releaseCurrentLocalRenderer() {
		localRenderer = null;
	}

	public void run() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}
}
