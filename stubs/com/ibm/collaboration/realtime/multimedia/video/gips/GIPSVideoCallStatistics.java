package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's call statistics: the key frames a channel was told to send.
 */
public class GIPSVideoCallStatistics {

	private final int keyFramesSent;

	GIPSVideoCallStatistics(int keyFramesSent) {
		this.keyFramesSent = keyFramesSent;
	}

	public int getKeyFramesSent() {
		return keyFramesSent;
	}

	public String toString() {
		return "keyFramesSent=" + keyFramesSent; //$NON-NLS-1$
	}
}
