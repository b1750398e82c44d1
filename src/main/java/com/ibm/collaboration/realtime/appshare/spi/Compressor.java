/*
 * Turns a width-by-height block of captured pixels into bytes for sending.
 */
package com.ibm.collaboration.realtime.appshare.spi;

import java.io.IOException;

/**
 * Encodes captured pixels for sending.
 */
public interface Compressor {
	byte[] compress(int[] pixels, int width, int height) throws IOException;
}
