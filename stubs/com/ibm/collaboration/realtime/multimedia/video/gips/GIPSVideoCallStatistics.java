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

	/** The stand-in sends and receives no media: no packets, losses, jitter or round trip. */
	public int getFractionLost() {
		return 0;
	}

	public long getCumulativeLost() {
		return 0;
	}

	public long getJitter() {
		return 0;
	}

	public int getRTT() {
		return 0;
	}

	public int getPacketsSent() {
		return 0;
	}

	public int getPacketsReceived() {
		return 0;
	}

	public String toString() {
		return "keyFramesSent=" + keyFramesSent; //$NON-NLS-1$
	}
}
