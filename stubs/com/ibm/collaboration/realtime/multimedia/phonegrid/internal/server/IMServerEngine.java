package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.server;

/**
 * Stand-in for the native voice/video engine's in-process media server: start only records that
 * it was asked for; it opens no device.
 */
public class IMServerEngine {

	private static volatile boolean started = false;

	public static void start() {
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}
}
