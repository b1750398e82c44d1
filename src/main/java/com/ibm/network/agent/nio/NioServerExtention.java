/*
 * Lets a server connection expose its underlying datagram channel.
 */
package com.ibm.network.agent.nio;

import java.nio.channels.DatagramChannel;

public interface NioServerExtention {
	DatagramChannel getDatagramChannel();
}
