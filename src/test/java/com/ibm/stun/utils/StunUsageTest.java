/*
 * Sends STUN requests by hand over UDP to the first host candidate of a fully started ICE session
 * and decodes each reply. A check signed with the session's local password is answered with
 * success. The username's peer half is unknown to the session. The replies also show the ICE usage
 * being enforced: a non-Binding method gets 400, a missing or wrong signature 401, and an unknown
 * attribute that must be understood 420 with that attribute listed. The session is closed whatever
 * the outcome.
 */
package com.ibm.stun.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ice.IceLoopbackTest;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.messages.MessageClass;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.messages.StunRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Checks sent by hand to an ICE host candidate: the STUN layer enforces the ICE Usage, and a
 * check for a session whose peer is not known yet is still answered.
 */
class StunUsageTest {

	private static DatagramSocket client;
	private static InetSocketAddress target;

	/**
	 * Sends one datagram to the candidate, waits for one reply (bounded by the socket timeout) and
	 * decodes it from the received length only.
	 */
	private static StunMessage exchange(byte[] request) throws Exception {
		client.send(new DatagramPacket(request, request.length, target));
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		client.receive(packet);
		return StunMessage.createStunMessage(null, ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), null, null);
	}

	private static int error(StunMessage response) {
		assertEquals(MessageClass.ERROR_RESPONSE, response.getType().getMessageClass());
		return ((ErrorCodeAttribute) response.getAttribute(AttributeType.ERROR_CODE)).getCode();
	}

	private static byte[] bytes(StunRequest request) {
		ByteBuffer buff = request.encode();
		// encode's buffer may be larger than the message, so only the bytes up to its limit are
		// sent.
		return Arrays.copyOfRange(buff.array(), 0, buff.limit());
	}

	@Test
	void checksAreAnsweredAndUsageIsEnforced() throws Exception {
		IceLoopbackTest.Side side = new IceLoopbackTest.Side();
		side.session = com.ibm.ice.api.IceFactory.getInstance().createIceSession(side, IceSupportMode.Full, null,
				IceLoopbackTest.PROPS);
		side.media = side.session.createMediaSession("audio", side, new int[] { 1 }, null, false);
		side.session.startSession();
		assertEquals("started", side.next());
		target = side.media.getLocalCandidateList().get(0).getAddress();
		// The local half is the session's own name; "stranger" names a peer the session was never
		// given.
		String user = side.session.getLocalUserName() + ":stranger";
		String password = side.session.getLocalPassword();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client = socket;
			socket.setSoTimeout(5000);

			StunRequest check = new StunRequest(MessageMethod.BINDING);
			check.addAttribute(StunAttribute.create(AttributeType.USERNAME, user));
			check.addAttribute(StunAttribute.create(AttributeType.ICE_CONTROLLING, 7, 8));
			// Signing with the local password is what the candidate checks, since the peer is not
			// known.
			check.setIntegrityKey(password);
			StunMessage ok = exchange(bytes(check));
			assertEquals(MessageClass.SUCCSESS_RESPONSE, ok.getType().getMessageClass());
			assertArrayEquals(check.getTransactionId(), ok.getTransactionId());
			assertTrue(ok.checkIntegrity(password));
			// The mapped address must reflect this client socket's own loopback address and port.
			assertEquals(socket.getLocalSocketAddress(),
					((AddressAttribute) ok.getAttribute(AttributeType.XOR_MAPPED_ADDRESS)).getAddress());

			// Only Binding belongs to the ICE usage, so Allocate is refused with 400.
			assertEquals(400, error(exchange(bytes(new StunRequest(MessageMethod.ALLOCATE)))));

			StunRequest unsigned = new StunRequest(MessageMethod.BINDING);
			unsigned.addAttribute(StunAttribute.create(AttributeType.USERNAME, user));
			assertEquals(401, error(exchange(bytes(unsigned))));
			unsigned.setIntegrityKey("wrong password");
			// Both an unsigned check and one signed with the wrong key are refused with 401.
			assertEquals(401, error(exchange(bytes(unsigned))));

			// a signed check with a comprehension-required attribute the codec does not know
			byte[] plain = bytes(new StunRequest(MessageMethod.BINDING));
			ByteBuffer msg = ByteBuffer.allocate(100);
			// Reuses the 20-byte header of an encoded plain Binding request.
			msg.put(plain, 0, 20);
			byte[] name = user.getBytes(StandardCharsets.UTF_8);
			// The attribute holding the name bytes is padded to a 4-byte boundary, e.g. a 13-byte
			// name gets 3 zero bytes and a 12-byte name none.
			msg.putShort((short) 0x0006).putShort((short) name.length).put(name);
			msg.position(msg.position() + (4 - name.length % 4) % 4);
			msg.putShort((short) 0x0030).putShort((short) 0);
			// The length field at offset 2 counts the bytes after the header up to the end of the
			// 24-byte integrity attribute still to come: (position − 20) + 24 = position + 4.
			msg.putShort(2, (short) (msg.position() + 4));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The HMAC-SHA1 covers everything written so far, with the final length already in the
			// header.
			byte[] sig = mac.doFinal(Arrays.copyOf(msg.array(), msg.position()));
			msg.putShort((short) 0x0008).putShort((short) 20).put(sig);
			StunMessage unknown = exchange(Arrays.copyOf(msg.array(), msg.position()));
			assertEquals(420, error(unknown));
			// The refused attribute's 2-byte type is echoed back in the UNKNOWN-ATTRIBUTES value.
			assertArrayEquals(new byte[] { 0, 0x30 },
					unknown.getAttribute(AttributeType.UNKNOWN_ATTRIBUTES).getValue(null));
		} finally {
			side.session.closeIceSession();
		}
	}
}
