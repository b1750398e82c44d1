/*
 * Starts an Agent and, for each transport type, opens a listening connection on a free loopback
 * port, connects a client to it, and checks one message and its echo. A shared Peer listener puts
 * decoded messages and close notices into a bounded queue. The test thread polls that queue with a
 * timeout, so results from the Agent's callbacks reach it without extra locking. Other tests cover
 * a bind to a port already in use, closing a server connection right after creating it, and a
 * refused TCP connect reaching the listener as a close.
 */
package com.ibm.network.agent.connectivity;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.utils.TransportType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The Agent with its default NIO factory: a ping and its echo over UDP and over TCP. */
class AgentLoopbackTest {

	/** Collects what arrives; echoes each message with an "echo:" prefix when asked to. */
	static class Peer implements ConnectionListener, ConnectivityListener {
		/**
		 * Holds at most 10 entries; add throws IllegalStateException once it is full, so each test
		 * drains it by polling.
		 */
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);
		final boolean echo;

		Peer(boolean echo) {
			this.echo = echo;
		}

		public void connectionCreated(ClientConnection connection) {
			// Each new connection the server side reports gets this peer as its listener, so its
			// data reaches onData.
			connection.setListener(this);
		}

		public void onConnected(ClientConnection connection) {
		}

		public void onData(ClientConnection connection, ByteBuffer data) {
			// Decoding consumes the buffer's remaining bytes, so the echo is built from the
			// decoded text rather than from the buffer.
			String text = StandardCharsets.UTF_8.decode(data).toString();
			got.add(text);
			if (echo) {
				connection.send(StandardCharsets.UTF_8.encode("echo:" + text));
			}
		}

		public void onSendCompleted(ClientConnection connection) {
		}

		public void onClosed(ClientConnection connection) {
			// A close is recorded as the text closed, which the refused-connection test waits for.
			got.add("closed");
		}
	}

	@Test
	void udpAndTcpEchoOverLoopback() throws Exception {
		Agent agent = new Agent(2);
		for (TransportType transport : TransportType.values()) {
			Peer server = new Peer(true);
			Peer client = new Peer(false);
			ServerConnection listening = agent.createServerConnection(transport,
					new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), server);
			ClientConnection connection = agent.createClientConnection(transport, listening.getServerAddress(), null,
					client);
			connection.send(StandardCharsets.UTF_8.encode("ping " + transport));
			assertEquals("ping " + transport, server.got.poll(5, TimeUnit.SECONDS));
			assertEquals("echo:ping " + transport, client.got.poll(5, TimeUnit.SECONDS));
			assertEquals(transport == TransportType.TCP, connection.isStream());
			connection.close();
			listening.close();
		}
	}

	@Test
	void udpServerOnATakenPortFailsWithIOException() throws Exception {
		Agent agent = new Agent(1);
		ServerConnection first = agent.createServerConnection(TransportType.UDP,
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), null);
		assertThrows(IOException.class,
				() -> agent.createServerConnection(TransportType.UDP, first.getServerAddress(), null));
		first.close();
	}

	@Test
	void aServerConnectionClosedRightAfterItsCreationCloses() throws Exception {
		Agent agent = new Agent(1);
		agent.createServerConnection(TransportType.UDP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), null)
				.close();
	}

	@Test
	void aRefusedTcpConnectionTellsItsListenerItClosed() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port that is most likely unused,
		// so the connect below is refused.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Peer client = new Peer(false);
		new Agent(1).createClientConnection(TransportType.TCP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port), null, client);
		assertEquals("closed", client.got.poll(5, TimeUnit.SECONDS));
	}
}
