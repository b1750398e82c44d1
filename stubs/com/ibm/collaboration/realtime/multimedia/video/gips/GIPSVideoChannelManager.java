package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the video engine's channel table: creates channels, points them at their peer and
 * removes them.
 */
public class GIPSVideoChannelManager {

	private static final Map<Integer, GIPSVideoChannel> channels = new ConcurrentHashMap<Integer, GIPSVideoChannel>();
	private static final AtomicInteger ids = new AtomicInteger();

	public static GIPSVideoChannel createVideoChannel(int audioChannelId, GIPSVideoTransport transport, List codecs,
			String codecSpecificParameter, boolean conference, int pathId) {
		GIPSVideoChannel c = new GIPSVideoChannel(ids.incrementAndGet(), audioChannelId, transport, codecs);
		channels.put(c.getChannelId(), c);
		return c;
	}

	public static void assoicateVideoChannel(int channelId, String ipAddress, int port) {
		GIPSVideoChannel c = channels.get(channelId);
		if (c != null) {
			c.setSendingSocket(new java.net.InetSocketAddress(ipAddress, port));
		}
	}

	public static void removeVideoChannel(GIPSVideoChannel channel) {
		channels.remove(channel.getChannelId());
		channel.terminate();
	}
}
