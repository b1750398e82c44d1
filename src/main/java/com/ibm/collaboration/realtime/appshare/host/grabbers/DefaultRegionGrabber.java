package com.ibm.collaboration.realtime.appshare.host.grabbers;

import com.ibm.collaboration.realtime.appshare.host.Region;
import com.ibm.collaboration.realtime.appshare.host.Update;

import java.io.IOException;

/**
 * A default implementation of a Grabber that takes image updates from the
 * regions handed out by the RegionSelector, ending a transaction at the end
 * of each pass when the selector supports transactions.
 */
public class DefaultRegionGrabber extends AbstractGrabber {

	@Override
	public Update getImageUpdate() throws IOException {
		Update updateMessage = null;

		final Region region = null;
		// At the end of a pass in transaction mode this call reads no region; it yields at most an
		// end-transaction update and starts the next pass.
		if (getRegionSelector().supportsTransactions()
				&& getRegionSelector().isEndOfPass()) {
			if (getRegionSelector().isUpdateFoundThisPass()) {
				// don't send an end transaction if there were no updates
				updateMessage = Update.getEndTransactionUpdate();
			}
			getRegionSelector().startNewPass();

		} else {
			final Region nextRegion = getRegionSelector().getNextRegion();

			// A null region means there is no image update this call; run() still goes on to the
			// mouse update.
			if (nextRegion != null) {

				// get the region's update
				updateMessage = nextRegion.getUpdate();
			}
		}
		
		return updateMessage;
	}
}
