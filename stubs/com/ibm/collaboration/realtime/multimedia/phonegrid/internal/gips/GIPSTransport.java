package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the voice engine's RTP transport: one UDP socket bound to a local address, one
 * transport per address. A failed bind (the port is taken) is kept and reported by hasException,
 * and such a transport is not kept.
 */
public class GIPSTransport {

	private static final Map<InetSocketAddress, GIPSTransport> transports = new HashMap<InetSocketAddress, GIPSTransport>();

	private final InetSocketAddress address;
	private DatagramSocket socket;
	private IOException exception;

	private GIPSTransport(InetSocketAddress address, int trafficClass) {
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

	public static GIPSTransport getInstance(InetSocketAddress address, int trafficClass, boolean audio) {
		synchronized (transports) {
			GIPSTransport t = transports.get(address);
			if (t == null) {
				t = new GIPSTransport(address, trafficClass);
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

	public InetSocketAddress getInetSocketAddress() {
		return address;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void destroy() {
		synchronized (transports) {
			transports.remove(address);
		}
		if (socket != null) {
			socket.close();
		}
	}

	static void destroyAll() {
		ArrayList<GIPSTransport> all;
		synchronized (transports) {
			all = new ArrayList<GIPSTransport>(transports.values());
		}
		for (GIPSTransport t : all) {
			t.destroy();
		}
	}
}
