/*
 * Declares one cell of the capture grid. A caller gives it a change listener and a configuration,
 * then calls getUpdate; DefaultRegion reads its configuration without a null check, so
 * setServiceContainer must come before the first getUpdate.
 */
package com.ibm.collaboration.realtime.appshare.host;

import java.io.IOException;

/**
 * One cell of the capture grid.
 */
public interface Region {
	void setChangeListener(RegionChangeListener listener);

	void setServiceContainer(ClassConfiguration configuration);

	/**
	 * Captures the region and reports the comparison to the change listener; returns the image
	 * update when the region changed since it was last sent, else null.
	 */
	Update getUpdate() throws IOException;
}
