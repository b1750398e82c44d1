package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Canvas;

/**
 * The constants are plain string property keys. CONFIGURATION_PROPERTIES lists a subset of them;
 * the muted, state and stats keys are not in it.
 */
public interface MediaManager extends MediaEventManager
{
	/*
	 * Media Initialization
	 */
	public static final String MEDIA_MANAGER_NAME = "media.manager.name";

	/*
	 * Media Session
	 */

	/** Media session identifier (String)*/
	public static final String MEDIA_SESSION_ID = "media.session.id";
	/** Media session sdp address in <address type>/<address> format (String). 
	 * Currently supports IPv4 (ip/<n.n.n.n>) and IPv6 (ip6/<add>).
	 * */
	public static final String MEDIA_SESSION_ADDRESS = "media.session.address";
	/** Local port for audio (int) */
	public static final String MEDIA_SESSION_AUDIO_PORT = "media.session.audio.port";
	/** Local port for video (int) */
	public static final String MEDIA_SESSION_VIDEO_PORT = "media.session.video.port";
	/** Media session local audio port range. Minimum port. Sets the maximum to audio port + this value. */
	public static final String MEDIA_SESSION_PORT_RANGE = "media.session.port.range";
	/** Media session 'o' (origin) field of SDP. A String 
	 * (RFC4566) of format "o=" username sess-id sess-version nettype addrtype <address>  Supported parts are addrtype <address>*/
	// addrtype IP4 or IP6 for IPV4 or IPV6 respectively.
	// address is a fully qualified domain name of the machine OR the dotted-decimal
	// (IPv4) or colon-hexed (IPv6) notation of the host or its host name. 
	// If set, overrides media.session.address.
	public static final String MEDIA_SESSION_ORIGIN = "media.session.origin";
	/** Media session information to be included in SDP to be exchanged (String) */
	public static final String MEDIA_SESSION_INFORMATION = "media.session.information";
	/** Media session name (String) */
	public static final String MEDIA_SESSION_NAME = "media.session.name";
	/** Media session quality of service (QoS) (byte/int?) */
	public static final String MEDIA_SESSION_QOS = "media.session.qos";
	/** Solicit increment origin of SDP offers (default: by increment origin)?<br/> (Boolean) */
	public static final String MEDIA_SESSION_SOLICIT_INCREMENT_ORIGIN ="media.session.solicit.increment.origin";

	public static final String MEDIA_SESSION_BANDWIDTH= "media.session.bandwidth";

	/*
	 * Media Session Audio
	 */

	/** Media session audio enabled (boolean) */
	public static final String MEDIA_SESSION_AUDIO = "media.session.audio";
	/** Media session audio muted (boolean) */
	public static final String MEDIA_SESSION_AUDIO_MUTED = "media.session.audio.muted";
	/**
	 * This key and MEDIA_SESSION_AUDIO_STATS are absent from CONFIGURATION_PROPERTIES, unlike the
	 * other audio keys.
	 */
	public static final String MEDIA_SESSION_AUDIO_STATE ="media.session.audio.state";
	/** Media session audio codec list to be advertised (for example: "g711a,g711u")*/
	public static final String MEDIA_SESSION_AUDIO_CODECS ="media.session.audio.codecs";
	public static final String MEDIA_SESSION_AUDIO_STATS ="media.session.audio.stats";

	/** Media session audio raw rtp traffic class (int) */
	public static final String MEDIA_SESSION_AUDIO_TRAFFIC_CLASS ="media.session.audio.traffic.class";

	/** Media session audio security attributes, the crypto encryption/authentication algorithm suite and session parameters.
	 * It consists of 	3 parameters from secure SDP.  Example=F8_128_HMAC_SHA1_80 UNENCRYPTED_SRTP	*/
	public static final String MEDIA_SESSION_AUDIO_CRYPTO_SUITE ="media.session.audio.crypto.suite";
	/**
	 * Listed with the suite key in CONFIGURATION_PROPERTIES. The video side has matching PARAMS
	 * and VALUE keys.
	 */
	public static final String MEDIA_SESSION_AUDIO_CRYPTO_PARAMS ="media.session.audio.crypto.params";
	public static final String MEDIA_SESSION_AUDIO_CRYPTO_VALUE ="media.session.audio.crypto.value";

	/** Media session conference*/
	public static final String MEDIA_SESSION_CONFERENCE = "media.session.conference";
	/** Media session conference id*/
	public static final String MEDIA_SESSION_CONFERENCE_ID = "media.session.placeid";
	/*
	 * Media Session Video
	 */

	/** Media session video enabled (boolean) */
	public static final String MEDIA_SESSION_VIDEO = "media.session.video";
	/** Media session video muted (boolean) */
	public static final String MEDIA_SESSION_VIDEO_MUTED = "media.session.video.muted";

