package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the voice engine's audio channel. It opens no sound device: it keeps what it is
 * told (codecs, peer address, SRTP keys, the sockets ICE hands it, listening, sending, playout,
 * hold and mute, the DTMF digits sent, recording) so the media manager runs its own logic, and
 * reports it through getCallStats.
 */
public class GIPSChannel {

	private static final Map<Integer, GIPSChannel> channels = new ConcurrentHashMap<Integer, GIPSChannel>();
	private static final AtomicInteger ids = new AtomicInteger();

	private final int id = ids.incrementAndGet();
	private final long ssrc = (long) (Math.random() * 0xffffffffL);
	private final GIPSCodec sendCodec;
	private final GIPSTransport transport;
	private GIPSCodec recCodec;
	private int cnPayloadType = -1;
	private boolean vad, rtcp, listening, sending, playing, onHold, muted, monitoring, destroyed;
	private InetSocketAddress sendingAddress;
	private DatagramSocket rtpSocket, rtcpSocket;
	private byte[] encryptionKey;
	private int[] srtpSend, srtpReceive;
	private Object recording;
	private final List<Integer> dtmf = new ArrayList<Integer>();

	private GIPSChannel(GIPSCodec sendCodec, GIPSTransport transport) {
		this.sendCodec = sendCodec;
		this.transport = transport;
		this.rtpSocket = transport != null ? transport.getSocket() : null;
	}

	public static GIPSChannel createChannel(boolean conference, GIPSCodec sendCodec, boolean mixed, GIPSTransport transport) {
		GIPSChannel c = new GIPSChannel(sendCodec, transport);
		channels.put(c.id, c);
		return c;
	}

	public static GIPSChannel getChannel(int id) {
		return channels.get(id);
	}

	static void destroyAll() {
		for (GIPSChannel c : channels.values()) {
			c.destroy();
		}
	}

	public int getId() {
		return id;
	}

	public long getSSRC() {
		return ssrc;
	}

	public GIPSTransport getGIPSTransport() {
		return transport;
	}

	public void setReceivingSocket(String[] addresses, int port, int pathId) {
	}

	public void setSendingSocket(String address, int port, int pathId) {
		sendingAddress = new InetSocketAddress(address, port);
	}

	public InetSocketAddress getSendingAddress() {
		return sendingAddress;
	}

	public void setRecPayloadType(GIPSCodec codec) {
		recCodec = codec;
	}

	public void setCNPayloadType(int payloadType) {
		cnPayloadType = payloadType;
	}

	public void setVADStatus(boolean enabled, boolean disableDTX) {
		vad = enabled;
	}

	public void setRTCPEnabled(boolean enabled) {
		rtcp = enabled;
	}

	public void setEncryptionKey(byte[] key, boolean send, boolean fips) {
		encryptionKey = key;
	}

	public void enableSRTPSend(int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, byte[] key) {
		srtpSend = new int[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security, key != null ? key.length : 0 };
	}

	public void enableSRTPReceive(int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, byte[] key) {
		srtpReceive = new int[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security, key != null ? key.length : 0 };
	}

	public Object getSRTPSendPolicy() {
		return srtpSend;
	}

	public Object getSRTPReceivePolicy() {
		return srtpReceive;
	}

	public void disableSRTPSend() {
		srtpSend = null;
	}

	public void disableSRTPReceive() {
		srtpReceive = null;
	}

	public void setRtpSocket(DatagramSocket socket) {
		rtpSocket = socket;
	}

	public void setRtcpSocket(DatagramSocket socket) {
		rtcpSocket = socket;
	}

	public DatagramSocket getRtpSocket() {
		return rtpSocket;
	}

	public synchronized int sendDTMF(int code, int outOfBand, int durationMillis) {
		dtmf.add(code);
		return 0;
	}

	public void playDTMF(int code) {
	}

	public synchronized List<Integer> getSentDTMF() {
		return new ArrayList<Integer>(dtmf);
	}

	public void startListening() {
		listening = true;
	}

	public void stopListening() {
		listening = false;
	}

	public void startSend() {
		sending = true;
	}

	public void stopSend(boolean keepRtcp) {
		sending = false;
	}

	public void startPlayout() {
		playing = true;
	}

	public void stopPlayout() {
		playing = false;
	}

	public void putOnHold(boolean hold) {
		onHold = hold;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void muteMicrophone(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public void monitorVoiceActivity() {
		monitoring = true;
	}

	public int startRecording(String fileName, GIPSCodec codec) {
		recording = fileName;
		return 0;
	}

	public int startRecording(GIPSOutputStream out, GIPSCodec codec) {
		recording = out;
		return 0;
	}

	public int stopRecording() {
		int rc = recording != null ? 0 : -1;
		recording = null;
		return rc;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void destroy() {
		destroyed = true;
		listening = sending = playing = false;
		channels.remove(id);
	}

	/** What the channel was told: its state, codecs, peer, SRTP and the DTMF digits sent. */
	public synchronized Map<String, Object> getCallStats() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("sendCodec", sendCodec); //$NON-NLS-1$
		m.put("recCodec", recCodec); //$NON-NLS-1$
		m.put("cnPayloadType", cnPayloadType); //$NON-NLS-1$
		m.put("vad", vad); //$NON-NLS-1$
		m.put("rtcp", rtcp); //$NON-NLS-1$
		m.put("peer", sendingAddress); //$NON-NLS-1$
		m.put("rtpSocket", rtpSocket != null ? rtpSocket.getLocalSocketAddress() : null); //$NON-NLS-1$
		m.put("srtpSend", srtpSend != null ? Arrays.toString(srtpSend) : null); //$NON-NLS-1$
		m.put("srtpReceive", srtpReceive != null ? Arrays.toString(srtpReceive) : null); //$NON-NLS-1$
		m.put("encrypted", encryptionKey != null || srtpSend != null); //$NON-NLS-1$
		m.put("listening", listening); //$NON-NLS-1$
		m.put("sending", sending); //$NON-NLS-1$
		m.put("playing", playing); //$NON-NLS-1$
		m.put("onHold", onHold); //$NON-NLS-1$
		m.put("muted", muted); //$NON-NLS-1$
		m.put("monitoring", monitoring); //$NON-NLS-1$
		m.put("dtmf", new ArrayList<Integer>(dtmf)); //$NON-NLS-1$
		return m;
	}

	public String toString() {
		return "GIPSChannel[" + id + ' ' + sendCodec + " -> " + sendingAddress + ']'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
