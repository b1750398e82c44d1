package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Canvas;

/**
 * Stand-in for the native video engine: it captures nothing; the cameras it reports attached are
 * the names in the system property gips.video.captureDevices (comma-separated, none by default),
 * and it keeps the capture device, local renderer and run state it is told.
 */
public class GIPSVideo {

	private String captureDevice;
	private Canvas localRenderer;
	private boolean running;

	public String getVersion() {
		return "stand-in (no native video engine)"; //$NON-NLS-1$
	}

	public List<String> getCaptureDevices() {
		List<String> devices = new ArrayList<String>();
		for (String device : System.getProperty("gips.video.captureDevices", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (device.trim().length() > 0) {
				devices.add(device.trim());
			}
		}
		return devices;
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
