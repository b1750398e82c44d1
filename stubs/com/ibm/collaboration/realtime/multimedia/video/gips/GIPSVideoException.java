package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's failure.
 */
public class GIPSVideoException extends Exception {

	private static final long serialVersionUID = 1L;

	public GIPSVideoException(String message) {
		super(message);
	}
}
