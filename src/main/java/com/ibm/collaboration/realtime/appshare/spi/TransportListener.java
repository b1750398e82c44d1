/*
 * Gets a transport's received data with the sender id, and disconnects.
 */
package com.ibm.collaboration.realtime.appshare.spi;

public interface TransportListener {
	void deliverData(byte[] data, String fromID) throws MessageFormatException;

	void disconnected(int reason);
}
