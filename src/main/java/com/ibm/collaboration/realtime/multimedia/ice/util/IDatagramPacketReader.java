/*
 * The socket is passed to run rather than to a constructor, so the reader receives it only when
 * its thread starts.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util;

import java.net.DatagramSocket;

/**
 * Reads the packets of one media channel's socket on the thread ChannelPacketHandler starts;
 * pause and resume stop and restart the delivery.
 */
public interface IDatagramPacketReader {

	void run(DatagramSocket socket);

	void pause();

	void resume();
}