	/**
	 * This key and MEDIA_SESSION_VIDEO_STATS are absent from CONFIGURATION_PROPERTIES, unlike the
	 * other video keys.
	 */
	public static final String MEDIA_SESSION_VIDEO_STATE = "media.session.video.state";

	/** Media session video codec list to be advertised (for example: "h263,h263-1998")*/
	public static final String MEDIA_SESSION_VIDEO_CODECS = "media.session.video.codecs";

	public static final String MEDIA_SESSION_VIDEO_STATS = "media.session.video.stats";

	/** Media session video raw rtp traffic class (int) */
	public static final String MEDIA_SESSION_VIDEO_TRAFFIC_CLASS = "media.session.video.traffic.class";

	/** Media session video security attributes, the crypto encryption/authentication algorithm suite and session parameters.
	 * It consists of 3 parameters from secure SDP.  Example= F8_128_HMAC_SHA1_80 UNENCRYPTED_SRTP*/
	public static final String MEDIA_SESSION_VIDEO_CRYPTO_SUITE="media.session.video.crypto.suite";
	public static final String MEDIA_SESSION_VIDEO_CRYPTO_PARAMS="media.session.video.crypto.params";
	public static final String MEDIA_SESSION_VIDEO_CRYPTO_VALUE="media.session.video.crypto.value";


	/** Media session local video resolution or dimensions (int). For example, 640x480 (VGA).*/
	public static final String MEDIA_SESSION_VIDEO_RESOLUTION = "media.session.video.resolution";
	/** Media session local video max bit-rate (int).*/
	public static final String MEDIA_SESSION_VIDEO_MAX_BITRATE = "media.session.video.max.bitrate";
	/** Media session local video min frame-rate (int).*/
	public static final String MEDIA_SESSION_VIDEO_MIN_FRAME_RATE = "media.session.video.min.frame.rate";

	/*
	 * DTMF
	 */
	/** Media session inband DTMF payload identifier (int), Valid values are 0-127. Default: 0 */
	public static final String MEDIA_SESSION_DTMF_INBAND ="media.session.dtmf.inband";

	/*
	 * ICE
	 */
	/** Turn server udp address (String) */
	public static final String MEDIA_SESSION_TURN_UDP_HOST = "media.session.turn.udp.host";
	/**
	 * The TURN port keys pair with the host keys, and all TURN keys are in
	 * CONFIGURATION_PROPERTIES.
	 */
	public static final String MEDIA_SESSION_TURN_UDP_PORT = "media.session.turn.udp.port";
	public static final String MEDIA_SESSION_TURN_TCP_HOST = "media.session.turn.tcp.host";
	public static final String MEDIA_SESSION_TURN_TCP_PORT = "media.session.turn.tcp.port";
	public static final String MEDIA_SESSION_TURN_TCP_ENABLED = "media.session.turn.tcp.enabled";
	/** Stun retransmission time out (long) */
	public static final String MEDIA_SESSION_ICE_RTO = "media.session.ice.rto";
	/** Stun retransmission count (int) */
	public static final String MEDIA_SESSION_ICE_RC = "media.session.ice.rc";
	/** Stun retransmission multiplier (int) */
	public static final String MEDIA_SESSION_ICE_RM = "media.session.ice.rm";
	/** Media session ice enabled (boolean) */
	public static final String MEDIA_SESSION_ICE_ENABLED = "media.session.ice.enabled";
	/** Media session ice enabled for reInvite requests (boolean) */
	public static final String MEDIA_SESSION_ICE_REINVITE = "media.session.ice.reinvite";

