package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;
import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

/**
 * Base class that divides the capture area into a grid of regions and
 * listens for changes on them.
 */
public class SelectorBase implements RegionChangeListener {

	protected int regionCount = 0;

	protected RegionSelector regionSelector = null;

	protected ClassConfiguration classes = null;

	protected Region[] regions = null;

	protected CaptureArea captureArea;

	/**
	 * The index is not range-checked here, so an index outside 0..regions.length-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Region getRegion(final int index_) {
		if (regions == null) {
			throw new IllegalArgumentException(
					"regions[] is null.  Has reset(rows, columns) been called?");
		}
		return regions[index_];
	}

	public void setRegions(final Region[] regions_) {
		regions = regions_;
	}

	public void setRegionSelector(final RegionSelector regionSelector_) {
		regionSelector = regionSelector_;
	}

	public void setCaptureArea(final CaptureArea captureArea_) {
		// Keeps its own CaptureArea built from the argument rather than holding the caller's
		// instance.
		captureArea = new CaptureArea(captureArea_);
	}

	public CaptureArea getCaptureArea() {
		return captureArea;
	}

	public int getColumnCount() {
		return getCaptureArea().getColumns();
	}

	public int getRowCount() {
		return getCaptureArea().getRows();
	}

	public void init(final ClassConfiguration serviceContainer_,
			final CaptureArea captureArea_)

	{
		// The capture area is stored before the size check, so a rejected zero-sized area still
		// replaces the previous one.
		classes = serviceContainer_;
		if (serviceContainer_ == null) {
			throw new IllegalArgumentException(
					"serviceContainer is null.  Has setServiceConatiner() been called?");
		}
		setCaptureArea(captureArea_);
		if ((captureArea_.getWidth() == 0) || (captureArea_.getHeight() == 0)) {
			throw new IllegalArgumentException("capture area has not been set");
		}
		regions = setupRegions();
	}

	public void reset(final CaptureArea captureArea_) {

		setCaptureArea(captureArea_);
		if ((captureArea_.getWidth() == 0) || (captureArea_.getHeight() == 0)) {
			throw new IllegalArgumentException("capture area has not been set");
		}
		regions = setupRegions();
	}

	private Region[] setupRegions() {
		// Regions are stored row-major at row * columns + column; with 3 columns, row 1 column 2
		// is index 5.
		regionCount = (getRowCount() * getColumnCount());
		final Region[] regions = new Region[(getRowCount() * getColumnCount())];

		final int regionWidth = (captureArea.getWidth() / captureArea
				.getColumns());
		final int regionHeight = (captureArea.getHeight() / captureArea
				.getRows());

		// calculate the sizes for the last row / column. This is necessary
		// because
		// the width / height is being rounded down to integers which leaves
		// pixels off at the right and bottom edge. For example:
		// 11 pixels / 2 columns == 5.5 pixels per column.
		// The real division would result in 5 pixels on the left and 6 pixels
		// on the right.
		final int lastColumnWidth = captureArea.getWidth()
				- (regionWidth * (captureArea.getColumns() - 1));
		final int lastRowHeight = captureArea.getHeight()
				- (regionHeight * (captureArea.getRows() - 1));

		int x = captureArea.getX();
		int y = captureArea.getY();
		// Only the last row takes lastRowHeight; width, in contrast, is reset to regionWidth at
		// the start of every row.
		int height = regionHeight;

		for (int i = 0; i < getRowCount(); i++) {
			if (i == (getRowCount() - 1)) {
				height = lastRowHeight;
			}

			int width = regionWidth;
			for (int j = 0; j < getColumnCount(); j++) {
				if (j == (getColumnCount() - 1)) {
					// use width for last column
					width = lastColumnWidth;
				}

				final Neighbors neighbors = new Neighbors(i, j, getRowCount(),
						getColumnCount());
				final Region region = classes.getRegionFactory()
						.createRegion(i, j, x, y, width, height, neighbors);
				region.setChangeListener(this);
				region.setServiceContainer(classes);
				regions[(i * getColumnCount()) + j] = region;
				x += width;
			}
			// Each row starts again at the left edge, and y moves down by the height of the row
			// just built.
			x = captureArea.getX();
			y += height;
		}
		return regions;
	}

	public RegionSelector getRegionSelector() {
		return regionSelector;
	}

	/**
	 * Find the index of region_ in regions[].
	 */
	protected int getIndexForRegion(final Region region_) {
		Region r = null;
		int i = 0;
		// Matches by hashCode and returns regions.length when no region matches.
		for (i = 0; (i < regions.length)
				&& (getRegion(i).hashCode() != region_.hashCode()); i++) {
		}
		return i;
	}

	public void regionCompared(final Region region_,
			final ImageDifference imageDifference_) {

	}

	public int getRegionCount() {
		return regionCount;
	}

	public void setRegionCount(int regionCount) {
		this.regionCount = regionCount;
	}
}
