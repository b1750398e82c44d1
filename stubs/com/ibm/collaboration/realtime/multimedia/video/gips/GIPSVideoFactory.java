package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's factory: the one engine instance.
 */
public class GIPSVideoFactory {

	private static final GIPSVideo VIDEO = new GIPSVideo();

	public static GIPSVideo getGipsVideo() {
		return VIDEO;
	}
}
