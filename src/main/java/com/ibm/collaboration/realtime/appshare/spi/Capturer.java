package com.ibm.collaboration.realtime.appshare.spi;

import java.io.IOException;

/**
 * Reads pixels from the screen.
 */
public interface Capturer {
	/** The RGB pixels of the rectangle, row by row. */
	int[] capture(int x, int y, int width, int height) throws IOException;
}
