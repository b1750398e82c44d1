/*
 * Before each test, starts a coturn server on a free loopback UDP port with authentication off and
 * loopback peers allowed. The ICE properties copy IceLoopbackTest's loopback-only settings and add
 * this server's host and port, so gathering yields a relay candidate. The tests reuse
 * IceLoopbackTest.Side and its helpers. One test relays data both ways between a relay candidate
 * and a plain UDP socket. Another opens and closes two relayed connections on one TURN connection.
 * The last brings two Full agents to ready with the TURN server in play. After each test the
 * server process is destroyed; without coturn installed, every test is skipped.
 */
package com.ibm.ice;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceFactory;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.candidates.LocalRelayedCandidate;
import com.ibm.ice.connections.IceRelayedConnection;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TURN through Debian's coturn, started by the test on loopback. */
class TurnRelayTest {

	@Test
	void iceGathersRelayCandidateAndRelaysBothWays() throws Exception {
		// This plain socket plays a peer outside ICE, reached only through the TURN relay.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			IceLoopbackTest.Side side = new IceLoopbackTest.Side();
			// props is rebuilt for each test in startTurnServer and names this test's coturn port.
			side.session = com.ibm.ice.api.IceFactory.getInstance().createIceSession(side, IceSupportMode.Full, null,
					props);
			side.media = side.session.createMediaSession("audio", side, new int[] { 1 }, null, false);
			side.session.startSession();
			assertEquals("started", side.next());
			LocalRelayedCandidate relay = null;
			// Keeps the last relay candidate found; null means gathering produced no relay
			// candidate.
			for (ICandidate c : side.media.getLocalCandidateList()) {
				if (c.getCandidateType() == CandidateType.relay) {
					relay = (LocalRelayedCandidate) c;
				}
			}
			assertNotNull(relay, "no relay candidate");

			BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
			// Opens a relayed connection to the peer's address through the TURN connection behind
			// the relay candidate.
			IceRelayedConnection relayed = new IceRelayedConnection((InetSocketAddress) peer.getLocalSocketAddress(),
					relay.getTurnConnection());
			relayed.setDataListener(data -> received.add(StandardCharsets.UTF_8.decode(data).toString()));
			Thread.sleep(300); // CreatePermission round trip
			assertTrue(relayed.isConnectionActive());
			relayed.send(StandardCharsets.UTF_8.encode("to peer"));
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			peer.setSoTimeout(5000);
			peer.receive(packet);
			assertEquals("to peer", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			// The peer sees the packet come from the relay candidate's address, which is coturn's
			// relayed port, not the agent's own socket.
			assertEquals(relay.getAddress(), packet.getSocketAddress());

			// 9 is the byte length of "to client"; sending to the relay address makes coturn
			// forward the packet to the agent.
			peer.send(new DatagramPacket("to client".getBytes(StandardCharsets.UTF_8), 9, relay.getAddress()));
			// The relayed connection's data listener hands the decoded text to this queue.
			assertEquals("to client", received.poll(5, TimeUnit.SECONDS));
			relayed.close();
			side.session.closeIceSession();
		}
	}

	@Test
	void twoRelayedConnectionsToOnePeerBothClose() throws Exception {
		IceLoopbackTest.Side side = new IceLoopbackTest.Side();
		side.session = IceFactory.getInstance().createIceSession(side, IceSupportMode.Full, null, props);
		side.media = side.session.createMediaSession("audio", side, new int[] { 1 }, null, false);
		side.session.startSession();
		assertEquals("started", side.next());
		// Nothing listens at this address; the test only checks that creating and closing the
		// connections succeeds.
		InetSocketAddress peer = new InetSocketAddress(InetAddress.getLoopbackAddress(), 9);
		for (ICandidate c : side.media.getLocalCandidateList()) {
			if (c.getCandidateType() == CandidateType.relay) {
				// Two relayed connections to the same peer share one TURN connection, and closing
				// both in turn must not throw.
				IceRelayedConnection first = new IceRelayedConnection(peer, ((LocalRelayedCandidate) c).getTurnConnection());
				IceRelayedConnection second = new IceRelayedConnection(peer, ((LocalRelayedCandidate) c).getTurnConnection());
				first.close();
				second.close();
			}
		}
		side.session.closeIceSession();
	}

	@Test
	void fullAgentsWithTurnServerGetReadyAndCarryData() throws Exception {
		// the first round loads the classes; in the others both sessions are made within one
		// millisecond, so their work schedulers tick together and each side's check crosses the other's
		for (int round = 0; round < 4; round++) {
			// Spins until the millisecond clock ticks, so both sessions are created at the start
			// of a fresh millisecond, as the comment above explains.
			long ms = System.currentTimeMillis();
			while (System.currentTimeMillis() == ms) {
			}
			IceLoopbackTest.Side a = new IceLoopbackTest.Side(), b = new IceLoopbackTest.Side();
			a.session = IceFactory.getInstance().createIceSession(a, IceSupportMode.Full, null, props);
			b.session = IceFactory.getInstance().createIceSession(b, IceSupportMode.Full, null, props);
			a.media = a.session.createMediaSession("audio", a, new int[] { 1, 2 }, null, false);
			a.session.startSession();
			assertEquals("started", a.next());
			b.media = b.session.createMediaSession("audio", b, new int[] { 1, 2 }, null, a.candidates(),
					IceSupportMode.Full, false);
			b.session.startSession();
			assertEquals("started", b.next());
			IceLoopbackTest.exchangeCredentials(a, b);
			a.media.setRemoteCandidates(b.candidates(), IceSupportMode.Full);
			b.session.startIceProcess();
			a.session.startIceProcess();
			// Polls directly with a 5 second limit instead of next()'s 15 seconds.
			assertEquals("ready", a.events.poll(5, TimeUnit.SECONDS));
			assertEquals("ready", b.events.poll(5, TimeUnit.SECONDS));
			a.media.sendData(1, StandardCharsets.UTF_8.encode("rtp"));
			b.media.sendData(2, StandardCharsets.UTF_8.encode("rtcp"));
			assertEquals("1:rtp", b.next());
			assertEquals("2:rtcp", a.next());
			a.session.closeIceSession();
			b.session.closeIceSession();
		}
	}

	private Process turn;
	private Properties props;

	/** coturn on a free loopback port, and the ICE settings that name it. */
	@BeforeEach
	void startTurnServer() throws Exception {
		// The assumption skips the test rather than failing it when the coturn binary is missing.
		assumeTrue(new File("/usr/bin/turnserver").canExecute(), "coturn is not installed");
		int port;
		// Binding port 0 makes the system pick a free port; the probe is closed before coturn
		// starts, so coturn can take that port.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		turn = new ProcessBuilder("/usr/bin/turnserver", "-n", "--no-auth", "--no-cli", "--no-tls",
				"--no-dtls", "--allow-loopback-peers", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1",
				"--listening-port=" + port, "--min-port=49152", "--max-port=65535", "--log-file=stdout")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		props = new Properties();
		// Copies the shared static settings, so adding the TURN host and port never changes
		// IceLoopbackTest.PROPS.
		props.putAll(IceLoopbackTest.PROPS);
		props.setProperty("av.TurnServerUdpHost", "127.0.0.1");
		props.setProperty("av.TurnServerUdpPort", String.valueOf(port));
		Thread.sleep(500); // let coturn bind
	}

	@AfterEach
	void stopTurnServer() throws Exception {
		// turn is still null when the assumption skipped the test before the process started.
		if (turn != null) {
			turn.destroy();
			// Waits at most five seconds for coturn to exit after being destroyed.
			turn.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
