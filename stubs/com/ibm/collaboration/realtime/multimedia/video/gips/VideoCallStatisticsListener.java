package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's listener of a video call's rate statistics.
 */
public interface VideoCallStatisticsListener {
	public void updatedVideoCallStatistics(VideoCallStatistics statistics);
}
