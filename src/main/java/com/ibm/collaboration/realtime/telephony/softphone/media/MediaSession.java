package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.widgets.Canvas;

/**
 * MediaSession holds properties from potentially two different sources: (a)
 * The signaling protocol during the initialization dialog, e.g.
 * <pre>
 * media.session.id=1343231211582:106441950
 * media.session.name=-
 * </pre>
 * (b) the SDP message exchanged during the initialization dialog, e.g.
 * <pre>
 * media.session.audio=true
 * media.session.audio.codecs=126 127 101
 * media.session.audio.rtp.port=60000
 * media.session.audio.crypto.suite=AES_CM_128_HMAC_SHA1_80
 * media.session.video=true
 * media.session.video.codecs=110 111
 * media.session.video.rtp.port=60020
 * media.session.video.crypto.suite=AES_CM_128_HMAC_SHA1_80
 * </pre>
 */

public class MediaSession implements Map<String, Object> {
	private static final long serialVersionUID = 1L;

	// Flags for various states
	static final int MEDIA_STATE_ACTIVE = 0x0;
	static final int MEDIA_STATE_INACTIVE = 0x1;
	static final int MEDIA_STATE_PAUSED = 0x2;

	/**
	 * Single calls are atomic. The views from keySet, entrySet and values are live, and iterating
	 * them needs this map's lock held.
	 */
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());	//properties from signaling and SessionDescription
	/**
	 * A Hashtable rejects null keys and values. The compound steps below still lock on it so that
	 * a lookup and a removal act as one.
	 */
	private final Map<String, Object> mediaStreams;											//media stream specific stuff
	private SessionDescription localSDP = null;
	private SessionDescription remoteSDP = null;
	private InetSocketAddress audioRTPSocketAddress = null;
	private InetSocketAddress audioRTCPSocketAddress = null;
	private InetSocketAddress videoRTPSocketAddress = null;
	private InetSocketAddress videoRTCPSocketAddress = null;
	private CryptoPolicy audioCryptoPolicy = null;
	private CryptoPolicy videoCryptoPolicy = null;
	private Canvas localCanvas = null;
	private Canvas remoteCanvas = null;
	private String iceAudioSdp = null;
	private String iceVideoSdp = null;
	private String iceSecureAudioSdp = null;
	private String iceSecureVideoSdp = null;
	private IceSessionAdapter sessionAdapter = null;

	/**
	 * Construct a new MediaSession
	 * @param sessionId
	 * @param properties encapsulates session metadata, such as dialog ID and caller ID
	 */
	public MediaSession(String sessionId, Properties properties) {
		// The supplied properties are copied first, so the id, states and muted flags set below
		// override any keys of the same name. Because the argument is a Properties, the
		// putAll(Properties) overload is chosen. mediaStreams stays null until the last line of
		// the constructor, so nothing called above it may use it.
		this.putAll(properties);
		setProperty("media.session.id",sessionId);
		setAudioState(MEDIA_STATE_INACTIVE);
		setVideoState(MEDIA_STATE_INACTIVE);

		// Start unmuted; be explicit
		setProperty("media.session.audio.muted",Boolean.FALSE.toString());
		setProperty("media.session.video.muted",Boolean.FALSE.toString());

		//initial capacity of two media streams
		mediaStreams = new Hashtable<String, Object>(2);
	}

	/**
	 * Get the audio state
	 * @return the audio state
	 */
	public int getAudioState() {
		// Returns -1 when the key is absent, which matches none of the state flags. The
		// constructor always sets it, so -1 appears only after remove or clear.
		return getInteger("media.session.audio.state");
	}

	/**
	 * Set the audio state
	 * @param state the audio state
	 */
	public void setAudioState(int state) {
		setProperty("media.session.audio.state",String.valueOf(state));
	}

	/**
	 * Get the video state
	 * @return the video state
	 */
	public int getVideoState() {
		return getInteger("media.session.video.state");
	}

	/**
	 * Set the video state
	 * @param state the video state
	 */
	public void setVideoState(int state) {
		setProperty("media.session.video.state",String.valueOf(state));
	}

	/**
	 * Return the stored InetSocketAddress for the remote end to which stream
	 * audio should be sent.
	 * 
	 * @return remote InetSocketAddress to which stream audio should be sent
	 */
	public InetSocketAddress getAudioRTPSocketAddress() {
		return audioRTPSocketAddress;
	}

	/**
	 * Return an InetSocketAddress for the remote end to which audio RTP messages
	 * should be sent. If ICE is enabled then obtain the address from the ICE
	 * session adapter; if no address is available from the adapter, then return
	 * the stored audioRTPSocketAddress.
	 * @return remote InetSocketAddress to which stream audio should be sent
	 */
	public InetSocketAddress getAudioIceSocketAddress() {
		InetSocketAddress socketAddress = audioRTPSocketAddress;	//default
		// The adapter address is used only when the property parses as "true" and an adapter is
		// set. A null from the adapter falls back to the stored address, which may itself be null.
		if (this.getBoolean("media.session.ice.enabled") && getMediaSessionAdapter() != null) {
			InetSocketAddress swapAddress = getMediaSessionAdapter().getAudioAddress();
			if (swapAddress != null) {
				socketAddress = swapAddress;
			}
		}
		return socketAddress;
	}

	/**
	 * Return an InetSocketAddress for the remote end to which audio RTCP messages
	 * should be sent. If ICE is enabled then obtain the address from the ICE
	 * session adapter; if no address is available from the adapter, then return
	 * the stored audioRTCPSocketAddress.
	 * @return remote InetSocketAddress to which audio RTCP messages should be sent
	 */
	public InetSocketAddress getAudioRTCPSocketAddress() {
		// The stored RTCP address is set only by setAudioRTPSocketAddress with QoS on. Without
		// that and without an ICE address, this returns null.
		InetSocketAddress socketAddress = audioRTCPSocketAddress;	//default
		if (this.getBoolean("media.session.ice.enabled") && getMediaSessionAdapter() != null) {
			InetSocketAddress swapAddress = getMediaSessionAdapter().getAudioRTCPAddress();
			if (swapAddress != null) {
				socketAddress = swapAddress;
			}
		}
		return socketAddress;
	}

	/**
	 * Set the RTP address used to connect to a remote audio endpoint. With QoS
	 * enabled the RTCP address is the next port. The audio crypto policy is
	 * built from the audio crypto properties of the session.
	 * 
	 * @param audioRTPSocketAddress remote address to which media will be transferred
	 * @throws MediaException
	 */
	public void setAudioRTPSocketAddress(InetSocketAddress audioRTPSocketAddress) throws MediaException {
		this.audioRTPSocketAddress = audioRTPSocketAddress;
		if (this.getBoolean("media.session.qos")) {
			// With RTP on port 60000, RTCP goes to 60001. A null address throws only on this path.
			// Port 65535 gives 65536, which InetSocketAddress rejects with
			// IllegalArgumentException. With QoS off, any earlier RTCP address is kept.
			audioRTCPSocketAddress = new InetSocketAddress(audioRTPSocketAddress.getAddress(), audioRTPSocketAddress.getPort() + 1);
		}

		//set up crypto policy
		String suite = getProperty("media.session.audio.crypto.suite");
		String params = getProperty("media.session.audio.crypto.params");
		String value = getProperty("media.session.audio.crypto.value");
		// A non-empty value line wins over the separate suite property. It is split on single
		// spaces: part 0 is the suite and part 1 the key params. With exactly three parts, part 2
		// replaces the params property; for "A B C" the params become "C". With fewer than two
		// parts the split throws ArrayIndexOutOfBoundsException.
		if (value != null && !value.equals("")) {
			String[] values = value.split(" ");
			if (values.length == 3) {	//suite key-params keyMethod:keyValue
				params = values[2];
			}
			audioCryptoPolicy = new CryptoPolicy(values[0],values[1],params);
		}
		else if (suite != null && !suite.equals("")) {	//if no first line, then use what we have
			audioCryptoPolicy = new CryptoPolicy(suite,params);
		}
	}

	/**
	 * Getter for session ID
	 * @return the session ID
	 */
	public String getId() {
		return getProperty("media.session.id");
	}

	/**
	 * Getter for local SDP
	 * @return the SessionDescription for local
	 */
	public SessionDescription getLocalSDP() {
		return localSDP;
	}

	/**
	 * Setter for local SessionDescription
	 * @param localSDP
	 */
	public void setLocalSDP(SessionDescription localSDP) {
		this.localSDP = localSDP;
	}

	/**
	 * Getter for remote SDP
	 * @return the SessionDescription for remote
	 */
	public SessionDescription getRemoteSDP() {
		return remoteSDP;
	}

	/**
	 * Setter for remote SessionDescription
	 * @param remoteSDP
	 */
	public void setRemoteSDP(SessionDescription remoteSDP) {
		this.remoteSDP = remoteSDP;
	}

	/**
	 * Adds a media stream to the session for the supplied stream name and stream
	 * @param name must be unique to each stream
	 * @param mediaStream object implementing media stream interfaces
	 */
	public void addMediaStream(String name, Object mediaStream) {
		synchronized (mediaStreams) {
			// A null name throws from intern and a null stream is refused by the Hashtable.
			// Reusing a name replaces the earlier stream.
			mediaStreams.put(name.intern(),mediaStream);
		}
	}

	/**
	 * Removes the media stream with the specified name
	 * @param name
	 */
	public void removeMediaStream(String name) {
		synchronized (mediaStreams) {
			mediaStreams.remove(name.intern());
		}
	}

	/**
	 * Removes the supplied media stream
	 * @param mediaStream
	 */
	public void removeMediaStream(Object mediaStream) {
		synchronized (mediaStreams) {
			// The names are copied while the lock is held. The loop bound reads the live size, so
			// the break right after the remove is what keeps the index inside the copied array. If
			// one stream is stored under two names, only the first match in Hashtable order is
			// removed.
			String[] names = mediaStreams.keySet().toArray(new String[mediaStreams.size()]);
			for (int i=0; i<mediaStreams.size(); ++i) {
				String name = names[i];
				// Hashtable holds no null values, so get never returns null for a copied name. The
				// stored stream's equals decides the match.
				if (mediaStreams.get(name).equals(mediaStream)) {
					mediaStreams.remove(name);
					break;
				}
			}
		}
	}

	/**
	 * Return a List of all media stream names
	 * @return list of media stream names for this instance
	 */
	public List getMediaStreamKeys() {
		List temp = null;
		synchronized (mediaStreams) {
			// Returns a fixed-size snapshot taken under the lock; later adds and removes do not
			// show in it.
			temp = Arrays.asList(mediaStreams.keySet().toArray());
		}
		return temp;
	}

	/**
	 * Returns a List of all media streams
	 * @return list of media streams for this instance
	 */
	public List getMediaStreams() {
		List temp = null;
		synchronized (mediaStreams) {
			temp = Arrays.asList(mediaStreams.values().toArray());
		}
		return temp;
	}

	/**
	 * Returns the media stream with the supplied name, or <code>null</code>
	 * @param name
	 * @return media Object implementing media stream interfaces
	 */
	public Object getMediaStream(String name) {
		Object temp = null;
		synchronized (mediaStreams) {
			temp = mediaStreams.get(name.intern());
		}
		return temp;
	}

	/**
	 * Returns the media stream key for the supplied Object implementing a media stream
	 * interface, or <code>null</code> if the instance is not associated with the
	 * MediaSession
	 * @param mediaStream
	 * @return media stream key
	 */
	public String getMediaStreamKey(Object mediaStream) {
		String mediaStreamKey = null;
		synchronized (mediaStreams) {
			String[] names = mediaStreams.keySet().toArray(new String[mediaStreams.size()]);
			// Returns the first matching name. Hashtable iteration order is unspecified, so for a
			// stream stored under several names the result is not fixed.
			for (int i=0; i<mediaStreams.size(); ++i) {
				if (mediaStreams.get(names[i]).equals(mediaStream)) {
					mediaStreamKey = names[i];
					break;
				}
			}
		}
		return mediaStreamKey;
	}

	/**
	 * @return the videoRTPSocketAddress
	 */
	public InetSocketAddress getVideoRTPSocketAddress() {
		return videoRTPSocketAddress;
	}

	/**
	 * Return an InetSocketAddress for the remote end to which video RTP messages
	 * should be sent. If ICE is enabled then obtain the address from the ICE
	 * session adapter; if no address is available from the adapter, then return
	 * the stored videoRTPSocketAddress.
	 * @return remote InetSocketAddress to which stream video should be sent
	 */
	public InetSocketAddress getVideoIceSocketAddress() {
		InetSocketAddress socketAddress = videoRTPSocketAddress;	//default
		if (this.getBoolean("media.session.ice.enabled") && getMediaSessionAdapter() != null) {
			InetSocketAddress swapAddress = getMediaSessionAdapter().getVideoAddress();
			if (swapAddress != null) {
				socketAddress = swapAddress;
			}
		}
		return socketAddress;
	}

	/**
	 * Return an InetSocketAddress for the remote end to which video RTCP messages
	 * should be sent. If ICE is enabled then obtain the address from the ICE
	 * session adapter; if no address is available from the adapter, then return
	 * the stored videoRTCPSocketAddress.
	 * @return remote InetSocketAddress to which video RTCP messages should be sent
	 */
	public InetSocketAddress getVideoRTCPSocketAddress() {
		// Same fallback as audio: the stored value exists only if QoS was on when the video RTP
		// address was set.
		InetSocketAddress socketAddress = videoRTCPSocketAddress;	//default
		if (this.getBoolean("media.session.ice.enabled") && getMediaSessionAdapter() != null) {
			InetSocketAddress swapAddress = getMediaSessionAdapter().getVideoRTCPAddress();
			if (swapAddress != null) {
				socketAddress = swapAddress;
			}
		}
		return socketAddress;
	}

	/**
	 * @param videoRTPSocketAddress the videoRTPSocketAddress to set
	 * @throws MediaException 
	 */
	public void setVideoRTPSocketAddress(InetSocketAddress videoRTPSocketAddress) throws MediaException {
		this.videoRTPSocketAddress = videoRTPSocketAddress;
		if (this.getBoolean("media.session.qos")) {
			// RTCP is the RTP port plus one; with QoS off, any earlier RTCP address is kept.
			videoRTCPSocketAddress = new InetSocketAddress(videoRTPSocketAddress.getAddress(), videoRTPSocketAddress.getPort() + 1);
		}

		//set up crypto policy
		String suite = getProperty("media.session.video.crypto.suite");
		String params = getProperty("media.session.video.crypto.params");
		String value = getProperty("media.session.video.crypto.value");
		// Same rules as the audio policy: the value line wins, a third part replaces the params,
		// and empty input keeps the earlier policy.
		if (value != null && !value.equals("")) {
			String[] values = value.split(" ");
			if (values.length == 3) {	//suite key-params keyMethod:keyValue
				params = values[2];
			}
			videoCryptoPolicy = new CryptoPolicy(values[0],values[1],params);
		}
		else if (suite != null && !suite.equals("")) {	//if no first line, then use what we have
			videoCryptoPolicy = new CryptoPolicy(suite,params);
		}
	}

	/**
	 * @return the origin
	 */
	public String getOrigin() {
		return getProperty("media.session.origin");
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return getProperty("media.session.name");
	}

	/**
	 * @return the QoS
	 */
	public boolean getQoS() {
		return getBoolean("media.session.qos");
	}

	/**
	 * @return the audioCryptoPolicy
	 */
	public CryptoPolicy getAudioCryptoPolicy() {
		return audioCryptoPolicy;
	}

	/**
	 * @param audioCryptoPolicy the audioCryptoPolicy to set
	 */
	public void setAudioCryptoPolicy(CryptoPolicy audioCryptoPolicy) {
		this.audioCryptoPolicy = audioCryptoPolicy;
	}

	/**
	 * Getter for videoCryptoPolicy
	 * @return the videoCryptoPolicy
	 */
	public CryptoPolicy getVideoCryptoPolicy() {
		return videoCryptoPolicy;
	}

	/**
	 * Setter for videoCryptoPolicy
	 * @param videoCryptoPolicy the videoCryptoPolicy to set
	 */
	public void setVideoCryptoPolicy(CryptoPolicy videoCryptoPolicy) {
		this.videoCryptoPolicy = videoCryptoPolicy;
	}

	/**
	 * @return the hasAudio
	 */
	public boolean hasAudio() {
		return getBoolean("media.session.audio");
	}

	/**
	 * @return the audioCodecs
	 */
	public String getAudioCodecs() {
		return getProperty("media.session.audio.codecs");
	}

	/**
	 * @return the hasVideo
	 */
	public boolean hasVideo() {
		return getBoolean("media.session.video");
	}

	/**
	 * @return the videoCodecs
	 */
	public String getVideoCodecs() {
		return getProperty("media.session.video.codecs");
	}

	/**
	 * @return the bandwidth
	 */
	public int getBandwidth() {
		return getInteger("media.session.bandwidth");
	}

	/**
	 * Gets the local Canvas object for video.
	 * @return the localCanvas
	 */
	public Canvas getLocalCanvas() {
		return localCanvas;
	}

	/**
	 * @param localCanvas the localCanvas as a Canvas object
	 */
	public void setLocalCanvas(Canvas localCanvas) {
		this.localCanvas = localCanvas;
	}

	/**
	 * Gets the remote Canvas object for video.
	 * @return the remoteCanvas
	 */
	public Canvas getRemoteCanvas() {
		return remoteCanvas;
	}

	/**
	 * @param remoteCanvas the remoteCanvas as a Canvas object
	 */
	public void setRemoteCanvas(Canvas remoteCanvas) {
		this.remoteCanvas = remoteCanvas;
	}

	/**
	 * Getter for video resolution. For example, <code>QQVGA;QVGA;VGA</code>
	 * @return the videoResolution
	 */
	public String getVideoResolution() {
		return getProperty("media.session.video.resolution");
	}

	/**
	 * Getter for video max bit rate
	 * @return the maxVideoBitRate
	 */
	public int getMaxVideoBitRate() {
		return getInteger("media.session.video.max.bitrate");
	}

	/**
	 * Utility method to obtain a boolean property
	 * @param key
	 * @return property interpreted as a boolean, default=false
	 */
	public boolean getBoolean(String key) {
		boolean bool = false;
		if (this.containsKey(key)) {
			// Only "true", in any case, gives true. A missing key or any other text gives false.
			bool = Boolean.parseBoolean(this.getProperty(key));
		}
		return bool;
	}

	/**
	 * Utility method to obtain an integer property
	 * @param key
	 * @return property interpreted as an int, default=-1
	 */
	public int getInteger(String key) {
		int i = -1;
		if (this.containsKey(key)) {
			// A present but non-numeric value throws NumberFormatException rather than returning
			// -1. A stored "-1" reads the same as a missing key.
			i = Integer.parseInt(this.getProperty(key));
		}
		return i;
	}

	/**
	 * Getter for ICE audio SDP
	 * @return the iceAudioSdp
	 */
	public String getIceAudioSdp() {
		return iceAudioSdp;
	}

	/**
	 * @param iceAudioSdp the iceAudioSdp to set
	 */
	public void setIceAudioSdp(String iceAudioSdp) {
		this.iceAudioSdp = iceAudioSdp;
	}

	/**
	 * Getter for ICE video SDP
	 * @return the iceVideoSdp
	 */
	public String getIceVideoSdp() {
		return iceVideoSdp;
	}

	/**
	 * @param iceVideoSdp the iceVideoSdp to set
	 */
	public void setIceVideoSdp(String iceVideoSdp) {
		this.iceVideoSdp = iceVideoSdp;
	}

	/**
	 * @return the iceSecureAudioSdp
	 */
	public String getIceSecureAudioSdp() {
		return iceSecureAudioSdp;
	}

	/**
	 * @param iceSecureAudioSdp the iceSecureAudioSdp to set
	 */
	public void setIceSecureAudioSdp(String iceSecureAudioSdp) {
		this.iceSecureAudioSdp = iceSecureAudioSdp;
	}

	/**
	 * @return the iceSecureVideoSdp
	 */
	public String getIceSecureVideoSdp() {
		return iceSecureVideoSdp;
	}

	/**
	 * @param iceSecureVideoSdp the iceSecureVideoSdp to set
	 */
	public void setIceSecureVideoSdp(String iceSecureVideoSdp) {
		this.iceSecureVideoSdp = iceSecureVideoSdp;
	}

	/**
	 * Utility method to concatenate TURN server host and port
	 * @return the TURN server address, or <code>null</code> if host or port is missing
	 */
	public InetSocketAddress getIceServer() {
		InetSocketAddress socketAddress = null;
		String host = getProperty("media.session.turn.udp.host");
		String port = getProperty("media.session.turn.udp.port");
		// Both host and port must be present. A non-numeric port throws NumberFormatException.
		// Building from a host name makes InetSocketAddress try to resolve it.
		if (port != null && host != null) {
			socketAddress = new InetSocketAddress(host,Integer.parseInt(port));
		}
		return socketAddress;
	}

	/**
	 * Set the ICE session adapter
	 * @param sessionAdapter
	 */
	public void setMediaSessionAdapter(IceSessionAdapter sessionAdapter) {
		this.sessionAdapter = sessionAdapter;
	}

	/**
	 * @return sessionAdapter
	 */
	public IceSessionAdapter getMediaSessionAdapter() {
		return sessionAdapter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("props=").append(super.toString());
		buffer.append(" audioRTPSocketAddress=").append(audioRTPSocketAddress);
		buffer.append(" videoRTPSocketAddress=").append(videoRTPSocketAddress);
		buffer.append(" localCanvas=").append((localCanvas != null ? (Object) Long.valueOf(localCanvas.handle) : ""));
		buffer.append(" remoteCanvas=").append((remoteCanvas != null ? (Object) Long.valueOf(remoteCanvas.handle) : ""));
		buffer.append(" mediaStreams=").append(mediaStreams);
		return buffer.toString();
	}

	/*
	 * Property access and Map implementation
	 */
	public void setProperty(String key, String value) {
		this.properties.put(key,value);
	}

	public String getProperty(String key) {
		Object o = this.properties.get(key);
		// put accepts any object, so a value that is not a String comes back as its toString.
		return (o != null ? o.toString() : null);
	}

	public void clear() {
		// Only properties are cleared; streams, addresses, SDPs and policies stay. Afterwards the
		// state getters return -1.
		properties.clear();
	}

	public boolean containsKey(Object key) {
		return properties.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return properties.containsValue(value);
	}

	public Set entrySet() {
		return properties.entrySet();
	}

	public Object get(Object key) {
		return properties.get(key);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public Set keySet() {
		return properties.keySet();
	}

	public Object put(String key, Object value) {
		return properties.put(key, value);
	}

	public Object remove(Object key) {
		return properties.remove(key);
	}

	public int size() {
		return properties.size();
	}

	public Collection values() {
		return properties.values();
	}

	public void putAll(Map<? extends String, ? extends Object> map) {
		properties.putAll(map);
	}

	public void putAll(Properties properties) {
		// propertyNames also lists keys that come only from the defaults.
		Enumeration enumeration = properties.propertyNames();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			// get reads only the table itself, not the defaults, so a key found only in the
			// defaults is read with getProperty instead.
			Object value = properties.get(key);
			if (value == null) {
				value = properties.getProperty(key);
			}
			this.properties.put(key, value);
		}
	}
}
