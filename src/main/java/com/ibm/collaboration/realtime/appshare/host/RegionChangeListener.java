/*
 * Declares the callback through which a region reports each comparison, including the ones that
 * found no change.
 */
package com.ibm.collaboration.realtime.appshare.host;

import com.ibm.collaboration.realtime.appshare.spi.ImageDifference;

public interface RegionChangeListener {
	/** difference is null when the region did not change. */
	void regionCompared(Region region, ImageDifference difference);
}
