/*
 * Gives the share code its host and viewer implementations, so callers hold only the Host and
 * Viewer interfaces; each call returns a new object.
 */
package com.ibm.collaboration.realtime.appshare;

import com.ibm.collaboration.realtime.appshare.host.HostImpl;
import com.ibm.collaboration.realtime.appshare85tk.Viewer85;

/**
 * Creates the hosts and viewers of screen shares.
 */
public class AppshareFactory {
	public static Host createHost() {
		return new HostImpl();
	}

	public static Viewer createViewer() {
		return new Viewer85();
	}
}
