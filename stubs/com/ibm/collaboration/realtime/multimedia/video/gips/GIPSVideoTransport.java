package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video engine's RTP transport: one UDP socket bound to a local address, one
 * transport per address; a failed bind is reported by hasException and not kept.
 */
public class GIPSVideoTransport {

	private static final Map<InetSocketAddress, GIPSVideoTransport> transports = new HashMap<InetSocketAddress, GIPSVideoTransport>();

	private final InetSocketAddress address;
	private DatagramSocket socket;
	private IOException exception;

	private GIPSVideoTransport(InetSocketAddress address, int trafficClass) {
		this.address = address;
		try {
			socket = new DatagramSocket(address);
			if (trafficClass > 0) {
				socket.setTrafficClass(trafficClass);
			}
		} catch (IOException e) {
			exception = e;
		}
	}

	public static GIPSVideoTransport getInstance(InetSocketAddress address, int trafficClass) {
		synchronized (transports) {
			GIPSVideoTransport t = transports.get(address);
			if (t == null) {
				t = new GIPSVideoTransport(address, trafficClass);
				if (!t.hasException()) {
					transports.put(address, t);
				}
			}
			return t;
		}
	}

	public boolean hasException() {
		return exception != null;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void resetReceivingTransport() {
	}

	public void destroy() {
		synchronized (transports) {
			transports.remove(address);
		}
		if (socket != null) {
			socket.close();
		}
	}
}
