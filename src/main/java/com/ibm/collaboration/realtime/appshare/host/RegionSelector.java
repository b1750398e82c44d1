/*
 * Declares the object that hands the grabber its grid cells pass by pass. Because it extends
 * RegionChangeListener, the regions it hands out can report their comparisons back to it. Whether
 * a pass has ended and whether it found an update are its own state.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.CaptureArea;

/**
 * Decides which region of the grid the grabber captures next.
 */
public interface RegionSelector extends RegionChangeListener {
	void init(ClassConfiguration configuration, CaptureArea captureArea);

	void destroy();

	void reset(CaptureArea captureArea);

	boolean supportsTransactions();

	boolean isEndOfPass();

	void startNewPass();

	Region getNextRegion();

	boolean isUpdateFoundThisPass();
}
