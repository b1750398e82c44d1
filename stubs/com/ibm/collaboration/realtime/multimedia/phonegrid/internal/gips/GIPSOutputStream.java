package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.io.OutputStream;

/**
 * Stand-in for the voice engine's recording sink that writes a channel's recorded audio to a
 * stream; without a sound device nothing is recorded into it.
 */
public class GIPSOutputStream {

	private final OutputStream out;
	private final GIPSChannel channel;

	public GIPSOutputStream(OutputStream out, GIPSChannel channel) {
		this.out = out;
		this.channel = channel;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public GIPSChannel getChannel() {
		return channel;
	}
}
