/*
 * Declares the factory that builds grid cells from a row and column, a pixel rectangle and the
 * cell's Neighbors.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

public interface RegionFactory {
	/** SelectorBase passes the grid cell first, then the rectangle. */
	Region createRegion(int row, int column, int x, int y, int width, int height, Neighbors neighbors);
}
