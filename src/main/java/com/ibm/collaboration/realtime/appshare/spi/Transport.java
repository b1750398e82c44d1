/*
 * Moves encoded message bytes between the host and its viewers, and reports received data to
 * TransportListeners.
 */
package com.ibm.collaboration.realtime.appshare.spi;

import java.io.IOException;

/**
 * Carries the encoded messages of a share between the host and its viewers.
 */
public interface Transport {
	void init() throws IOException;

	void sendData(byte[] data) throws IOException;

	void destroy();

	void addTransportListener(TransportListener listener);
}
