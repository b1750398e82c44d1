/*
 * Runs two ICE agents in one program, with candidate gathering limited to the loopback interface.
 * Side records every listener callback as a string in a queue. The tests read the queue in order,
 * so a missing event fails as a null after a timeout. The helper offer builds and starts a session
 * with components 1 and 2. The helper answer does the same but gets the offerer's candidates up
 * front. Each test then swaps credentials, hands the answerer's candidates to the offerer, starts
 * the checks on both sides and waits for "ready" before sending data. Other tests cover session
 * pooling after close, a Lite session with IPv6, and a failed negotiation against a peer that
 * never replies.
 */
package com.ibm.ice;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceFactory;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.utils.TransportType;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
public class IceLoopbackTest {

	/**
	 * Shared with TurnRelayTest, which copies these settings before adding its own;
	 * "ice.interfaces" keeps gathering on the interface named "lo".
	 */
	public static final Properties PROPS = new Properties();
	static {
		PROPS.setProperty("ice.interfaces", "lo");
	}

	/** One side: records the events the ICE SDK reports. */
	public static class Side implements IceSessionListener, MediaSessionListener {
		/**
		 * Events are "started", "ready", "failed" or "component:text", for example "2:rtcp"; add
		 * throws IllegalStateException if 100 events pile up unread.
		 */
		final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(100);
		public IceSession session;
		public MediaSession media;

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
			// Decoding consumes the buffer's remaining bytes, so the text is exactly the payload
			// that was sent.
			events.add(componentId + ":" + StandardCharsets.UTF_8.decode(data));
		}

		public Object next() throws InterruptedException {
			// Waits at most 15 seconds and then returns null, so a missing event fails the
			// following assertEquals instead of hanging the test.
			return events.poll(15, TimeUnit.SECONDS);
		}

