package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import org.eclipse.swt.widgets.Canvas;

/**
 * Stand-in for the video engine's channel. It renders and sends nothing: it keeps the codecs, peer,
 * keys, sockets, path ids and the render, listen and send state it is told, and counts the key
 * frames it is asked for.
 */
public class GIPSVideoChannel {

	private final int channelId;
	private final int audioChannelId;
	private final GIPSVideoTransport transport;
	private final List codecs;
	private GIPSVideoCodec sendCodec, receiveCodec;
	private InetSocketAddress sendingAddress;
	private DatagramSocket rtpSocket, rtcpSocket;
	private byte[] encryptionKey;
	private int[] srtpSend, srtpReceive;
	private int[] pathIds = new int[4];
	private Canvas remoteRenderer;
	private GIPSVideoCodecChangeListener codecChangeListener;
	private boolean rtcp, rendering, listening, sending, terminated;
	private int keyFrames;

	GIPSVideoChannel(int channelId, int audioChannelId, GIPSVideoTransport transport, List codecs) {
		this.channelId = channelId;
		this.audioChannelId = audioChannelId;
		this.transport = transport;
		this.codecs = codecs;
		this.rtpSocket = transport != null ? transport.getSocket() : null;
	}

	public int getChannelId() {
		return channelId;
	}

	public GIPSVideoTransport getTransport() {
		return transport;
	}

	public void setRTCPEnabled(boolean enabled) {
		rtcp = enabled;
	}

	public void setEncryptionKey(byte[] key) {
		encryptionKey = key;
	}

	public void enableSRTPSend(int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, byte[] key) {
		srtpSend = new int[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security };
	}

	public void enableSRTPReceive(int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, byte[] key) {
		srtpReceive = new int[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security };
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

	public void setSendingRTPPathId(int id) {
		pathIds[0] = id;
	}

	public void setSendingRTCPPathId(int id) {
		pathIds[1] = id;
	}

	public void setReceivingRTPPathId(int id) {
		pathIds[2] = id;
	}

	public void setReceivingRTCPPathId(int id) {
		pathIds[3] = id;
	}

	public void setSendingSocket(InetSocketAddress address) {
		sendingAddress = address;
	}

	public void setRtpSocket(DatagramSocket socket) {
		rtpSocket = socket;
	}

	public void setRtcpSocket(DatagramSocket socket) {
		rtcpSocket = socket;
	}

	public void registerVideoCodecChangeListener(GIPSVideoCodecChangeListener l) {
		codecChangeListener = l;
	}

	public void setSendCodec(GIPSVideoCodec codec, boolean reset) {
		sendCodec = codec;
		if (codecChangeListener != null) {
			codecChangeListener.sendVideoCodecChanged(codec);
		}
	}

	public GIPSVideoCodec getSendCodec() {
		return sendCodec;
	}

	public void setReceiveCodec(GIPSVideoCodec codec) {
		receiveCodec = codec;
	}

	public void setChannelCallback(GIPSChannelCallback callback) {
		callback.setVideoChannel(this);
	}

	public void addRemoteRenderer(Canvas canvas, int zOrder, float left, float top, float right, float bottom) {
		remoteRenderer = canvas;
	}

	public void startRender() {
		rendering = true;
	}

	public void stopRender() {
		rendering = false;
	}

	public boolean isRendering() {
		return rendering;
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

	public void stopSend() {
		sending = false;
	}

	public boolean isSending() {
		return sending;
	}

	public synchronized void sendKeyFrame() throws GIPSVideoException {
		if (terminated) {
			throw new GIPSVideoException("channel " + channelId + " is terminated"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		keyFrames++;
	}

	public void stopAllChannelOperations() {
		rendering = listening = sending = false;
	}

	void terminate() {
		stopAllChannelOperations();
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public synchronized GIPSVideoCallStatistics getVideoCallStatistics() {
		return new GIPSVideoCallStatistics(keyFrames);
	}

	public String toString() {
		return "GIPSVideoChannel[" + channelId + " audio=" + audioChannelId + ' ' + sendCodec + " -> " + sendingAddress + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
