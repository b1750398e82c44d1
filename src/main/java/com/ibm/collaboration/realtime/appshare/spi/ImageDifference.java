/*
 * Immutable record of which of a region's four edges a detected change touches; Neighbors.restrict
 * narrows it to the edges that have a region beyond them.
 */
package com.ibm.collaboration.realtime.appshare.spi;

/**
 * A change found in a region, with the edges of the region that the change touches.
 */
public class ImageDifference {
	private final boolean north;
	private final boolean east;
	private final boolean south;
	private final boolean west;

	public ImageDifference(boolean north, boolean east, boolean south, boolean west) {
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	public boolean isNorthChanged() {
		return north;
	}

	public boolean isEastChanged() {
		return east;
	}

	public boolean isSouthChanged() {
		return south;
	}

	public boolean isWestChanged() {
		return west;
	}

	/** True when the change reaches an edge, so the regions beyond it may have changed too. */
	public boolean isOuterChange() {
		// For example, a change touching only the east edge gives true, while one that touches no
		// edge gives false.
		return north || east || south || west;
	}
}
