/*
 * Holds a rectangular capture area and divides it into a grid of regions of roughly
 * IDEAL_REGION_SIZE pixels or fewer. Each setArea call recomputes the grid's row and column
 * counts. The constructor flag chooses the layout: a single column of regions, or a grid with at
 * most ten rows.
 */
package com.ibm.collaboration.realtime.appshare;

public class CaptureArea {
	public static final int IDEAL_REGION_SIZE = 98000;

	private int rowCount = 0;
	private int columnCount = 0;
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private boolean allowDoubleDigitDimensions = false;

	public CaptureArea() {

	}

	public CaptureArea(boolean allowDouble) {
		allowDoubleDigitDimensions = allowDouble;
	}

	public CaptureArea(CaptureArea copy) {
		rowCount = copy.rowCount;
		columnCount = copy.columnCount;
		x = copy.x;
		y = copy.y;
		width = copy.width;
		height = copy.height;
		allowDoubleDigitDimensions = copy.allowDoubleDigitDimensions;
	}

	public void setArea(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;

		// Negative sizes are stored as their magnitude, while x and y are kept exactly as given.
		if (width >= 0) {
			this.width = width;
		} else {
			this.width = -width;
		}

		if (height >= 0) {
			this.height = height;
		} else {
			this.height = -height;
		}

		setRegionLayout();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRows() {
		return rowCount;
	}

	public int getColumns() {
		return columnCount;
	}

	private void setRegionLayout() {
		int regionCount = 1;
		int area = height * width;

		if (area > 0) {
			// This is ceiling division. For 1920x1080 the area is 2073600 pixels,
			// (2073600-1)/98000 is 21, so there are 22 regions. An area of zero, or a product that
			// overflows to zero or below, keeps a single region.
			regionCount = 1 + ((area - 1) / IDEAL_REGION_SIZE);
		}

		if (allowDoubleDigitDimensions) {
			columnCount = 1;
			rowCount = regionCount;
		} else {
			// Columns are ceil(regions/10) and rows are ceil(regions/columns), so rows never
			// exceed ten. For example, 22 regions give 3 columns and 8 rows, and those 24 cells
			// cover all 22 regions.
			columnCount = 1 + ((regionCount - 1) / 10);
			rowCount = 1 + ((regionCount - 1) / columnCount);
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean areEqual = false;

		// allowDoubleDigitDimensions is not compared here, and hashCode also leaves it out, so the
		// two stay consistent.
		if (obj != null && obj instanceof CaptureArea) {
			CaptureArea compareTo = (CaptureArea) (obj);

			if (rowCount == compareTo.rowCount
					&& columnCount == compareTo.columnCount && x == compareTo.x
					&& y == compareTo.y && width == compareTo.width
					&& height == compareTo.height) {
				areEqual = true;
			}
		}

		return areEqual;
	}

	@Override
	public String toString() {
		StringBuilder retStr = new StringBuilder();

		retStr.append("CaptureArea [");
		retStr.append("RowCount:");
		retStr.append(this.rowCount);
		retStr.append(" ColumnCount:");
		retStr.append(this.columnCount);
		retStr.append(" x:");
		retStr.append(this.x);
		retStr.append(" y:");
		retStr.append(this.y);
		retStr.append(" width:");
		retStr.append(this.width);
		retStr.append(" height:");
		retStr.append(this.height);
		retStr.append("]");

		return retStr.toString();
	}

	@Override
	public int hashCode() {
		int hashCode = 17;

		hashCode = 37 * hashCode + rowCount;
		hashCode = 37 * hashCode + columnCount;
		hashCode = 37 * hashCode + x;
		hashCode = 37 * hashCode + y;
		hashCode = 37 * hashCode + width;
		hashCode = 37 * hashCode + height;

		return hashCode;
	}
}
