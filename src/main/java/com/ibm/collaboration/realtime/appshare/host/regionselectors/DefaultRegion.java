/*
 * Implements a grid cell that captures its fixed rectangle, compares it with the pixels it last
 * sent and reports the result, masked by its Neighbors, to the listener. Only when something
 * changed does it keep the new pixels and return an encoded image update. The update's position is
 * shifted by the tracked capture area's origin, so it lies relative to the share rather than the
 * screen. The capturer, detector, compressor and tracker all come from the configuration, which
 * must be set before getUpdate.
 */
package com.ibm.collaboration.realtime.appshare.host.regionselectors;

import com.ibm.collaboration.realtime.appshare.CaptureArea;
import com.ibm.collaboration.realtime.appshare.host.ClassConfiguration;
import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.RegionChangeListener;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;
import com.ibm.collaboration.realtime.appshare.spi.Neighbors;

import java.io.IOException;

/**
 * A cell of the capture grid: captures its rectangle with the configuration's capturer, compares
 * it with what it sent last and, when it changed, encodes it into an image update placed
 * relative to the tracked share area.
 */
public class DefaultRegion implements Region {
	private final int row;
	private final int column;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final Neighbors neighbors;
	private RegionChangeListener listener;
	private ClassConfiguration configuration;
	/**
	 * The pixels of the last update returned; null until the first getUpdate, which therefore
	 * always reports a change.
	 */
	private int[] sent;

	public DefaultRegion(int row, int column, int x, int y, int width, int height, Neighbors neighbors) {
		this.row = row;
		this.column = column;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.neighbors = neighbors;
	}

	public void setChangeListener(RegionChangeListener listener) {
		this.listener = listener;
	}

	public void setServiceContainer(ClassConfiguration configuration) {
		this.configuration = configuration;
	}

	public Update getUpdate() throws IOException {
		int[] pixels = configuration.getCapturer().capture(x, y, width, height);
		// the first capture counts as a change on every side
		ImageDifference difference = sent == null ? new ImageDifference(true, true, true, true)
				: configuration.getChangeDetector().compare(sent, pixels, width, height);
		if (listener != null)
			listener.regionCompared(this, neighbors.restrict(difference));
		if (difference == null)
			return null;
		// Stored only when an update goes out, so the next comparison is against what viewers last
		// received rather than the last capture.
		sent = pixels;
		CaptureArea area = configuration.getAppTracker() == null ? null
				: configuration.getAppTracker().getCurrentlyTrackedCaptureArea();
		// The position is made relative to the tracked area; a region at 300, 200 in an area
		// starting at 100, 50 is sent at 200, 150, and with no tracker or area the screen position
		// is sent.
		return new Update(configuration.getCompressor().compress(pixels, width, height),
				x - (area == null ? 0 : area.getX()), y - (area == null ? 0 : area.getY()), row, column);
	}
}
