/*
 * Compares two row-major captures of the same size and reports whether anything changed and which
 * outer edges the changes reach, so that a region's neighbours can be checked too.
 */
package com.ibm.collaboration.realtime.appshare.host.awt;

import com.ibm.collaboration.realtime.appshare.spi.ChangeDetector;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

/**
 * Compares two captures pixel by pixel and notes which edges the changes touch.
 */
public class PixelChangeDetector implements ChangeDetector {
	public ImageDifference compare(int[] before, int[] after, int width, int height) {
		boolean changed = false, north = false, east = false, south = false, west = false;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Both arrays use the index y * width + x, so they must have the same width and at
				// least width * height entries.
				if (before[y * width + x] != after[y * width + x]) {
					changed = true;
					// Each flag is set once any changed pixel lies on that edge. In a 4-by-3
					// capture, a change at x 3, y 0 sets north and east only.
					north |= y == 0;
					south |= y == height - 1;
					west |= x == 0;
					east |= x == width - 1;
				}
			}
		}
		// Returning null for identical captures is what DefaultRegion reads as no change.
		return changed ? new ImageDifference(north, east, south, west) : null;
	}
}
