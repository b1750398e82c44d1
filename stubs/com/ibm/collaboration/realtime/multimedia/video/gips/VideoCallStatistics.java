package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's rate statistics of a video call (bits and frames per second).
 */
public interface VideoCallStatistics {
	public int getIncomingBitrate();

	public int getIncomingFramerate();

	public int getOutgoingBitrate();

	public int getOutgoingFramerate();
}