	/**
	 * Fixed-size list from Arrays.asList: add and remove throw UnsupportedOperationException.
	 * Entries follow the constant groups above, leaving out the muted, state and stats keys.
	 */
	public static final List<String> CONFIGURATION_PROPERTIES = Arrays.asList(
			new String[] {

					MEDIA_MANAGER_NAME,

					MEDIA_SESSION_ID,
					MEDIA_SESSION_ADDRESS,
					MEDIA_SESSION_AUDIO_PORT,
					MEDIA_SESSION_VIDEO_PORT,
					MEDIA_SESSION_PORT_RANGE,
					MEDIA_SESSION_ORIGIN,
					MEDIA_SESSION_INFORMATION,
					MEDIA_SESSION_NAME,
					MEDIA_SESSION_SOLICIT_INCREMENT_ORIGIN,
					MEDIA_SESSION_QOS,
					MEDIA_SESSION_BANDWIDTH,

					MEDIA_SESSION_AUDIO,
					MEDIA_SESSION_AUDIO_CODECS,
					MEDIA_SESSION_AUDIO_TRAFFIC_CLASS,
					MEDIA_SESSION_AUDIO_CRYPTO_SUITE,
					MEDIA_SESSION_AUDIO_CRYPTO_PARAMS,
					MEDIA_SESSION_AUDIO_CRYPTO_VALUE,

					MEDIA_SESSION_VIDEO,
					MEDIA_SESSION_VIDEO_CODECS,
					MEDIA_SESSION_VIDEO_TRAFFIC_CLASS,
					MEDIA_SESSION_VIDEO_CRYPTO_SUITE,
					MEDIA_SESSION_VIDEO_CRYPTO_PARAMS,
					MEDIA_SESSION_VIDEO_CRYPTO_VALUE,
					MEDIA_SESSION_VIDEO_RESOLUTION,
					MEDIA_SESSION_VIDEO_MAX_BITRATE,
					MEDIA_SESSION_VIDEO_MIN_FRAME_RATE,

					MEDIA_SESSION_DTMF_INBAND,

					MEDIA_SESSION_CONFERENCE,
					MEDIA_SESSION_CONFERENCE_ID,

					MEDIA_SESSION_TURN_UDP_HOST,
					MEDIA_SESSION_TURN_UDP_PORT,
					MEDIA_SESSION_TURN_TCP_HOST,
					MEDIA_SESSION_TURN_TCP_PORT,
					MEDIA_SESSION_TURN_TCP_ENABLED,
					MEDIA_SESSION_ICE_RTO,
					MEDIA_SESSION_ICE_RC,
					MEDIA_SESSION_ICE_RM,
					MEDIA_SESSION_ICE_ENABLED,
					MEDIA_SESSION_ICE_REINVITE
	});

	/*---------------------------
	 * Methods
	 *---------------------------
	 */

	/**
	 * Initialize the media manager.
	 * @param properties
	 * @throws MediaException
	 */
	void init(Properties properties) throws MediaException;

	/**
	 * Uninitialize the media manager.  Releases all resources.  The named configuration properties are not cleared.
	 */
	void uninit() throws MediaException;

	/**
	 * Creates a new media event.
	 *
	 * @param type - the media type, such as media.event.type.connected
	 * @param callId - the unique call identifier
	 * @param conferenceCallId
	 * @param data
	 * @param dataLength
	 * @return a new media event
	 */
	MediaEvent createMediaEvent(int type, String callId, String conferenceCallId, Object data, int dataLength);

	/**
	 * Write the audio data to video renderer for playback.  Requires a valid call id and payload type.
	 * @param callId the call identifier
	 * @param rawAudio the raw audio data
	 * @param off the offset of the raw audio data
	 * @param len the length of the raw audio data
	 * @param payloadType the payload type
	 * @throws MediaException
	 * @see #startAudio(String)
	 */
	void processAudio(String callId, byte[] rawAudio, int off, int len, int payloadType) throws MediaException;

	/**
	 * Start accepting audio for playback.
	 * @param callId the call identifier
	 */
	void startReceiving(String callId) throws MediaException;

	/**
	 * Stop accepting audio for playback.
	 * @param callId the call identifier
	 */
	void stopReceiving(String callId) throws MediaException;

	/**
	 * Enable sending audio.
	 * @param callId the call identifier
	 */
	void startSending(String callId) throws MediaException;

	/**
	 * Disable sending audio.
	 * @param callId the call identifier
	 */
	void stopSending(String callId) throws MediaException;

	/**
	 * Enable receiving audio.
	 * @param callId the call identifier
	 */
	void startListening(String callId) throws MediaException;

	/**
	 * Disable receiving audio.
	 * @param callId the call identifier
	 */
	void stopListening(String callId) throws MediaException;

	/**
	 * Writes incoming audio to a file.
	 * @param callId the call identifier
	 * @param url the media recording URL
	 * @param outputStream
	 * @param notify whether to send events
	 * @throws MediaException
	 * @see #stopRecording(String)
	 */
	void startRecording(String callId, String url, OutputStream outputStream, boolean notify) throws MediaException;

	/**
	 * Stops writing incoming audio to a file.
	 * @param callId the call identifier
	 */
	void stopRecording(String callId) throws MediaException;

	/**
	 * Plays audio from a live audio input source to the outbound media stream and to the remote end.
	 * @param callId the call identifier
	 */
	void startTalking(String callId) throws MediaException;

	/**
	 * Stops playing audio from a live audio input source to the outbound media stream.
	 * @param callId the call identifier
	 */
	void stopTalking(String callId) throws MediaException;

