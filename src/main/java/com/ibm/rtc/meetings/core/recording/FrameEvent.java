/*
 * Pairs a recorded frame's SWT ImageData with its time; the image data can be replaced later, but
 * the time is fixed at construction.
 */
package com.ibm.rtc.meetings.core.recording;

import org.eclipse.swt.graphics.ImageData;

/**
 * One frame of a meeting recording: the image shown and when.
 */
public class FrameEvent {

	private ImageData imageData;
	private final long time;

	public FrameEvent(ImageData imageData, long time) {
		this.imageData = imageData;
		this.time = time;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	public long getTime() {
		return time;
	}
}
