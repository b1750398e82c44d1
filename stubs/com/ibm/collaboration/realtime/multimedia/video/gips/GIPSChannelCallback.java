package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's channel callback, which a channel being rendered reports to; it
 * keeps the channel last given it and the listeners of its video statistics.
 */
public class GIPSChannelCallback {

	private static final GIPSChannelCallback INSTANCE = new GIPSChannelCallback();

	private volatile GIPSVideoChannel channel;
	private final java.util.List<VideoCallStatisticsListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<VideoCallStatisticsListener>();

	public static GIPSChannelCallback getInstance() {
		return INSTANCE;
	}

	void setVideoChannel(GIPSVideoChannel channel) {
		this.channel = channel;
	}

	public GIPSVideoChannel getVideoChannel() {
		return channel;
	}

	public void addVideoCallStatisticsListner(VideoCallStatisticsListener listener) {
		listeners.add(listener);
	}

	public void removeVideoCallStatisticsListener(VideoCallStatisticsListener listener) {
		listeners.remove(listener);
	}

}