	/**
	 * Starts playing audio from a media prompt file to the outbound media stream and to the remote end.
	 * @param callId the call identifier
	 * @param url the media prompt URL
	 * @throws MediaException
	 * @see #stopPlayback(String)
	 */
	void startPlayback(String callId, String url) throws MediaException;

	/**
	 * Stops playing audio from a media prompt file to the outbound media stream.
	 * @param callId the call identifier
	 * @throws MediaException
	 */
	void stopPlayback(String callId) throws MediaException;

	/**
	 * Send DTMF to the specified call.
	 * @param callId the call identifier
	 * @param dtmfKey the DTMF, in integer code
	 * @throws MediaException
	 */
	void sendDTMF(String callId, int dtmfKey) throws MediaException;

	/**
	 * Stop sending captured microphone audio.  Can be called multiple times.  Enable or disable.
	 * @param callId the call identifier
	 * @param muted true to mute the microphone; false to unmute.
	 * @see #startAudio(String)
	 */
	void muteMicrophone(String callId, boolean muted) throws MediaException;

	/**
	 * Stop sending captured video frames.  Can be called multiple times.
	 * @param callId
	 * @throws MediaException
	 */
	void muteVideo(String callId, boolean muted) throws MediaException;

	/**
	 * Pause audio and video.  Can be called multiple times.
	 * @param callId the call identifer
	 * @param paused whether the stream is paused
	 * @throws MediaException
	 */
	void pause(String callId, boolean paused) throws MediaException;

	/**
	 * Pause audio.  Can be called multiple times.
	 * @param callId
	 * @param paused true to pause the audio; false to unpause.
	 * @throws MediaException
	 */
	void pauseAudio(String callId, boolean paused) throws MediaException;

	/**
	 * Pause video.  Can be called multiple times.
	 * @param callId
	 * @param paused true to pause the video; false to unpause.
	 * @throws MediaException
	 */
	void pauseVideo(String callId, boolean paused) throws MediaException;

	/**
	 * Initialize media session without starting the streams.  Creates local ports for subsequent exchange. One per inactive dialog.
	 * Copies the configuration properties to the media channel before initialization.
	 * @param callId the call identifier
	 * @param sdp the session description protocol
	 * @param request true if the request is outgoing; false if incoming
	 * @return a new response SDP
	 * @throws MediaException
	 */
	byte[] negotiateMedia(String callId, byte[] sdp, boolean request) throws MediaException;

	/**
	 * Get local (my) sdp media blob.
	 * @param callId the call identifier
	 * @param request true is a for an outgoing request
	 */
	byte[] getLocalSessionDescription(String callId, boolean request) throws MediaException;

	/**
	 * @param callId the call identifier
	 * @return true if audio is available for the session.
	 */
	boolean hasAudio(String callId) throws MediaException;

	/**
	 * @param callId the call identifier
	 * @return true if video is available for the session.
	 */
	boolean hasVideo(String callId) throws MediaException;

	/**
	 * @param callId the call identifier
	 * @return true if dtmf is available for the session.
	 */
	boolean hasDTMF(String callId) throws MediaException;

	/**
	 * Set a configuration property.  Added properties are retained between new media sessions.
	 * @param key the key
	 * @param value a non-empty or non-null string value
	 * @throws MediaException thrown if value is empty or null.
	 */
	void setConfigurationProperty(String key, String value) throws MediaException;

	/**
	 * Start the audio listener and talker, audio and video, unmute, etc.  Called after negotiation.
	 * Copies the configuration properties to the media channel before start.
	 * @param callId the call identifier
	 * @throws MediaException
	 * @see #muteMicrophone(String, boolean)
	 * @see #startVideo(String, Canvas, Canvas)
	 */
	void startAudio(String callId) throws MediaException;

	/**
	 * Stop the audio listener and talker but leave video if started.  Retain media ports.  Called during hold and pause.
	 * @param callId the call identifier
	 * @see #startAudio(String)
	 */
	void stopAudio(String callId) throws MediaException;

	/**
	 * Starts the video callback listener and initializes the video channel with supplied media parameters.
	 * @param callId the call identifier
	 * @param localCanvas the self video canvas
	 * @param remoteCanvas the remote video canvas
	 */
	void startVideo(String callId, Canvas localCanvas, Canvas remoteCanvas) throws MediaException;

	/**
	 * Stop the video callback listener.  Leave audio if started.  For example, hold that involves video but not audio.
	 * @param callId the call identifier
	 */
	void stopVideo(String callId) throws MediaException;
	
	void processMediaEvent(MediaEvent event) throws MediaException;
	
	/**
	 * Takes a call id, while MediaEngine.releaseSession takes a MediaSession.
	 */
	void releaseSession(String callId) throws MediaException;

}
