/*
 * A grid cell for RegionFactoryImpl that adds nothing to DefaultRegion; it captures, compares and
 * encodes exactly the same way.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

/**
 * The region built by RegionFactoryImpl; it captures and compares like DefaultRegion.
 */
public class RegionImpl extends DefaultRegion {
	public RegionImpl(int row, int column, int x, int y, int width, int height, Neighbors neighbors) {
		super(row, column, x, y, width, height, neighbors);
	}
}
