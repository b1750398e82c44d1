/*
 * Exercises ChannelPacketHandler over two loopback UDP sockets. The first test gives a receiving
 * handler its socket and a packet reader that is run with that socket. It then builds an outgoing
 * packet from a sending handler, which is empty before an address is set and afterwards carries
 * the leading payload bytes followed by the relay id. The second test checks that destroy closes
 * the socket, which lets the reader's blocking receive return and its thread finish.
 */
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.multimedia.ice.util.IDatagramPacketReader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ChannelPacketHandlerTest {

	@Test
	void readerThreadReceivesAndOutgoingPacketsCarryTheRelayId() throws Exception {
		BlockingQueue<byte[]> read = new ArrayBlockingQueue<byte[]>(5);
		IDatagramPacketReader reader = new IDatagramPacketReader() {
			public void run(DatagramSocket socket) {
				try {
					DatagramPacket p = new DatagramPacket(new byte[100], 100);
					socket.receive(p);
					read.add(Arrays.copyOf(p.getData(), p.getLength()));
				} catch (Exception e) {
					// An empty array marks a failed receive, so the byte comparison fails at once
					// instead of waiting out the poll.
					read.add(new byte[0]);
				}
			}

			public void pause() {
			}

			public void resume() {
			}
		};
		DatagramSocket a = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket b = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ChannelPacketHandler receiver = new ChannelPacketHandler("rx");
		receiver.setSocket(b, reader);
		ChannelPacketHandler sender = new ChannelPacketHandler("tx");
		// With no destination address set yet, the handler returns a packet of length 0 rather
		// than the payload.
		assertEquals(0, sender.getDatagramPacket(new byte[] { 1 }, 1).getLength());
		sender.setAddress((InetSocketAddress) b.getLocalSocketAddress());
		sender.setTxRelay(0x1234);
		// Only the first 2 of the 3 bytes are used, and relay id 0x1234 is appended as two
		// big-endian bytes, so the wire carries 7, 8, 0x12, 0x34.
		a.send(sender.getDatagramPacket(new byte[] { 7, 8, 9 }, 2));
		assertArrayEquals(new byte[] { 7, 8, 0x12, 0x34 }, read.poll(5, TimeUnit.SECONDS));
		a.close();
		b.close();
	}

	@Test
	void destroyReleasesThePortAndEndsTheReaderThread() throws Exception {
		BlockingQueue<Thread> ended = new ArrayBlockingQueue<Thread>(1);
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ChannelPacketHandler handler = new ChannelPacketHandler("rx");
		handler.setSocket(socket, new IDatagramPacketReader() {
			public void run(DatagramSocket s) {
				try {
					// Blocks until destroy closes the socket, which makes receive throw; the
					// thread then reports itself through the queue.
					s.receive(new DatagramPacket(new byte[10], 10));
				} catch (Exception e) {
				}
				ended.add(Thread.currentThread());
			}

			public void pause() {
			}

			public void resume() {
			}
		});
		handler.destroy();
		assertNotNull(ended.poll(5, TimeUnit.SECONDS));
		assertTrue(socket.isClosed());
	}
}
