package com.ibm.collaboration.realtime.appshare.spi;

/**
 * Compares two captures of one region.
 */
public interface ChangeDetector {
	/** The difference of the two captures, or null when they are the same. */
	ImageDifference compare(int[] before, int[] after, int width, int height);
}
