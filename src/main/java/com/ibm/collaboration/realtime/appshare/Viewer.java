/*
 * Viewer side of a share: it checks a meeting for a share, init connects it to the host, and data
 * listeners receive the decoded pictures until destroy.
 */
package com.ibm.collaboration.realtime.appshare;

import java.io.IOException;

/**
 * Shows what a host of a meeting shares.
 */
public interface Viewer {
	/** parms[0] is the meeting; true when it carries a screen share. */
	boolean isAppshareMeeting(Object[] parms);

	/** parms[0] is the meeting, parms[1] the host's address "host:port". */
	void init(Object[] parms) throws IOException;

	void addViewerDataListener(ViewerDataListener listener);

	void destroy();
}
