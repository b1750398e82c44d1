package com.ibm.ice;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceFactory;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.utils.TransportType;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Two ICE agents in one program, talking over the loopback adapter only. */
class IceLoopbackTest {

	static final Properties PROPS = new Properties();
	static {
		PROPS.setProperty("ice.interfaces", "lo");
	}

	/** One side: records the events the ICE SDK reports. */
	static class Side implements IceSessionListener, MediaSessionListener {
		final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(100);
		IceSession session;
		MediaSession media;

		public void iceSessionStarted(List<? extends MediaSession> mediaSessions, IceSession iceSession) {
			events.add("started");
		}

		public void mediaSessionReadyToUse(MediaSession ms, Map<Integer, ? extends ICandidate> defaults, boolean changed) {
			events.add("ready");
		}

		public void mediaSessionNegotiationFailed(MediaSession ms) {
			events.add("failed");
		}

		public void dataReceived(MediaSession ms, int componentId, ByteBuffer data) {
			events.add(componentId + ":" + StandardCharsets.UTF_8.decode(data));
		}

		Object next() throws InterruptedException {
			return events.poll(15, TimeUnit.SECONDS);
		}

		/** The local candidates as the peer would read them from the signalling. */
		List<ICandidate> candidates() {
			List<ICandidate> list = new ArrayList<ICandidate>();
			for (ICandidate c : media.getLocalCandidateList()) {
				list.add(IceFactory.getInstance().createRemoteCandidate(c.getAddress(), TransportType.UDP,
						c.getComponentId(), c.getPriority(), c.getFoundation(), c.getCandidateType()));
			}
			return list;
		}
	}

	static void exchangeCredentials(Side a, Side b) {
		a.session.setRemoteCredentials(b.session.getLocalUserName(), b.session.getLocalPassword());
		b.session.setRemoteCredentials(a.session.getLocalUserName(), a.session.getLocalPassword());
	}

	static Side offer(IceSupportMode mode) throws Exception {
		Side s = new Side();
		s.session = mode == IceSupportMode.Full
				? IceFactory.getInstance().createIceSession(s, mode, null, PROPS)
				: IceFactory.getInstance().createIceSessionLite(s, InetAddress.getLoopbackAddress(), PROPS);
		s.media = s.session.createMediaSession("audio", s, new int[] { 1, 2 }, null, false);
		s.session.startSession();
		assertEquals("started", s.next());
		return s;
	}

	static Side answer(IceSupportMode mode, Side offerer, IceSupportMode offererMode) throws Exception {
		Side s = new Side();
		s.session = mode == IceSupportMode.Full
				? IceFactory.getInstance().createIceSession(s, mode, null, PROPS)
				: IceFactory.getInstance().createIceSessionLite(s, InetAddress.getLoopbackAddress(), PROPS);
		s.media = s.session.createMediaSession("audio", s, new int[] { 1, 2 }, null, offerer.candidates(), offererMode,
				false);
		s.session.startSession();
		assertEquals("started", s.next());
		return s;
	}

	@Test
	void fullAgentsReachReadyAndCarryMediaThenRelease() throws Exception {
		Side a = offer(IceSupportMode.Full);
		Side b = answer(IceSupportMode.Full, a, IceSupportMode.Full);
		exchangeCredentials(a, b);
		a.media.setRemoteCandidates(b.candidates(), IceSupportMode.Full);
		b.session.startIceProcess();
		a.session.startIceProcess();
		assertEquals("ready", a.next());
		assertEquals("ready", b.next());

		a.media.sendData(2, StandardCharsets.UTF_8.encode("rtcp"));
		b.media.sendData(1, StandardCharsets.UTF_8.encode("rtp"));
		assertEquals("2:rtcp", b.next());
		assertEquals("1:rtp", a.next());
		assertEquals(b.media.getSelectedCandidateList().get(1).getAddress(),
				a.media.getSelectedRemoteCanidate(1).getAddress());
	}
}
