package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's channel callback, which a channel being rendered reports to; it
 * keeps the channel last given it.
 */
public class GIPSChannelCallback {

	private static final GIPSChannelCallback INSTANCE = new GIPSChannelCallback();

	private volatile GIPSVideoChannel channel;

	public static GIPSChannelCallback getInstance() {
		return INSTANCE;
	}

	void setVideoChannel(GIPSVideoChannel channel) {
		this.channel = channel;
	}

	public GIPSVideoChannel getVideoChannel() {
		return channel;
	}
}