		/** The local candidates as the peer would read them from the signalling. */
		List<ICandidate> candidates() {
			List<ICandidate> list = new ArrayList<ICandidate>();
			// Each local candidate is copied into a UDP remote candidate with the same address,
			// component, priority, foundation and type, standing in for what signalling would
			// carry to the peer.
			for (ICandidate c : media.getLocalCandidateList()) {
				list.add(IceFactory.getInstance().createRemoteCandidate(c.getAddress(), TransportType.UDP,
						c.getComponentId(), c.getPriority(), c.getFoundation(), c.getCandidateType()));
			}
			return list;
		}
	}

	/**
	 * Each side needs the other's username and password before startIceProcess, so credentials are
	 * set in both directions.
	 */
	static void exchangeCredentials(Side a, Side b) {
		a.session.setRemoteCredentials(b.session.getLocalUserName(), b.session.getLocalPassword());
		b.session.setRemoteCredentials(a.session.getLocalUserName(), a.session.getLocalPassword());
	}

	static Side offer(IceSupportMode mode) throws Exception {
		Side s = new Side();
		// Full mode uses createIceSession; Lite mode binds the session to the loopback address
		// instead.
		s.session = mode == IceSupportMode.Full
				? IceFactory.getInstance().createIceSession(s, mode, null, PROPS)
				: IceFactory.getInstance().createIceSessionLite(s, InetAddress.getLoopbackAddress(), PROPS);
		// The offerer's media session starts without remote candidates; they are supplied later
		// through setRemoteCandidates once the answerer has gathered its own.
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
		// The answerer learns the offerer's candidates and mode at creation, so only the offerer
		// still needs the answer's candidates afterwards.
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
		// The offerer gets these only now, because the answerer's candidates exist only after its
		// startSession has reported "started".
		a.media.setRemoteCandidates(b.candidates(), IceSupportMode.Full);
		b.session.startIceProcess();
		a.session.startIceProcess();
		assertEquals("ready", a.next());
		assertEquals("ready", b.next());

		a.media.sendData(2, StandardCharsets.UTF_8.encode("rtcp"));
		b.media.sendData(1, StandardCharsets.UTF_8.encode("rtp"));
		assertEquals("2:rtcp", b.next());
		assertEquals("1:rtp", a.next());
		// The address b selected locally must equal the address a selected as the remote
		// candidate, so both agents agree on the path.
		assertEquals(b.media.getSelectedCandidateList().get(1).getAddress(),
				a.media.getSelectedRemoteCanidate(1).getAddress());

		// teardown frees the sockets and hands the session back to the pool
		InetSocketAddress used = a.media.getSelectedCandidateList().get(1).getAddress();
		// Both sessions are closed before the port probe below, because the probe only passes once
		// no agent holds the address.
		a.session.closeIceSession();
		b.session.closeIceSession();
		// the agent's selector thread closes the channels: allow it a moment
		for (int i = 0;; i++) {
			try {
				new DatagramSocket(used).close();
				break;
			} catch (java.net.BindException e) {
				if (i == 20) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Closed sessions go back to a pool, so the next session the factory creates must be one
		// of the two just closed.
		IceSession reused = IceFactory.getInstance().createIceSession(new Side(), IceSupportMode.Full, null, PROPS);
		assertTrue(reused == a.session || reused == b.session);
	}

	@Test
	void aSessionClosedBeforeAnyMediaGoesBackToThePool() {
		// A session closed before any media session was created must also return to the pool, so
		// the next creation hands back the same instance.
		IceSession unused = IceFactory.getInstance().createIceSession(new Side(), IceSupportMode.Full, null, PROPS);
		unused.closeIceSession();
		IceSession next = IceFactory.getInstance().createIceSession(new Side(), IceSupportMode.Full, null, PROPS);
		// Closing the second one too leaves the pool as this test found it.
		next.closeIceSession();
		assertSame(unused, next);
	}

	@Test
	void liteSessionWithIpv6EnabledStarts() throws Exception {
		Side s = new Side();
		s.session = IceFactory.getInstance().createIceSessionLite(s, InetAddress.getLoopbackAddress(), PROPS);
		// The final true asks for IPv6; there is a single component, and the test only checks that
		// the session starts.
		s.media = s.session.createMediaSession("audio", s, new int[] { 1 }, null, true);
		s.session.startSession();
		assertEquals("started", s.next());
		s.session.closeIceSession();
	}

	@Test
	void liteAnswererIsNominatedByFullOfferer() throws Exception {
		Side full = offer(IceSupportMode.Full);
		Side lite = answer(IceSupportMode.Lite, full, IceSupportMode.Full);
		exchangeCredentials(full, lite);
		// The Full offerer is told the answerer is Lite, so the offerer drives the checks and the
		// nomination.
		full.media.setRemoteCandidates(lite.candidates(), IceSupportMode.Lite);
		lite.session.startIceProcess();
		full.session.startIceProcess();
		assertEquals("ready", full.next());
		assertEquals("ready", lite.next());
		// Data from the Lite side reaching the Full side proves the nominated pair works in both
		// directions.
		lite.media.sendData(1, StandardCharsets.UTF_8.encode("lite"));
		assertEquals("1:lite", full.next());
	}

	@Test
	void negotiationFailsWhenThePeerNeverAnswers() throws Exception {
		// The silent socket is bound but never reads or replies, so every connectivity check sent
		// to it goes unanswered.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Side a = offer(IceSupportMode.Full);
			// Invented credentials; no peer ever verifies them.
			a.session.setRemoteCredentials("peer", "peerpasswordpeerpassword");
			List<ICandidate> peer = new ArrayList<ICandidate>();
			// Adds one host candidate per component, both at the silent socket, each with its own
			// priority.
			for (int comp = 1; comp <= 2; comp++) {
				peer.add(IceFactory.getInstance().createRemoteCandidate((InetSocketAddress) silent.getLocalSocketAddress(),
						TransportType.UDP, comp, 2130706431L - comp, 1, CandidateType.host));
			}
			a.media.setRemoteCandidates(peer, IceSupportMode.Full);
			a.session.startIceProcess();
			// With no answers at all, the session must report "failed" within next()'s 15 second
			// wait.
			assertEquals("failed", a.next());
			a.session.closeIceSession();
		}
	}
}
