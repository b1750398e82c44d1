package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's callback when it changes the send codec.
 */
public interface GIPSVideoCodecChangeListener {

	void sendVideoCodecChanged(GIPSVideoCodec newVideoCodec);
}
