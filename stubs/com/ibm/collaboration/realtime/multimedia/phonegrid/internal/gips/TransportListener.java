package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.net.InetSocketAddress;

/**
 * Stand-in for the voice engine's transport callback: packets received and sent on a transport's
 * address.
 */
public interface TransportListener {

	void audioReceived(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len);

	void audioReceiveStreamChanged(InetSocketAddress rcvAddress, long previousSSRC, long newSSRC);

	void videoReceived(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len);

	void videoReceiveStreamChanged(InetSocketAddress rcvAddress, long previousSSRC, long newSSRC);

	void videoPacketsOverflowed(InetSocketAddress rcvAddress, long ssrc, int lastVideoSenderPacketIndex);

	void sentRTPDatagramPacket(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len);
}
