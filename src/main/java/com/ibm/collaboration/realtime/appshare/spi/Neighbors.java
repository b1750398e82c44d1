/*
 * Works out from a region's grid cell which neighbors exist, and filters a change so that only
 * edges with a neighbor beyond them count.
 */
package com.ibm.collaboration.realtime.appshare.spi;

/**
 * Which sides of a region in the grid border another region.
 */
public class Neighbors {
	private final boolean north;
	private final boolean east;
	private final boolean south;
	private final boolean west;

	/**
	 * For row 0, column 2 of a 3 by 3 grid: north is false, south true, west true and east false.
	 */
	public Neighbors(int row, int column, int rows, int columns) {
		north = row > 0;
		south = row < rows - 1;
		west = column > 0;
		east = column < columns - 1;
	}

	/**
	 * Keeps only the changed edges that border another region, or null when none changed at
	 * all.
	 */
	public ImageDifference restrict(ImageDifference d) {
		if (d == null)
			return null;
		// The result is never null for a non-null input, but all of its edges may be false.
		return new ImageDifference(north && d.isNorthChanged(), east && d.isEastChanged(),
				south && d.isSouthChanged(), west && d.isWestChanged());
	}
}
