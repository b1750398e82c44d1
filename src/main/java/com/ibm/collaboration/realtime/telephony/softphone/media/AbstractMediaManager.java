package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.telephony.media.MediaEventListener;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Errors;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * Base MediaEngine that keeps one MediaSession per call id, builds and negotiates SDP, and drives
 * the ICE adapter. Subclasses supply the stream primitives such as initialize, createAudioStream,
 * pauseMediaStream and releaseSession(MediaSession). The lifecycle is constructor, then
 * addListener, then init, and finally uninit; init must run before any method that touches
 * sessions or configuration.
 */
public abstract class AbstractMediaManager implements MediaEngine {

	private static final String CNAME = AbstractMediaManager.class.getName();
	private static final Logger LOGGER = Activator.LOGGER;
	
	/**
	 * The string constant "audio".
	 */
	private static final String AUDIO = "audio"; //$NON-NLS-1$
	
	/**
	 * The string constant "video".
	 */
	private static final String VIDEO = "video"; //$NON-NLS-1$
	
	/**
	 * The configuration properties.
	 */
	private Properties configuration = null;
	
	/**
	 * The map of the current media sessions.
	 */
	private Map<String, MediaSession> sessions = null;
	
	/**
	 * The list of all MediaEventListener(s).
	 */
	private List<MediaEventListener> listeners = null;
	
	public AbstractMediaManager() {
		
		listeners = new java.util.ArrayList<MediaEventListener>(1);
	
	}
	
	@Override
	public final void addListener(MediaEventListener listener) {
		
		listeners.add(listener);
	
	} // addListener
	
	@Override
	public final void removeListener(MediaEventListener listener) {
		
		listeners.remove(listener);
		
	} // removeListener

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine#sendDTMF(java.lang.String, int)
	 */
	@Override
	public final void sendDTMF(String callId, int digit)
	throws MediaException {
		
		// get the session for callId.
		MediaSession session = getSession(callId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"sendDTMF", //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" digit=").append(digit).append(" session=") //$NON-NLS-1$ //$NON-NLS-2$
						.append(session).toString());
		} // if
		
		if (session != null) {
			
			// loop through all media streams.
			java.util.List sendStreamKeys = session.getMediaStreamKeys();
			// The digit is sent on every stream whose URI carries a DTMF payload. Streams without
			// one report -1 and are skipped.
			for (int i = 0; i < sendStreamKeys.size(); i++) {
				
				// get the media stream URI.
				URI sendStreamURI = URI.create((String) sendStreamKeys.get(i));
				
				// get the DTMF payload.
				int dtmfPayload = getDTMFPayload(sendStreamURI);
				
				// if the stream supports DTMF.
				if (dtmfPayload != -1) {
					
					// send the DTMF digit.
					sendDTMF(session, digit, sendStreamURI, dtmfPayload);
					
				} // if
				
			} // for
			
		} // if
		
	} // sendDTMF

	@Override
	public final void init(Properties configuration)
	throws MediaException {
		
		LOGGER.entering(CNAME, "init", new StringBuilder() //$NON-NLS-1$
			.append("configuration=")  //$NON-NLS-1$
			.append(LoggingUtil.getPropertiesAsString(configuration)).toString());
		
		// save configuration properties.
		this.configuration = configuration;
		
		// Each init starts with an empty session map.
		sessions = new Hashtable<String, MediaSession>(2);
		
		// initialize the MediaManager implementation.
		initialize();
		
		LOGGER.exiting(CNAME, "init"); //$NON-NLS-1$
		
	} // init

	@Override
	public final void uninit()
	throws MediaException {
	
		LOGGER.entering(CNAME, "uninit"); //$NON-NLS-1$
		
		// if there are any sessions.
		if (sessions != null && sessions.size() > 0) {
			
			// remove each session.
			String[] sessionKeys = sessions.keySet().toArray(new String[sessions.size()]);
			for (int i = 0; i < sessionKeys.length; i++) {
				String callId  = sessionKeys[i];
				try {
					releaseSession(callId);
				} catch (Throwable t) {
					LOGGER.logp(Level.FINE, CNAME, "uninit", t.getMessage(), t); //$NON-NLS-1$
				} // try-catch
			} // for
		} // if
		
		try {
			
			// uninitialize the MediaManager implementation.
			uninitialize();

		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "uninit", t.getMessage(), t); //$NON-NLS-1$
		} finally {
			// Fields are cleared even if uninitialize fails. listeners is only created in the
			// constructor, so after uninit this instance cannot take listeners or send events,
			// even if init is called again.
			configuration = null;
			sessions = null;
			listeners = null;
		} // try-catch-finally
		
		LOGGER.exiting(CNAME, "uninit"); //$NON-NLS-1$
		
	} // uninit
	
	@Override
	public final MediaEvent createMediaEvent(int mediaEventType, 
			String callId, 
			String placeId,
			Object data, 
			int qos) {
	
		return new MediaEvent(mediaEventType, callId, placeId, data, qos);
	
	} // createMediaEvent


	
	
	//
	// ---------- MediaEngine API ----------
	//
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine#getLocalSessionDescription(java.lang.String, boolean)
	 */
	@Override
	public final byte[] getLocalSessionDescription(String callId,
			boolean isHolding) 
	throws MediaException {
		
		// Builds the session on first use. For an existing session, it rebuilds the SDP and bumps
		// its origin version. getBytes uses the platform default charset.
		byte[] sdp = (byte[]) null;
		
		// get the updated media session.
		MediaSession session = getUpdatedSession(callId, isHolding, null);
		
		// get the local SDP.
		SessionDescription localSDP = session.getLocalSDP();
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "getLocalSessionDescription", //$NON-NLS-1$
				new StringBuilder()
					.append("callId=").append(callId) //$NON-NLS-1$
					.append(" session=").append(session).append(" localSDP=")  //$NON-NLS-1$ //$NON-NLS-2$
					.append(localSDP).toString());
		} // if
		
		// convert to byte array.
		sdp = localSDP.toString().getBytes();
		
		return sdp;
		
	} // getLocalSessionDescription

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine#pause(java.lang.String, boolean)
	 */
	@Override
	public final void pause(String callId, boolean paused) 
	throws MediaException {
		
		// get the media session.
		MediaSession session = getSession(callId);
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"pause", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		// Each per-media pause updates its own state and SDP lines. The whole description then
		// gets a new origin version and is marked inactive or active.
		if (session != null) {
			
			// pause all audio.
			pauseAudio(callId, paused);
			
			// pause all video.
			pauseVideo(callId, paused);
			
			// get the local SDP.
			SessionDescription localSDP = session.getLocalSDP();
			
			// increment the SDP protocol version.
			localSDP.incrementOriginVersionValue();
			
			// pause all media descriptions.
			if (paused) {
				localSDP.setMediaDescriptionsInactive();
			} else {
				localSDP.setMediaDescriptionsActive();
			} // if-else
			
		} // if
		
	} // pause

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine#pauseAudio(java.lang.String, boolean)
	 */
	@Override
	public final void pauseAudio(String callId, boolean mute) 
	throws MediaException {
		
		// get the media session.
		MediaSession session = getSession(callId);
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"pauseAudio", //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" pause=").append(mute).append(" session=")  //$NON-NLS-1$ //$NON-NLS-2$
						.append(session).toString());
		} // if
		
		if (session != null) {
			
			// pause the audio.
			pauseAudio(session, mute);
	
			// update the audio state (2 = paused, 0 = started).
			synchronized (session) {
				// State 2 marks paused and 0 started. Other code reads these values, for example
				// getUpdatedSession and getNegotiatedMediaDescription.
				session.setAudioState(mute == true 
						? 2 : 0);
			} // synchronized
	
			// get the local SDP.
			SessionDescription localSDP = session.getLocalSDP();
			
			// pause all audio media descriptions.
			localSDP.pauseMediaDescriptions(AUDIO, mute);
	
		} // if
		
	} // pauseAudio

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine#pauseVideo(java.lang.String, boolean)
	 */
	@Override
	public final void pauseVideo(String callId, boolean mute)
	throws MediaException {
		
		// get the media session.
		MediaSession session = getSession(callId);
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"pauseVideo", //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" pause=").append(mute).append(" session=")  //$NON-NLS-1$ //$NON-NLS-2$
						.append(session).toString());
		} // if
		
		if (session != null) {
			
			// pause the video.
			pauseVideo(session, mute);
			
			// update the video state (2 = paused, 0 = started).
			synchronized (session) {
				session.setVideoState(mute == true 
						? 2 : 0);
			} // synchronized
			
			// get the local SDP.
			SessionDescription localSDP = session.getLocalSDP();
			
			// if the original SDP did not have media descriptions for video
			// but the session has configure video streams then add the video
			// media descriptions.
			if (!localSDP.hasMediaType(VIDEO) 
					&& session.getVideoCodecs() != null) {
				updateSDP(localSDP, 
						session.getQoS(), 
						session.getVideoRTPSocketAddress(), 
						session.getVideoRTCPSocketAddress(), 
						session.getVideoCodecs(), 
						session.getVideoCryptoPolicy(),
						true, 
						session.getVideoResolution(), 
						session.getMaxVideoBitRate(),
						session.getIceVideoSdp(),
						session.getIceSecureVideoSdp());
			} // if
			
			// pause video media descriptions.
			localSDP.pauseMediaDescriptions(VIDEO, mute);
	
		} // if
		
	} // pauseVideo

	@Override
	public final void muteMicrophone(String callId, boolean mute)
	throws MediaException {
		
		// get the session.
		MediaSession session = getSession(callId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"muteMicrophone",  //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId).append(" mute=")  //$NON-NLS-1$ //$NON-NLS-2$
						.append(mute).append(" session=").append(session).toString());  //$NON-NLS-1$
		} // if
		
		if (session != null) {
			
			// mute the microphone.
			muteMicrophone(session, mute);
			
			// set the session property.
			synchronized (session) {
				if (mute) {
					session.setProperty("media.session.audio.muted", //$NON-NLS-1$
							Boolean.TRUE.toString());
				} else {
					session.setProperty("media.session.audio.muted", //$NON-NLS-1$
							Boolean.FALSE.toString());
				} // if
			} // synchronized
			
		} // if
		
	} // muteMicrophone

	@Override
	public final void muteVideo(String callId, boolean mute)
	throws MediaException {
		
		// get the session.
		MediaSession session = getSession(callId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"muteVideo",  //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId).append(" mute=")  //$NON-NLS-1$ //$NON-NLS-2$
						.append(mute).append(" session=").append(session).toString());  //$NON-NLS-1$
		} // if
		
		if (session != null) {
			
			// mute the video.
			muteVideo(session, mute);
			
			// set the session property.
			synchronized (session) {
				if (mute) {
					session.setProperty("media.session.video.muted", //$NON-NLS-1$
							Boolean.TRUE.toString());
				} else {
					session.setProperty("media.session.video.muted", //$NON-NLS-1$
							Boolean.FALSE.toString());
				} // if
			} // synchronized
			
		} // if
		
	} // muteVideo
	
	/**
	 * Negotiates the offered SDP against the local SDP. Each offered media
	 * description is either negotiated (creating the matching audio or video
	 * stream) or declined. If no SDP is offered the local SDP is returned.
	 * 
	 * @param callId - The call identifier.
	 * 
	 * @param sdp - The SDP describing the stream to be negotiated.
	 * 
	 * @param isHolding - The call hold state.
	 * 
	 * @return The SDP containing the negotiated stream.
	 */
	@Override
	public final byte[] negotiateMedia(String callId, 
			byte[] sdp, 
			boolean isHolding)
	throws MediaException {
		
		byte[] answerSdp = (byte[]) null;
		// Every failure is caught and logged, so a failed negotiation returns null rather than
		// throwing.
		try {
			
			// process the received SDP.
			SessionDescription offer = processOffer(callId, sdp, isHolding);
			
			MediaSession session = getSession(callId);

			SessionDescription localSDP = session.getLocalSDP();
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "negotiateMedia", //$NON-NLS-1$
					new StringBuilder().append("[ICE] Negotiating").append(" confirm=").append(isHolding) //$NON-NLS-1$ //$NON-NLS-2$
					    .append(" session=").append(session).append(" sdp=")  //$NON-NLS-1$ //$NON-NLS-2$
					    .append(sdp != null ? new String(sdp) : null).toString());
			} // if
			
			if (offer != null) {
				
				// if the offer set all of its media descriptions to inactive 
				// that is an hold and set all of the local SDPs media descriptions 
				// to inactive.
				if (offer.isInactive()) {
					offer.setMediaDescriptionsInactive();
				} // if offer is inactive
				
				// declare and initialize the negotiated media descriptions.
				ArrayList<String[]> negotiatedMediaSDPs = new ArrayList<String[]>(4);
				
				// get the media descriptions of the offered SDP.
				ArrayList mediaDescriptionSDPs = offer.getMediaDescriptions();
				
				// loop through the offered media descriptions.
				for (int i = 0; i < mediaDescriptionSDPs.size(); i++) {
					
					// get the media description.
					String[] mediaDescriptionSDP = (String[]) mediaDescriptionSDPs.get(i);
				
					// try to negotiate the current media description.
					String[] negotiatedSDP = (String[]) null;
					try {
						negotiatedSDP = getNegotiatedMediaDescription(session, 
								offer, 
								localSDP, 
								mediaDescriptionSDP, 
								isHolding);
					} catch (Throwable e) {
						String msg = NLS.bind(LogMessages.warn_media_negotiation_problem, e.toString()); 
						LOGGER.logp(Level.FINE, CNAME, "negotiateMedia", msg, e); //$NON-NLS-1$
						LOGGER.logp(Level.WARNING, CNAME, "negotiateMedia", msg); //$NON-NLS-1$
					} // try-catch
					
					// if negotiation failed.
					if (negotiatedSDP == null) {
					
						// declined this media description.
						negotiatedSDP = offer.getDeclinedMediaDescription(mediaDescriptionSDP);
					
					} // if
					
					// add the negotiated or declined media description to the answer list.
					negotiatedMediaSDPs.add(negotiatedSDP);
					
				} // for
				
				if (negotiatedMediaSDPs.size() > 0) {
					
					// subset the local SDP with the negotiated media descriptions.
					localSDP = localSDP.subSet(negotiatedMediaSDPs);
					
					// get the SDP body to be sent to the far end.
					answerSdp = localSDP.toString().getBytes();
					
					// if the local SDP should replace the current one.
					if (!isHolding) {
						
						// update the local SDP.
						session.setLocalSDP(localSDP);
					
					} // if
					
					// save the remote SDP.
					session.setRemoteSDP(offer);
					
					// process the offer SDP to the media session adapter.
					if (isHolding) {
						tryMediaSessionAdapter(session, offer);
					} // if
					
					// create a MediaEvent.
					MediaEvent mediaEvent = createMediaEvent(
							10, 
							callId, 
							session.getProperty("media.session.placeid"),  //$NON-NLS-1$
							offer, 
							-1);
					
					// send the MediaEvent.
					sendMediaEvent(mediaEvent);
					
				} // if
			
			} else {

				// if the SDP was not received and an offer is being held.
				if (isHolding) {
					// With no offer, the current local SDP is returned as this side's offer.
					tryMediaSessionAdapter(session, null);
				} // if
			
				// return the local SDP.
				answerSdp = session.getLocalSDP().toString().getBytes();
				
			} // if-else
			
		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "negotiateMedia", t.getMessage(), t); //$NON-NLS-1$
		} // try-catch
	
		return answerSdp;
		
	} // negotiateMedia

	@Override
	public final boolean hasAudio(String callId)
	throws MediaException {
		
		boolean rc = false;
		
		// get the session.
		MediaSession session = getSession(callId);
		
		// get the local and remote SDPs.
		SessionDescription localSDP = (session != null) 
				? session.getLocalSDP() : null;
		SessionDescription remoteSDP = (session != null) 
				? session.getRemoteSDP() : null;
		
		// if there is a local and remote SDP.
		if (session != null 
				&& localSDP != null && localSDP.hasActiveMediaType(AUDIO) 
				&& remoteSDP != null && remoteSDP.hasActiveMediaType(AUDIO)) {
			rc = true;
		}  // if
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"hasAudio",  //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" rc=").append(rc) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		return rc;
		
	} // hasAudio

	@Override
	public final boolean hasVideo(String callId)
	throws MediaException {
	
		boolean rc = false;
		
		// get the session.
		MediaSession session = getSession(callId);
		
		// get the local and remote SDPs.
		SessionDescription localSDP = (session != null) 
				? session.getLocalSDP() : null;
		SessionDescription remoteSDP = (session != null) 
				? session.getRemoteSDP() : null;
			
		// if there is a video send stream and both the local and 
		// remote SDP contain video media descriptions.
		if (session != null && getVideoSendStream(session) != null 
				&& localSDP != null && localSDP.hasActiveMediaType(VIDEO) 
				&& remoteSDP != null && remoteSDP.hasActiveMediaType(VIDEO)) {
			rc = true;
		} // if
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"hasVideo", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" rc=").append(rc) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		return rc;
		
	} // hasVideo

	@Override
	public final boolean hasDTMF(String callId)
	throws MediaException {
	
		boolean rc = false;
		
		// get the session.
		MediaSession session = getSession(callId);
		
		// get the local and remote SDPs.
		SessionDescription localSDP = (session != null) 
				? session.getLocalSDP() : null;
		SessionDescription remoteSDP = (session != null) 
				? session.getRemoteSDP() : null;
		
		// if there is a local and remote SDP.
		if (session != null && localSDP != null
				&& localSDP.hasActiveMediaType(AUDIO)
				&& remoteSDP != null && remoteSDP.hasActiveMediaType(AUDIO)) {
			rc = true;
		} // if
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"hasDTMF", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" rc=").append(rc) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		return rc;
		
	} // hasDTMF

	@Override
	public final void setConfigurationProperty(String property, String value)
	throws MediaException {
	
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "setConfigurationProperty", //$NON-NLS-1$
					new StringBuilder().append("property=") //$NON-NLS-1$
					    .append(property).append(" value=") //$NON-NLS-1$
					    .append(value).toString());
		} // if
		
		if (value != null) {
			
			if (property.equals("media.session.address")) { //$NON-NLS-1$
			
				try {
					
					// get an InetAddress for the desired address.
					InetAddress address = InetAddress.getByName(value);
					
					// if there are any sessions.
					if (sessions.size() > 0) {
						
						// update the address of each session.
						String[] sessionIds = sessions.keySet()
							.toArray(new String[sessions.size()]);
						
						// Existing calls get the new address in their local SDP before the
						// configuration is updated for future sessions.
						for (int i = 0; i < sessionIds.length; i++) {
							MediaSession session = getSession(sessionIds[i], false);
							session.getLocalSDP().setMediaDescriptionsAddress(address);
						} // for
					} // if
					
					// reset the configured media session address property.
					configuration.setProperty("media.session.address", value); //$NON-NLS-1$
					
				} catch (Throwable t) {
					LOGGER.logp(Level.WARNING, CNAME, "setConfigurationProperty", t.getMessage(), t); //$NON-NLS-1$
					// Any failure, including an unresolvable host name, is rethrown as
					// MediaException.
					throw new MediaException(t);
				} // try-catch
				
			} // if
		} // if
		
	} // setConfigurationProperty
		
	@Override
	public final void startAudio(String callId) 
	throws MediaException {
		
		MediaSession session = getSession(callId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"startAudio",  //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		if (session != null) {
			
			// start receiving on the processor.
			startReceiving(callId);
			
			// start sending on the processor, unless the far end holds the call (its audio is
			// sendonly): addAudio left that channel receiving only.
			boolean held = false;
			SessionDescription remoteSDP = session.getRemoteSDP();
			for (int i = 0; remoteSDP != null && i < remoteSDP.getMediaDescriptions().size(); i++) {
				String[] md = remoteSDP.getMediaDescriptions().get(i);
				held |= remoteSDP.getMediaDescriptionValue(md[0], 0).equalsIgnoreCase(AUDIO)
						&& remoteSDP.getMediaDescriptionDirection(md).equals("sendonly"); //$NON-NLS-1$
			} // for
			if (!held) {
				startSending(callId);
			} // if
			
			// start listening on the processor.
			startListening(callId);
			
			// start talking on the processor.
			startTalking(callId);
			
			// update the audio state (started).
			synchronized (session) {
				session.setAudioState(MediaSession.MEDIA_STATE_ACTIVE);
			} // synchronized
			
		} // if
		
	} // startAudio

	@Override
	public final void stopAudio(String callId)
	throws MediaException {
		
		MediaSession session = getSession(callId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"stopAudio", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		if (session != null) {
			
			// stop receiving on the processor.
			stopReceiving(callId);
			
			// stop sending on the processor.
			stopSending(callId);
			
			// stop listening on the processor.
			stopListening(callId);
			
			// stop talking on the processor.
			stopTalking(callId);
			
			// update the audio state (stopped).
			synchronized (session) {
				session.setAudioState(MediaSession.MEDIA_STATE_INACTIVE);
			} // synchronized
			
		} // if
		
	} // stopAudio

	@Override
	public final void startVideo(String callId, 
			Canvas remoteDisplay, 
			Canvas localDisplay)
	throws MediaException {
		
		// get the session.
		MediaSession session = getSession(callId);
		
		// get the video send stream.
		URI sendStreamURI = (session != null) 
				? getVideoSendStream(session) : null;
	
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, 
					"startVideo", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" session=").append(session).append(" sendStreamURI=") //$NON-NLS-1$ //$NON-NLS-2$
						.append(sendStreamURI).toString());
		} // if
		
		// Nothing starts unless the session has an H263 or H264 send stream. The state and
		// canvases are then stored under the session lock.
		if (sendStreamURI != null) {
		
			// start the video.
			startVideo(session, 
					sendStreamURI, 
					localDisplay, 
					remoteDisplay, 
					session.getVideoRTPSocketAddress().getPort(), 
					true);
			
			// update state.
			synchronized (session) {
				session.setVideoState(MediaSession.MEDIA_STATE_ACTIVE);
				session.setRemoteCanvas(remoteDisplay);
				session.setLocalCanvas(localDisplay);
			} // synchronized
			
		} // if
		
	} // startVideo

	@Override
	public final void stopVideo(String callId)
	throws MediaException {
	
		// get the session.
		MediaSession session = getSession(callId);
		
		// get the video send stream.
		URI sendStreamURI = (session != null) 
				? getVideoSendStream(session) : null;
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME,
					"stopVideo",  //$NON-NLS-1$
					new StringBuilder()
						.append("callId=").append(callId) //$NON-NLS-1$
						.append(" session=").append(session).append(" sendStreamURI=") //$NON-NLS-1$ //$NON-NLS-2$
						.append(sendStreamURI).toString());
		} // if
		
		if (session != null) {
		
			// stop the video.
			if (sendStreamURI != null) {
				stopVideo(session, sendStreamURI);
			} // if
		
			// update state;
			synchronized (session) {
				session.setVideoState(MediaSession.MEDIA_STATE_INACTIVE);
				session.setRemoteCanvas(null);
				session.setLocalCanvas(null);
			} // synchronized
			
		} // if
		
	} // stopVideo
	
	protected void tryMediaSessionAdapter(
			final MediaSession session, 
			final SessionDescription offeredSdp) {
	
		final IceSessionAdapter msa = session.getMediaSessionAdapter();
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "tryMediaSessionAdapter", //$NON-NLS-1$
					new StringBuilder().append("session=").append(session).toString());
		} // if
		
		if (session.getBoolean("media.session.ice.enabled") && msa != null) { //$NON-NLS-1$
		
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "tryMediaSessionAdapter", //$NON-NLS-1$
					new StringBuilder().append("[ICE]").append(" msa=").append(msa)  //$NON-NLS-1$ //$NON-NLS-2$
					.append(" session=").append(session.getId())  //$NON-NLS-1$
					.append(" offeredSdp=").append(offeredSdp).toString());
			} // if
			
			if (offeredSdp != null) {
			
				// Each remote description that is present and not declined is handed to the
				// adapter with the same flag scheme as getSDP: 1 plain audio, 2 secure audio, 4
				// plain video, 8 secure video. The adapter is not started here.
				boolean iceLite = msa.isLite(offeredSdp.toString());
				
				// Setup remote SDP, but don't start the MSA yet.
				String[] avpAudioParams = offeredSdp.getMediaDescription("audio", "RTP/AVP"); //$NON-NLS-1$ //$NON-NLS-2$
				if(avpAudioParams != null && !offeredSdp.isMediaDescriptionDeclined(avpAudioParams)) {
					msa.setRemoteSDP(avpAudioParams, 1, iceLite);
				} // if
				String[] savpAudioParams = offeredSdp.getMediaDescription("audio", "RTP/SAVP"); //$NON-NLS-1$ //$NON-NLS-2$
				if(savpAudioParams != null && !offeredSdp.isMediaDescriptionDeclined(savpAudioParams)) {
					msa.setRemoteSDP(savpAudioParams, 2, iceLite);
				} // if
				String[] avpVideoParams = offeredSdp.getMediaDescription("video", "RTP/AVP"); //$NON-NLS-1$ //$NON-NLS-2$
				if(avpVideoParams != null && !offeredSdp.isMediaDescriptionDeclined(avpVideoParams)) {
					msa.setRemoteSDP(avpVideoParams, 4, iceLite);
				} // if
				String[] savpVideoParams = offeredSdp.getMediaDescription("video", "RTP/SAVP"); //$NON-NLS-1$ //$NON-NLS-2$
				if(savpVideoParams != null && !offeredSdp.isMediaDescriptionDeclined(savpVideoParams)) {
					msa.setRemoteSDP(savpVideoParams, 8, iceLite);
				} // if
				
				
			} // if
			// One event object is built up front and shared by both callbacks. The audio callback
			// sends it only when the adapter has no video and the video callback only when it has,
			// so for a given adapter state just one of them sends it.
			final MediaEvent mediaEvent = createMediaEvent(
					16,
					session.getId(), 
					session.getProperty("media.session.placeid"),  //$NON-NLS-1$
					offeredSdp, 
					-1);
			
			// Schedule a task to set up the audio after the MSA has
			//  finished with the audio setup
			msa.whenAudioReady(
			    new TimerTask() {
			    
			        public void run () {
			        
			        	try {
			        		
			        		// use the ICE candidates found for audio.
			        		useMediaSessionAdapter(session, msa, false);
			                
				        	// An update is only announced when re-invite is enabled, an offer was
				        	// processed and ICE chose different candidates than before.
				        	if (session.getBoolean(
				        			"media.session.ice.reinvite")  //$NON-NLS-1$
				        					&& offeredSdp != null 
				        					&& msa.selectedCandidatesChanged()
				        					&& !msa.hasVideo()) {
				        	
					        	sendMediaEvent(mediaEvent);
				        		
				        	} // if
				        	
			        	} catch (Throwable e) {		        		
			        		LOGGER.logp(Level.FINE, CNAME, "tryMediaSessionAdapter", e.getMessage(), e); //$NON-NLS-1$
			        	} // try-catch
			        	
			    	} // run

				} // TimerTask
			);
			
			msa.whenVideoReady(
				new TimerTask() {
			
			        public void run() {
				        
			        	try {
			        		
			        		// use the ICE candidates found for video.
			        		useMediaSessionAdapter(session, msa, true);
			  
			        		if (session.getBoolean(
			        				"media.session.ice.reinvite")  //$NON-NLS-1$
			        						&& offeredSdp != null 
			        						&& msa.selectedCandidatesChanged()
			        						&& msa.hasVideo()) {
			        			
			        			sendMediaEvent(mediaEvent);
			        			
			        		} // if
			        		
			        	} catch (Throwable e) { 		        		
			        		LOGGER.logp(Level.FINE, CNAME, "tryMediaSessionAdapter", e.getMessage(), e); //$NON-NLS-1$
			        	} // try-catch	    
					} // run
				} // TimerTask
			);
			
		} // if
		
	} // tryMediaSessionAdapter
	
	public void processMediaEvent(MediaEvent mediaEvent)
	throws MediaException {
	
		// get the call identifier.
		String callId = mediaEvent.getCallId();
		
		// get the media session.
		MediaSession session = getSession(callId);
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "processMediaEvent", //$NON-NLS-1$
					new StringBuilder().append("callId=") //$NON-NLS-1$
					    .append(callId).append(" session=") //$NON-NLS-1$
					    .append(session).toString());
		} // if
		
		if (session != null) {
			
			// switch on the media event type.
			switch (mediaEvent.getType()) {
			
				case 0: // audio start
					// A start event does not unmute audio the user has muted. The same applies to
					// video at 1028.
					if (!session.getBoolean("media.session.audio.muted")) { //$NON-NLS-1$
						pauseAudio(session, false);
					} // if
					break;
				
				case 1: // audio pause
					pauseAudio(session, true);
					break;
					
				case 2: // video start
					if (!session.getBoolean("media.session.video.muted")) { //$NON-NLS-1$
						sendVideo(session, false);
					} // if
					break;
					
				case 3: // video pause
					sendVideo(session, true);
					break;
					
				case 4: // video key frame request
					sendVideoKeyFrame(session);
					break;
					
				case 5: // video layout
					setVideoLayout(session, (Object[]) mediaEvent.getData());
					break;
					
				default: // nothing to do
					break;
					
			} // switch
			
		} // if
		
	} // processMediaEvent
	
	public final void releaseSession(String callId)
	throws MediaException {
		
		MediaSession session = null;
		
		// remove the session from the session list.
		synchronized (sessions) {
			// Removal happens under the map's lock, but the media release runs outside it. A
			// second call for the same id finds nothing and does nothing.
			session = sessions.remove(callId);
		} // synchronized
		
		if (session != null) {
		
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "releaseSession", //$NON-NLS-1$
						new StringBuilder().append("removed callid=") //$NON-NLS-1$
						    .append(callId).toString());
			} // if
			
			// close the media module.
			releaseSession(session);
			
		} // if
	
	} // releaseSession
	
	public List<String> getSupportedAudioCodecs()
	throws MediaException {
	
		List<String> codecs = null;
		
		// get the supported audio codecs from the configuration.
		String supportedCodecs = configuration
			.getProperty("media.session.audio.codecs"); //$NON-NLS-1$
		
		// Codecs are space-separated. An unset property gives an empty list. Consecutive spaces
		// produce empty entries, and the list from Arrays.asList cannot grow.
		if (supportedCodecs == null) {
			codecs = new java.util.ArrayList<String>(0);
		} else if (supportedCodecs.contains(" ")) { //$NON-NLS-1$
			codecs = java.util.Arrays.asList(supportedCodecs.split(" ")); //$NON-NLS-1$
		} else {
			codecs = java.util.Arrays.asList(new String[] {supportedCodecs});
		} // if
		
		return codecs;
		
	} // getSupportedAudioCodecs

	public List<String> getSupportedVideoCodecs()
	throws MediaException {
	
		List<String> codecs = null;
		
		// get the supported video codecs from the configuration.
		String supportedCodecs = configuration
			.getProperty("media.session.video.codecs"); //$NON-NLS-1$
		
		if (supportedCodecs == null) {
			codecs = new java.util.ArrayList<String>(0);
		} else if (supportedCodecs.contains(" ")) { //$NON-NLS-1$
			codecs = java.util.Arrays.asList(supportedCodecs.split(" ")); //$NON-NLS-1$
		} else {
			codecs = java.util.Arrays.asList(new String[] {supportedCodecs});
		} // if
		
		return codecs;
		
	} // getSupportedVideoCodecs


	
	
	
	
	//
	// ---------- Base Class API ----------
	//
	
	List<MediaSession> getMediaSessions() {
		
		// A snapshot copy, so callers can iterate without holding the map's lock.
		ArrayList<MediaSession> list = new ArrayList<MediaSession>(sessions.size());

		synchronized (sessions) {
			list.addAll(sessions.values());
		} // synchronized

		return list;
		
	} // getMediaSessions

	Object getMediaStream(MediaSession session, URI sendStreamURI)
	throws MediaException {
	
		Object mediaStream = session.getMediaStream(sendStreamURI.toString());
		
		// if the media stream is not cached under this URI then search for it.
		if (mediaStream == null) {
		
			try {
	
				String host = sendStreamURI.getHost();
				int port = sendStreamURI.getPort();
				String encoding = getMediaEncoding(sendStreamURI);
		
				// loop through the media stream URIs.
				java.util.List sendStreamKeys = session.getMediaStreamKeys();
				
				int videoPort = -1;
				int audioPort = -1;
				
				IceSessionAdapter msa = session.getMediaSessionAdapter();
				if (msa != null) {
					InetSocketAddress videoAddress = msa.getVideoAddress();
					if (videoAddress != null) {
						videoAddress.getHostName();
						videoPort = videoAddress.getPort();
					} // if
					
					InetSocketAddress audioAddress = msa.getAudioAddress();
					if (audioAddress != null) {
						audioAddress.getHostName();
						audioPort = audioAddress.getPort();
					} // if
					
				} // if
					
				for (int i = 0; i < sendStreamKeys.size(); i++) {
					String mediaStreamURI = (String) sendStreamKeys.get(i);
					URI uri = URI.create(mediaStreamURI);
					String M_host = uri.getHost();
					int M_port = uri.getPort();
					String M_encoding = getMediaEncoding(uri);
				
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.logp(Level.FINE, CNAME, "getMediaStream", //$NON-NLS-1$
							new StringBuilder().append("getMediaStream[").append(i).append("] ") //$NON-NLS-1$ //$NON-NLS-2$
							.append(M_host).append("/").append(M_port).append("/").append(M_encoding) //$NON-NLS-1$ //$NON-NLS-2$
							.append(" == ").append(host).append("/").append(port).append("/").append(encoding).toString()); //$NON-NLS-1$ //$NON-NLS-2$
						
						LOGGER.logp(Level.FINE, CNAME, "getMediaStream", //$NON-NLS-1$
							new StringBuilder().append("getMediaStream[").append(i).append("] ==") //$NON-NLS-1$ //$NON-NLS-2$
							.append(videoPort).append("/").append(M_encoding).append(" | ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							.append(audioPort).append("/").append(M_encoding).toString()); //$NON-NLS-1$ 	
						
					} // if
					
					if (host.equalsIgnoreCase(M_host) 
							&& port == M_port
							&& encoding.equalsIgnoreCase(M_encoding)) {
						mediaStream = session.getMediaStream(mediaStreamURI);
	
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.logp(Level.FINE, CNAME, "getMediaStream", //$NON-NLS-1$
								new StringBuilder().append("located cached media stream session id=") //$NON-NLS-1$
								.append(session.getId()) 
								.append(" audioState=").append(session.getAudioState()) //$NON-NLS-1$
								.append(" videoState=").append(session.getVideoState()) //$NON-NLS-1$
								.append(" sendStreamURI=").append(sendStreamURI) //$NON-NLS-1$
								.append(" mediaStream=").append(mediaStream).toString()); //$NON-NLS-1$
						} // if
						
						return mediaStream;
					} // if
					else {
						// Once the ICE adapter has a video port, the first stream with the same
						// encoding is returned regardless of host and port. The audio port test
						// below works the same way.
						if (videoPort > 0 && encoding.equalsIgnoreCase(M_encoding)) {
	
								mediaStream = session.getMediaStream(mediaStreamURI);
			
								if (LOGGER.isLoggable(Level.FINE)) {
									LOGGER.logp(Level.FINE, CNAME, "getMediaStream", //$NON-NLS-1$
										new StringBuilder().append("located ice video stream session id=") //$NON-NLS-1$
										.append(session.getId())
										.append(" sendStreamURI=").append(sendStreamURI) //$NON-NLS-1$
										.append(" mediaStream=").append(mediaStream).toString()); //$NON-NLS-1$
								} // if
								
								return mediaStream;
						}
						else {
							if (audioPort > 0 
									&& encoding.equalsIgnoreCase(M_encoding)) {
								
									mediaStream = session.getMediaStream(mediaStreamURI);
				
									if (LOGGER.isLoggable(Level.FINE)) {
										LOGGER.logp(Level.FINE, CNAME, "getMediaStream", //$NON-NLS-1$
											new StringBuilder().append("located ice audio stream session id=") //$NON-NLS-1$
											.append(session.getId())
											.append(" sendStreamURI=").append(sendStreamURI) //$NON-NLS-1$
											.append(" mediaStream=").append(mediaStream).toString()); //$NON-NLS-1$
									} // if
									
									return mediaStream;
							} // if
							
						} // if
					} // if
				
				} // for loop through sendStreamKeys
			
			} // try
			catch (Throwable t) {
				// Any failure during the search is logged and null is returned.
				LOGGER.logp(Level.SEVERE, CNAME, "getMediaStream", t.getMessage(), t); //$NON-NLS-1$
			} // try-catch
		
		} // if
		
		return mediaStream;
		
	} // getMediaStream
	
	String getH263VideoFormat(int w, int h) {
		
		String format = null;
		
		// Returns null for any size not listed here.
		if (w == 128 && h == 96) {
			format = "SQCIF"; //$NON-NLS-1$
		} else if (w == 176 && h == 144) {
			format = "QCIF"; //$NON-NLS-1$
		} else if (w == 352 && h == 288) {
			format = "CIF"; //$NON-NLS-1$
		} else if (w == 704 && h == 576) {
			format = "4CIF"; //$NON-NLS-1$
		} else if (w == 1408 && h == 1408) {
			format = "16CIF"; //$NON-NLS-1$
		} // if-else
		
		return format;
		
	} // getH263VideoFormat

	String getMediaEncoding(URI uri) {
		
		String encoding = null;
		
		if (uri != null) {
		
			// get the streams parameters.
			Map parms = SessionDescription.getStreamParams(uri);
		
			// get the encoding.
			encoding = (String) parms.get("encoding"); //$NON-NLS-1$
		
			// get the bit rate.
			String bitRate = (String) parms.get("bitrate"); //$NON-NLS-1$
			
			// if there is a bit rate.
			if (bitRate != null) {
				// When a bit rate is present it becomes part of the encoding. For example, H264
				// with bitrate 512 yields "H264-512", which no longer equals "H264" in
				// getVideoSendStream.
				encoding = new StringBuilder().append(encoding).append('-')
					.append(bitRate).toString();
			} // if
		
		} // if
		
		return encoding;
		
	} // getMediaEncoding
	
	String getMediaDirection(URI uri) {
		
		String direction = null;
		
		if (uri != null) {
			
			// get the streams parameters.
			Map parms = SessionDescription.getStreamParams(uri);
			
			// get the direction.
			direction = (String) parms.get("direction"); //$NON-NLS-1$
				
		} // if
		
		return direction;
		
	} // getMediaDirection
	
	String getMediaType(URI uri) {
		
		String type = (uri != null) ? SessionDescription.getStreamParams(uri).get("media") : null; //$NON-NLS-1$
		
		return type;
		
	} // getMediaType
	
	int getDTMFPayload(URI uri) {
	
		return getIntValue(uri, "dtmf"); //$NON-NLS-1$

	} // getDTMFPayload
	
	int getCNPayload(URI uri) {
	
		return getIntValue(uri, "cn"); //$NON-NLS-1$
		
	} // getCNPayload
	
	int getCodecPayload(URI uri) {
		
		return getIntValue(uri, "codec"); //$NON-NLS-1$

	} // getCodecPayload
	
	int getRTCP(URI uri) {
	
		return getIntValue(uri, "rtcp"); //$NON-NLS-1$

	} // getRTCP

	int getBandwidth(URI uri) {
		
		int bandwidth = -1;

		if (uri != null) {
		
			// get the streams parameters.
			Map parms = SessionDescription.getStreamParams(uri);
	
			// if a TIAS bandwidth is specified (bps).
			if (parms.containsKey("b-tias")) { //$NON-NLS-1$
				
				// b-tias is already in bps. b-as is in kbps and is scaled, so b-as=384 gives
				// 384000.
				bandwidth =  Integer.parseInt((String) parms.get("b-tias")); //$NON-NLS-1$
				
			}
			// else if an AS bandwidth is specified (kbps).
			else if (parms.containsKey("b-as")) { //$NON-NLS-1$
				
				bandwidth =  Integer.parseInt((String) parms.get("b-as")) * 1000; //$NON-NLS-1$
			
			} // if-else
	
		} // if
		
		return bandwidth;
		
	} // getBandwidth
	
	int getIntValue(URI uri, String parm) {
		
		int value = -1;
		
		if (uri != null) {
		
			// get the streams parameters.
			Map parms = SessionDescription.getStreamParams(uri);
			
			// if the specified parameter is configured.
			if (parms.containsKey(parm)) {
			
				// convert the parameter value to integer.
				value = Integer.parseInt((String) parms.get(parm));
				
			} // if
		
		} // if
		
		return value;
		
	} // getIntValue
	
	int getMaxBitRate(URI uri) {

		int bitRate = -1;

		if (uri != null) {

			// get the streams parameters.
			Map parms = SessionDescription.getStreamParams(uri);

			// if the specified parameter is configured.
			if (parms.containsKey("MaxBr")) { //$NON-NLS-1$
				
				// convert the parameter value to integer.
				bitRate = Integer.parseInt((String) parms.get("MaxBr")) / 10; //$NON-NLS-1$
			
			} // if
		
		} // if
		
		return bitRate;
		
	} // getMaxBitRate

	URI getVideoSendStream(MediaSession session) {
		
		URI uri = null;
		
		java.util.List sendStreamKeys = session.getMediaStreamKeys();
		for (int i = 0; i < sendStreamKeys.size(); i++) {
			String streamKey = (String) sendStreamKeys.get(i);
			URI sendStreamURI = URI.create(streamKey);
			String encoding = getMediaEncoding(URI.create(streamKey));
			// The first stream whose encoding is H263 or H264 is the video send stream. Null means
			// this session sends no video.
			if (encoding.equalsIgnoreCase("H263") //$NON-NLS-1$
					|| encoding.equalsIgnoreCase("H264")) { //$NON-NLS-1$
				uri = sendStreamURI;
				break;
			} // if
			
		} // for loop through sendStreamKeys

		return uri;
		
	} // getVideoSendStream
	
	MediaSession getSession(String callId)
	throws MediaException {
		
		return getSession(callId, false);
		
	} // getSession
	
	MediaSession getMediaSession(InetSocketAddress rcvAddress){
		
		MediaSession rtn = null;

		// If several sessions use the receive address, the last one iterated is returned.
		for(MediaSession s: this.sessions.values()){
			
			// either RTP address may be unset (e.g. no video).
			if(rcvAddress != null && (rcvAddress.equals(s.getAudioRTPSocketAddress()) ||
					rcvAddress.equals(s.getVideoRTPSocketAddress()))){
				
				rtn = s;
			}
			
		}
		
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "getMediaSession", //$NON-NLS-1$
					new StringBuilder().append("rcvAddress=").append(rcvAddress)
						.append(" session=").append(rtn).toString());
		} // if
		
		return rtn;
		
	} // getMediaSession
	
	void sendMediaEvent(MediaEvent e) {
		
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "sendMediaEvent", //$NON-NLS-1$
					new StringBuilder().append("event=").append(e).toString());
		} // if
		
		// loop through all listeners.
		for (int i = 0; i < listeners.size(); i++) {
			
			// send event to listener.
			MediaEventListener listener = listeners.get(i);
			// A listener's exception is logged so the remaining listeners still receive the event.
			// Listeners run on the caller's thread, including the ICE timer thread.
			try {
				listener.mediaEventReceived(e);
			} catch (Exception ex) {
				LOGGER.logp(Level.FINE, CNAME, "sendMediaEvent", //$NON-NLS-1$
					ex.getLocalizedMessage(), ex);
			} // try-catch
		
		} // for
		
	} // sendMediaEvent

	boolean isAudioStarted(MediaSession session) {
		
		// A muted session counts as started, because muting keeps the stream set up.
		if(session != null == true && 
				((session.getBoolean("media.session.audio.muted")) ||  //$NON-NLS-1$
						session.getAudioState() == MediaSession.MEDIA_STATE_ACTIVE)) {
			return true;
		} // if
		else {
			return false;
		} // if-else
		
		
	} // isAudioStarted
	
	boolean isVideoStarted(MediaSession session) {
		
		// Video also needs a remote canvas that is not disposed. Clearing the canvas in stopVideo
		// therefore makes this false.
		if(session != null == true && 
				((session.getBoolean("media.session.video.muted")) ||  //$NON-NLS-1$
						session.getVideoState() == MediaSession.MEDIA_STATE_ACTIVE) && 
						session.getRemoteCanvas() != null && !session.getRemoteCanvas().isDisposed()) {
			return true;
		} // if
		else {
			return false;
		} // if-else
		
	} // isVideoStarted
	
	

	
	//
	// ---------- Internal API ----------
	//
	
	/**
	 * Creates a session description from the session's configuration.
	 * 
	 * @param session - The media session.
	 * @return The new session description.
	 */
	private SessionDescription createSDP(MediaSession session)
	throws MediaException {
		
		// Uses the ICE socket addresses, not the RTP ones, as the advertised audio and video
		// addresses.
		return createSDP(
			session.getOrigin(),
			session.getName(), 
			session.getBandwidth(),
			session.getQoS(),
			session.getAudioIceSocketAddress(), 
			session.getAudioRTCPSocketAddress(), 
			session.getAudioCodecs(), 
			session.getAudioCryptoPolicy(), 
			session.getVideoIceSocketAddress(), 
			session.getVideoRTCPSocketAddress(), 
			session.getVideoCodecs(), 
			session.getVideoCryptoPolicy(),
			session.getVideoResolution(),
			session.getMaxVideoBitRate(),
			session.getIceAudioSdp(),
			session.getIceVideoSdp(),
			session.getIceSecureAudioSdp(),
			session.getIceSecureVideoSdp());
		
	} // createSDP

	/**
	 * Creates a session description with audio and, if configured, video
	 * media descriptions.
	 */
	private SessionDescription createSDP(
			String origin,
			String name,
			int bandwidth, 
			boolean qos,
			InetSocketAddress audioAddress, 
			InetSocketAddress audioRtcpAddress,
			String audioEncoding, 
			CryptoPolicy audioCryptoPolicy, 
			InetSocketAddress videoAddress, 
			InetSocketAddress videoRtcpAddress,
			String videoEncoding, 
			CryptoPolicy videoCryptoPolicy,
			String videoResolution,
			int maxVideoBitRate,
			String iceAudioSdp,
			String iceVideoSdp,
			String iceSecureAudioSdp,
			String iceSecureVideoSdp) {
		
		SessionDescription sdp = null;
		
		// create the SessionDescription.
		sdp = SessionDescription.create(origin, name, audioAddress.getAddress());
		
		// add the overall bandwidth statement.
		if (bandwidth > 0) {
			sdp.addHeader(new StringBuilder().append("b=AS:").append(bandwidth).toString()); //$NON-NLS-1$
		} // if
		
		// With QoS, RTCP defaults to the RTP port plus one, for example 20006 and 20007, unless an
		// explicit RTCP address overrides it. Without QoS it is -1.
		int port = audioAddress.getPort();
		int rtcpPort = (qos ? (port + 1) : -1);
		if (qos && audioRtcpAddress != null) {
			rtcpPort = audioRtcpAddress.getPort();
		} // if
		
		// add non secure audio media description.
		sdp.addAudioMediaDescription(port, rtcpPort, 
				audioEncoding, iceAudioSdp);
		
		// A crypto policy adds a second, secure audio description on the same port and RTCP port
		// as the plain one.
		if (audioCryptoPolicy != null) {
		
			// add secure audio media description.
			sdp.addAudioMediaDescription(port, rtcpPort, 
					audioEncoding, 
					audioCryptoPolicy.getCryptoSuite(), 
					audioCryptoPolicy.getInlineKey(),
					audioCryptoPolicy.getSessionParams(),
					iceSecureAudioSdp);
			
		} // if
		
		// Video is added only when both an address and codecs exist. A failure there is logged and
		// the audio-only SDP is returned.
		if (videoAddress != null && videoEncoding != null) {
			try {
				// update the session description.
				sdp = updateSDP(sdp, 
						qos, 
						videoAddress, 
						videoRtcpAddress,
						videoEncoding, 
						videoCryptoPolicy,
						true, 
						videoResolution, 
						maxVideoBitRate,
						iceVideoSdp,
						iceSecureVideoSdp);
			} catch (Throwable t) {
				LOGGER.logp(Level.WARNING, CNAME, "createSDP", t.getMessage(), t); //$NON-NLS-1$
			} // try-catch
		} // if
		
		
		return sdp;
		
	} // createSDP

	/**
	 * Adds video media descriptions to the SDP if video should be advertised
	 * and is missing, or removes them if video should not be advertised.
	 */
	private SessionDescription updateSDP(
			SessionDescription sdp, 
			boolean qos, 
			InetSocketAddress videoAddress, 
			InetSocketAddress videoRtcpAddress,
			String videoEncoding, 
			CryptoPolicy videoCryptoPolicy, 
			boolean isVideoStarted,
			String videoResolution,
			int maxBitRate,
			String iceSdpX,
			String iceSecureSdpX)
	throws MediaException {
	
		// check to se if the SDP already has video.
		boolean existingVideoStream = sdp.hasMediaType(VIDEO);
		
		// if this SDP does not contain video but now contains video.
		if (videoAddress != null 
				&& isVideoStarted 
				&& !existingVideoStream) {
			
			// get the port.
			int rtpPort = videoAddress.getPort();
			
			// set the RTCP port.
			int rtcpPort = (qos ? (rtpPort + 1) : -1);
			if (qos && videoRtcpAddress != null) {
				rtcpPort = videoRtcpAddress.getPort();
			} // if
			
			// get the video configuration (resolution).
			int frameInterval;
			int outputBuff = 0;
			
			int videoWidth, videoHeight, bitRate, payloadType;
			
			int profileIdc, profileCompat, levelIdc, packetizationMode;
			
			// loop through the supported encodings.
			String[] encodings = videoEncoding.split(" "); //$NON-NLS-1$
			int maxStreamBitRate = 0; // in kbps
			String[] fmtp = new String[encodings.length];
			for (int i = 0; i < encodings.length; i++) {
				
				// set this media descriptions format.
				String supportedEncoding = encodings[i];
				
				// get the video configuration parameters.
				int[] videoConfiguration = getVideoParameters(supportedEncoding, videoResolution, maxBitRate);
				
				// set the video configuration parameters.
				payloadType = videoConfiguration[0];
				videoWidth = videoConfiguration[1];
				videoHeight = videoConfiguration[2];
				bitRate = videoConfiguration[3];
				frameInterval = videoConfiguration[4];
				outputBuff = videoConfiguration[5];				
				profileIdc = videoConfiguration[6];
				profileCompat = videoConfiguration[7];
				levelIdc = videoConfiguration[8];
				packetizationMode = videoConfiguration[9];
				
				if (supportedEncoding.equalsIgnoreCase("H263")) { //$NON-NLS-1$
					 String encodingFormat = getH263VideoFormat(videoWidth, videoHeight);
					 // Converts the configured frame interval into the H.263 MPI value. For
					 // interval 2: 30 / 2.002 = 14.985, which rounds to 15, giving for example
					 // "CIF=15 MaxBr=3840" for a 384 bit rate.
					 frameInterval = Math.round((float) (30 / (frameInterval * 1.001)));
					 fmtp[i] = new StringBuilder().append(encodingFormat).append('=').append(frameInterval).append(' ').append("MaxBr").append('=').append(bitRate * 10).toString(); //$NON-NLS-1$
				} // if
				
				else if (supportedEncoding.equalsIgnoreCase("H264")) { //$NON-NLS-1$
					String profileInt = ""; //$NON-NLS-1$
					String profileCompatInt = ""; //$NON-NLS-1$
					String profileLevelInt = ""; //$NON-NLS-1$
					// Each of the three bytes is written as two uppercase hex digits. For example,
					// 66, 224 and 30 give "42E01E". Only the low 8 bits of each value are used.
					String profileHex = Integer.toHexString (0x0F & (profileIdc >> 4)).toUpperCase();
					profileHex += Integer.toHexString (0x0F & profileIdc).toUpperCase();
					profileInt += profileHex;
					profileHex = Integer.toHexString (0x0F & (profileCompat >> 4)).toUpperCase();
					profileHex += Integer.toHexString (0x0F & profileCompat).toUpperCase();
					profileInt += profileHex;
					profileHex = Integer.toHexString (0x0F & (levelIdc >> 4)).toUpperCase();
					profileHex += Integer.toHexString (0x0F & levelIdc).toUpperCase();
					profileLevelInt += profileHex;
					String profileLevelIntFinal = profileInt + profileCompatInt + profileLevelInt;
	 
					fmtp[i] = new StringBuffer()
					.append("profile-level-id").append('=').append(profileLevelIntFinal).append("; ") //$NON-NLS-1$ //$NON-NLS-2$
					.append("packetization-mode").append('=').append(packetizationMode).append("; ".intern()).toString(); //$NON-NLS-1$
				} // if
				
				// if the bitrate is greater that the max stream bitrate.
				if (bitRate > maxStreamBitRate) {
					
					// set the max bit rate (in kbps).
					maxStreamBitRate = bitRate;
					
				} // if
				
			} // for
			
			// declare.
			int mdo = -1;
			int secureMdo = -1;
			
			// add non-secure video.
			mdo = sdp.addVideoMediaDescription(rtpPort, rtcpPort, 
					videoEncoding, fmtp, iceSdpX);
			
			// add TIAS bandwidth statement.
			int bandwidth = maxStreamBitRate;
			sdp.addTIASBandwidthParm(mdo, bandwidth);
			
			// add secure video if configured.
			if (videoCryptoPolicy != null) {
				
				// add secure video media description;
				secureMdo = sdp.addVideoMediaDescription(rtpPort, rtcpPort, 
						videoEncoding, fmtp, 
						videoCryptoPolicy.getCryptoSuite(), 
						videoCryptoPolicy.getInlineKey(),
						videoCryptoPolicy.getSessionParams(),
						iceSecureSdpX);
				
				// add TIAS bandwidth statement.
				sdp.addTIASBandwidthParm(secureMdo, maxStreamBitRate);

			} // if
			
			} // if
		
		// else if this SDP does contain video but now should not contain video.
		else if (videoAddress != null 
				&& !isVideoStarted 
				&& existingVideoStream) {
			
			// remove all video media descriptions.
			sdp.removeMediaType(VIDEO);
			
		} // if-else

		return sdp;
	
	} // updateSDP

	private SessionDescription processOffer(String callId, byte[] sdp, boolean onHold)
	throws MediaException {
		
		// declare and initialize.
		SessionDescription offeredSDP = (sdp != null) 
				? SessionDescription.create(sdp) : null;
		SessionDescription potentialLocalSDP = (SessionDescription) null;
		SessionDescription localSDP = (SessionDescription) null;
		String remoteOrigin = (String) null;
		String offeredOrigin = (String) null;
		
		// get the media session for this call.
		MediaSession session = getSession(callId);
		
		// asume that a media update is needed.
		boolean updateMedia = true;
		
		// if there is a media session.
		if (session != null) {
			
			remoteOrigin = (session.getRemoteSDP() != null)
				? session.getRemoteSDP().getOrigin().intern() : null;
			
			offeredOrigin = (offeredSDP != null) 
				? offeredSDP.getOrigin().intern(): null;
			
			// if on hold.
			if (onHold) {
				// A held offer never releases or rebuilds streams. The origin comparison below
				// only runs when not holding.
				updateMedia = false;
			
			// else if the origin has changed or is unknown.
			} else if (remoteOrigin == null
					|| offeredOrigin == null
					|| !offeredOrigin.equals(remoteOrigin)) {

				// check to see if video is in use.
				boolean hadVideo = (session != null && session.hasVideo()) 
						|| (offeredSDP != null && offeredSDP.hasActiveMediaType(VIDEO)) 
						|| isVideoStarted(session);
				
				// get the local SDP.
				localSDP = session.getLocalSDP();
				
				// create a potential local SDP.
				potentialLocalSDP = createSDP(session);
				
				// if no offer sent the increment the origin version.
				if(offeredSDP == null && session.getBoolean("media.session.solicit.increment.origin")) { //$NON-NLS-1$
					updateMedia = true;
				}
				else {
					// if there is a match at the audio or video level then no update necessary.
					if (potentialLocalSDP.hasComparableMedia(localSDP)) {
						
						// no update necessary.
						updateMedia = false;
						
					} // if
				} // if-else	
				// release the media stream, but keep the session, unless the local media and the
				// offered media are comparable to the current ones (such as the far end's hold).
				if (updateMedia || offeredSDP == null || !offeredSDP.hasComparableMedia(session.getRemoteSDP())) {
					releaseStreams(session);
				} // if
				if (updateMedia == false) {
					updateSessionAdapter(session, hadVideo, sdp);
				}	
				
			} // if else
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "processOffer", //$NON-NLS-1$
						new StringBuffer().append("callId=").append(callId) //$NON-NLS-1$
						.append(" confirm=").append(onHold).append(" modified=")  //$NON-NLS-1$ //$NON-NLS-2$
						.append(updateMedia).append(" remoteOrigin=").append(remoteOrigin) //$NON-NLS-1$
						.append(" offeredOrigin=").append(offeredOrigin) //$NON-NLS-1$
						.append(" localSDP=").append(localSDP)  //$NON-NLS-1$
						.append(" potentialSDP=").append(potentialLocalSDP).toString());  //$NON-NLS-1$
			} // if
			
		} // if
		
		// if a media update is needed.
		if (updateMedia) {
			
			// determine if video is started.
			boolean isVideoStarted = isVideoStarted(session);
			
			// determine if video is in the offered SDP.
			boolean videoOffered = (offeredSDP != null && offeredSDP.hasActiveMediaType(VIDEO));
			
			// set the advertise video flag.
			boolean advertiseVideo = isVideoStarted || videoOffered;
			
			// update the session.
			MediaSession updatedSession = getUpdatedSession(callId, advertiseVideo, sdp);
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "processOffer", //$NON-NLS-1$
					new StringBuffer()
						.append("callId=").append(callId).append(" confirm=") //$NON-NLS-1$ //$NON-NLS-2$
						.append(onHold).append(" modified=") //$NON-NLS-1$
						.append(updateMedia).append(" session=")  //$NON-NLS-1$
						.append(updatedSession).append(" isVideoStarted=")  //$NON-NLS-1$
						.append(isVideoStarted).append(" videoOffered=")  //$NON-NLS-1$
						.append(videoOffered).append(" advertiseVideo=")  //$NON-NLS-1$
						.append(advertiseVideo).toString());
			} // if
			
		} // if
		
		return offeredSDP;
		
	} // processOffer
	
	private void updateSessionAdapter(MediaSession session, boolean hadVideo, byte[] sdp)
	throws MediaException {
			
		IceSessionAdapter msa = session.getMediaSessionAdapter();

		// With ICE enabled but no adapter on the session, this only logs; the local SDP is left
		// unchanged.
		if (session.getBoolean("media.session.ice.enabled")  //$NON-NLS-1$
				&& msa == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "updateSessionAdapter", //$NON-NLS-1$
						new StringBuilder()
							.append("[ICE] MSA == null session=").append(session).toString()); //$NON-NLS-1$
			} // if
		}// if
		else if (session.getBoolean("media.session.ice.enabled") &&  //$NON-NLS-1$
				(sdp == null || msa.containsIce(sdp))) {
					
			boolean conf = session.getBoolean("media.session.conference"); //$NON-NLS-1$

			if (LOGGER.isLoggable(Level.FINE)) {
				StringBuffer buff = new StringBuffer();		
				buff.append("[ICE]").append(" Creating Ice Session").append(" advertiseVideo=").append(hadVideo); //$NON-NLS-1$ //$NON-NLS-2$
				buff.append(" offeredSdp is "); //$NON-NLS-1$
				if(sdp == null) {
					buff.append("null"); //$NON-NLS-1$
				}
				else {
					buff.append(" not null").append(" msa.containsIce=").append(msa.containsIce(sdp)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				buff.append(" conf=").append(conf); //$NON-NLS-1$
				buff.append(" msa.isReadyAudio=").append(msa.isReadyAudio()); //$NON-NLS-1$
				buff.append(" msa.hasVideo=");		 //$NON-NLS-1$
				if(msa.isReadyAudio()) {
					buff.append(msa.hasVideo());
				}
				else {
					buff.append(Boolean.toString(false));
				}
				buff.append(" session=").append(session); //$NON-NLS-1$
				LOGGER.logp(Level.FINE, CNAME, "updateSessionAdapter", buff.toString()); //$NON-NLS-1$
					
			} // if
			
			boolean create = true;
			boolean addVideo = false;

			
			
			// An ICE negotiation still in progress is completed before deciding whether to
			// recreate, add video, or keep the current adapter session.
			if(msa.isNegotiating()) {
				// Complete ice negotiation
				msa.completeIceNegotiation();
			} // if
			
			if (msa.isReadyAudio() && !msa.hasVideo() && hadVideo) {
				// audio exists, we need to add video
				addVideo = true;
			} // if
			
			// if the conference state changed and audio is not paused.
			if(msa.isReadyAudio() && conf != msa.conf 
					&& session.getAudioState() != MediaSession.MEDIA_STATE_PAUSED) {
				msa.closeSession();
				addVideo = false;
			} // if
			else if(msa.isReadyAudio() && !addVideo) {
				create = false;
			} // if
			// A closed adapter cannot be reused. A replacement is built with the old adapter's
			// properties and stored on the session before any create call below.
			if(msa.isClosed()) {

				// create new ICE Agent
				msa = new IceSessionAdapter(session.getIceServer(), msa.getProperties());
			
				// save ice agent
				session.setMediaSessionAdapter(msa);
				
			} // if
		
			// create new session on agent
			if (create) {
				
				// create appropriate session based on the flag.
				if (addVideo) {
					msa.createSessionVideo(sdp);
				} else if (hadVideo) {
					msa.createSessionAudioVideo(sdp);
				} else {
					msa.createSessionAudio(sdp);
				} 
			} // if
				
			// get ice audio sdp
			String iceAudioSdp = msa.getSDP(1);
			session.setIceAudioSdp(iceAudioSdp);

			// get ice secure audio sdp
			String iceSecureAudioSdp = msa.getSDP(2);
			session.setIceSecureAudioSdp(iceSecureAudioSdp);

			// get ice video sdp
			String iceVideoSdp = msa.getSDP(4);
			session.setIceVideoSdp(iceVideoSdp);

			// get ice secure video sdp
			String iceSecureVideoSdp = msa.getSDP(8);
			session.setIceSecureVideoSdp(iceSecureVideoSdp);
			
			// save with ice
			SessionDescription updateSdp = createSDP(
					session.getOrigin(), 
					session.getName(), 
					session.getBandwidth(), 
					session.getQoS(), 
					session.getAudioIceSocketAddress(), 
					session.getAudioRTCPSocketAddress(), 
					session.getAudioCodecs(), 
					session.getAudioCryptoPolicy(), 
					session.getVideoIceSocketAddress(), 
					session.getVideoRTCPSocketAddress(), 
					hadVideo ? session.getVideoCodecs() : null,
							session.getVideoCryptoPolicy(), 
							session.getVideoResolution(), 
							session.getMaxVideoBitRate(), 
							session.getIceAudioSdp(), 
							session.getIceVideoSdp(), 
							session.getIceSecureAudioSdp(),
							session.getIceSecureVideoSdp());
			
			session.setLocalSDP(updateSdp);
			
			// reset candidates
			msa.resetCandidates();
			
			// start connectivity checks based on the flag.
			if (create) {
				if (addVideo) {
					msa.startVideoSession(sdp);
				} else if (hadVideo) {
					msa.startAudioVideoSession(sdp);
				} else {
					msa.startAudioSession(sdp);
				} // if
			} // if
			
			// save conference flag to adapter
			msa.conf = conf;

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "updateSessionAdapter", //$NON-NLS-1$
						new StringBuilder()
							.append("[ICE] sdpWithIce=").append(updateSdp).append(" msa.conf=")  //$NON-NLS-1$ //$NON-NLS-2$
							.append(msa.conf).append(" newIceSession=") //$NON-NLS-1$
							.append(create).append(" justAddVideo=") //$NON-NLS-1$ 
							.append(addVideo).toString());
			} // if
			
		} // if

	} // updateSessionAdapter
	
	private MediaSession getUpdatedSession(
			String callId, 
			boolean advertiseVideo,
			byte[] sdp)
	throws MediaException {
			
		// get the session.
		SessionDescription localSDP = null;
		MediaSession session = getSession(callId);
		
		// if the session does not already exist. 
		if (session == null) {
			
			// attempt to create the session.
			session = getSession(callId, true);
			
			// For a newly created session the caller's advertiseVideo flag is replaced by whether
			// the session has video configured.
			advertiseVideo = session.hasVideo();
			
			updateSessionAdapter(session, advertiseVideo, sdp);
			
			localSDP = session.getLocalSDP();
			
		} // if
		
		else {
			
			// get the current local SDP version info.
			String originSessionId = session.getLocalSDP().getOriginSessionId();
			long originVersion = session.getLocalSDP().getOriginVersion();
			
			updateSessionAdapter(session, advertiseVideo, sdp);
			
			// create a fresh new SDP.
			localSDP = createSDP(session);
			
			session.setLocalSDP(localSDP);
			
			// increment the SDP version from the existing.
			localSDP.incrementOriginVersionValue(originSessionId, originVersion);
			
		} // if-else
		
		localSDP = updateSDP(localSDP, 
				session.getQoS(),
				session.getVideoRTPSocketAddress(), 
				session.getVideoRTCPSocketAddress(), 
				session.getVideoCodecs(), 
				session.getVideoCryptoPolicy(), 
				advertiseVideo,
				session.getVideoResolution(),
				session.getMaxVideoBitRate(),
				session.getIceVideoSdp(),
				session.getIceSecureVideoSdp());
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "getUpdatedSession", //$NON-NLS-1$
				new StringBuilder().append("session id=").append(session.getId()) //$NON-NLS-1$
				.append(" audioState=").append(session.getAudioState()) //$NON-NLS-1$
				.append(" videoState=").append(session.getVideoState()) //$NON-NLS-1$
				.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		// if video is paused.
		if (session.getVideoState() == MediaSession.MEDIA_STATE_PAUSED) {
			localSDP.pauseMediaDescriptions("video", true); //$NON-NLS-1$
		} // if
		
		// if audio is paused.
		if (session.getAudioState() == MediaSession.MEDIA_STATE_PAUSED) {
			localSDP.pauseMediaDescriptions("audio", true); //$NON-NLS-1$
		} // if
		
		return session;
		
	} // getUpdatedSession
	
	private String[] getSupportedMediaDescription(MediaSession session, 
			String[] mediaDescription, 
			SessionDescription offeredSDP,
			SessionDescription localSDP) {
		
		String[] supportedMediaDescription = (String[]) null;
		
		// value index 2 is the protocol, 0 is the media type.
		String offeredProtocol = offeredSDP.getMediaDescriptionValue(mediaDescription[0], 2);

		String mediaType = offeredSDP.getMediaDescriptionValue(mediaDescription[0], 0);
		String[] offeredCryptoParams = offeredSDP.getCryptoParams(CryptoPolicy.SUPPORTED_CRYPTO_SUITES, mediaDescription);

		boolean supported = false;
		// A secure offer is accepted only when the local SDP has a secure description with the
		// offer's first supported crypto suite. A plain offer is refused when both sides could use
		// a secure description of the same media type, which steers negotiation to the secure
		// line.
		if (offeredProtocol.equals("RTP/SAVP") // secure media description //$NON-NLS-1$
				&& offeredCryptoParams != null
				&& localSDP.hasMediaType(mediaType, "RTP/SAVP", new String[] {offeredCryptoParams[0]})) { //$NON-NLS-1$
			supported = true;
		} else if (offeredProtocol.equals("RTP/AVP") // not secure media description //$NON-NLS-1$
				&& (!localSDP.hasMediaType(mediaType, "RTP/SAVP", CryptoPolicy.SUPPORTED_CRYPTO_SUITES) //$NON-NLS-1$
						|| !offeredSDP.hasActiveMediaType(mediaType, "RTP/SAVP", CryptoPolicy.SUPPORTED_CRYPTO_SUITES))) { //$NON-NLS-1$
			supported = true;
		} // if-else
		
		if (supported) {
			
			ArrayList offeredRtpMaps = offeredSDP.getRTPMapAttributes(mediaDescription);
			
			List supportedMediaDescriptions = localSDP.getMediaDescriptions(mediaType, offeredProtocol);
			
			// The inner break only leaves the codec loop, so when several local descriptions share
			// a codec with the offer, the last one checked is returned.
			for (int i = 0; i < supportedMediaDescriptions.size(); i++) {
			
				String[] localMediaDescription = (String[]) supportedMediaDescriptions.get(i);
				
				if (localSDP.isMediaDescriptionDeclined(localMediaDescription)) {
					continue;
				} // if
				
				for (int j = 0; j < offeredRtpMaps.size(); j++) {
			
					String encodingName = offeredSDP.getEncodingName((String) offeredRtpMaps.get(j));
					
					if (localSDP.getRTPMap(encodingName, localMediaDescription) != null) {
					
						supportedMediaDescription = localMediaDescription;
						
						break;
					} // if
					
				} // for all offered rtpmaps attributes
				
			} // for all supported media description
			
		} // if supported
		
		return supportedMediaDescription;
		
	} // getSupportedMediaDescription
	
	private String[] getNegotiatedMediaDescription(
			MediaSession session, 
			SessionDescription offeredSDP,
			SessionDescription localSDP,
			String[] mediaDescription,
			boolean onHold)
	throws Exception {
		
		String[] negotiatedMediaDescription = (String[]) null;
		
		URI sendStreamURI = URI.create(offeredSDP.getMediaURI(mediaDescription));
		
		if(LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "getNegotiatedMediaDescription", //$NON-NLS-1$
				new StringBuilder().append("session id=").append(session.getId()) //$NON-NLS-1$
				.append(" audioState=").append(session.getAudioState()) //$NON-NLS-1$
				.append(" videoState=").append(session.getVideoState()) //$NON-NLS-1$
				.append(" sendStreamURI=").append(sendStreamURI) //$NON-NLS-1$
				.append(" session=").append(session).toString()); //$NON-NLS-1$
		} // if
		
		// value index 0 is the media type.
		String mediaType = offeredSDP.getMediaDescriptionValue(mediaDescription[0], 0);

		// get supported mediaDescription
		String[] supportedMediaDescription = (String[]) null;
		
		// Media whose local state is paused (2), or that is offered with port 0, is never matched.
		// It returns null and negotiateMedia declines it.
		if (// the offered media type is not paused
				(mediaType.equalsIgnoreCase(AUDIO) && session.getAudioState() != MediaSession.MEDIA_STATE_PAUSED)
						
						|| (mediaType.equalsIgnoreCase(VIDEO) && session.getVideoState() != MediaSession.MEDIA_STATE_PAUSED)) {
				
				// and port non zero
				if(sendStreamURI.getPort() > 0) {
					supportedMediaDescription = getSupportedMediaDescription(session, mediaDescription, offeredSDP, localSDP);
				} // if

		} // if
		
		if (supportedMediaDescription != null) {  // only supported media descriptions are negotiated
			
			// Crypto related variables
			CryptoPolicy remotePolicy = null;
			// The remote crypto policy is built from the first three crypto parameters returned,
			// in the order CryptoPolicy's constructor takes them.
			String[] crypto = offeredSDP.getCryptoParams(CryptoPolicy.SUPPORTED_CRYPTO_SUITES, mediaDescription);
			if (crypto != null) {
				remotePolicy = new CryptoPolicy(crypto[0], crypto[1], crypto[2]);
			} // if
			
			// get the streams parameters.
			String direction = offeredSDP.getMediaDescriptionDirection(mediaDescription);
			
			// get offered RTPMap attributes
			ArrayList offeredRtpMaps = offeredSDP.getRTPMapAttributes(mediaDescription);

			// loop through th offered RTPMaps
			for (int index = 0; index < offeredRtpMaps.size(); index++) {
				
				// find matching codec
				String offeredRtpMap = (String) offeredRtpMaps.get(index);
				String encodingName = offeredSDP.getEncodingName(offeredRtpMap);
				
				if(localSDP.getRTPMap(encodingName, supportedMediaDescription) != null) {
					
					URI localURI = URI.create(offeredSDP.getMediaURI(mediaDescription, localSDP.getEncodingName(offeredRtpMap), null));

					// video or audio?
					if(mediaType.equalsIgnoreCase(AUDIO)) {
						addAudio(session, supportedMediaDescription, localURI, direction, remotePolicy);
					}
					else if(mediaType.equalsIgnoreCase(VIDEO)) {
						addVideo(session, supportedMediaDescription, localURI, direction, remotePolicy);
					} // if
					
					// negotiate with local SDP
					negotiatedMediaDescription = localSDP.getNegotiatedMediaDescription(localURI, supportedMediaDescription, onHold);
					
					break;
					
				} // if match
				
			} // for 
				
			
			// Fallback when no encoding name matched: accept the first local payload number that
			// also appears in the offered format list, and build the stream from the local
			// encoding for that payload.
			if (negotiatedMediaDescription == null) {
				
				// We couldn't match the ENCODING and PAYLOAD
				// pairs exactly so we need to make sure that
				// we have at least one matching payload (value index 3 is the formats)
				String originalPayloads = offeredSDP.getMediaDescriptionValue(mediaDescription[0], 3);

				String payloads = localSDP.getMediaDescriptionValue(supportedMediaDescription[0], 3);

				StringTokenizer tokenizer = new StringTokenizer(payloads);
				while (tokenizer.hasMoreTokens()) {
				
					String payload = tokenizer.nextToken();

					// if only one payload must match.
					if((" " + originalPayloads + " ").indexOf(" " + payload + " ") != -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						URI localURI = URI.create(offeredSDP.getMediaURI(mediaDescription, 
								localSDP.getEncodingName(localSDP.getRTPMap(Integer.parseInt(payload), supportedMediaDescription)), null));

						// video or audio?
						if(mediaType.equalsIgnoreCase(AUDIO)) {
							addAudio(session, supportedMediaDescription, localURI, direction, remotePolicy);
						}
						else if(mediaType.equalsIgnoreCase(VIDEO)) {
							addVideo(session, supportedMediaDescription, localURI, direction, remotePolicy);
						} // if
						
						// negotiate with local SDP
						negotiatedMediaDescription = localSDP.getNegotiatedMediaDescription(localURI, supportedMediaDescription, onHold);
						
						break;
						
					} // if single payload type matched
					
				} // while

			} // if
				
		} // if
			
		return negotiatedMediaDescription;
		
	} // getNegotiatedMediaDescription
		 
	private void addAudio(final MediaSession session, 
			String[] negotiatedMediaDescription,
			URI sendStreamURI, 
			String direction,
			CryptoPolicy remotePolicy) 
	throws MediaException {
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "addAudio", //$NON-NLS-1$
					new StringBuilder().append("audio stream session id=") //$NON-NLS-1$
					.append(session.getId()).append(" audioState=") //$NON-NLS-1$
					.append(session.getAudioState()).append(" sendStreamURI=") //$NON-NLS-1$
					.append(sendStreamURI).append(" direction=") //$NON-NLS-1$
					.append(direction).toString());
		} // if
		
		// port is non zero and not inactive.
		if (sendStreamURI.getPort() != 0 && !direction.equals("inactive")) { //$NON-NLS-1$
			
			// create the stream.
			Object mediaStream = createAudioStream(session, 
					sendStreamURI,
					session.getAudioCryptoPolicy(),
					remotePolicy);
							
			if (direction.equals("sendrecv")) { //$NON-NLS-1$

				// start the stream.
				pauseMediaStream(mediaStream, false);
				
				// if audio is muted.
				if (session.getBoolean("media.session.audio.muted")) { //$NON-NLS-1$
					
					// mute audio for the stream.
					muteMicrophone(session, true);
					
				} // if
				
			} // if
			else if (direction.equals("sendonly")) { //$NON-NLS-1$
				
				// start to receive.
				receiveAudio(mediaStream, false);
				
			} // if-else
			else if (direction.equals("recvonly")) { //$NON-NLS-1$
				
				// start to send.
				sendAudio(mediaStream, false);
				
			} // if-else
			
		} // if
		else {
			
			// destroy the send stream.
			destroyAudioStream(session, sendStreamURI);
			
			// update the audio state (stopped).
			synchronized(session) {
				session.setAudioState(MediaSession.MEDIA_STATE_INACTIVE);
			} // synchronized
			
		} // if-else
			
	} // addAudio
	
	private void addVideo(final MediaSession session, 
			String[] negotiatedMediaDescription,
			URI sendStreamURI, 
			String direction,
			CryptoPolicy remotePolicy) 
	throws MediaException {
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "addVideo", //$NON-NLS-1$
					new StringBuilder().append("video stream session id=") //$NON-NLS-1$
					.append(session.getId()).append(" videoState=") //$NON-NLS-1$
					.append(session.getVideoState()).append(" sendStreamURI=") //$NON-NLS-1$
					.append(sendStreamURI).append(" direction=") //$NON-NLS-1$
					.append(direction).toString());
		} // if
		
		// port is non zero and not inactive.
		if (sendStreamURI.getPort() != 0 && !direction.equals("inactive")) { //$NON-NLS-1$
			
			// check whether the video fits the bandwidth restrictions.
			if (hasVideoBandwidth(session, sendStreamURI)) {

				// create a video stream.
				Object mediaStream = createVideoStream(session, 
						sendStreamURI,
						session.getVideoCryptoPolicy(), 
						remotePolicy);
				
				if (direction.equals("sendrecv")) { //$NON-NLS-1$
		
					// start the stream.
					pauseMediaStream(mediaStream, false);
					
					// if there is an active video canvas.
					if (isVideoStarted(session)) {
						
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.logp(Level.FINE, CNAME, "addVideo", //$NON-NLS-1$
								new StringBuffer().append("video is currently " + //$NON-NLS-1$
										"active, received new sendStreamURI=") //$NON-NLS-1$
								.append(sendStreamURI).toString());
						} // if
						
						// start the video (in the stopped state if muted).
						boolean pause = !session.getBoolean("media.session.video.muted"); //$NON-NLS-1$
						startVideo(session, 
								sendStreamURI, 
								session.getLocalCanvas(), 
								session.getRemoteCanvas(), 
								session.getVideoRTPSocketAddress().getPort(), pause);
						
					} // if
			
				} // if 
				else if (direction.equals("sendonly")) { //$NON-NLS-1$
				
					// start to receive.
					receiveVideo(mediaStream, false);
				
				} // else if 
				else if (direction.equals("recvonly")) { //$NON-NLS-1$
				
					// start to send.
					sendVideo(mediaStream, false);
				
				} // else if
				
			} // if video bandwidth is acceptable
			
		} // if
		else {
			
			// destroy the send stream.
			destroyVideoStream(session, sendStreamURI);
			
			// update the video state (stopped).
			synchronized (session) {
				session.setVideoState(MediaSession.MEDIA_STATE_INACTIVE);
			} // synchronized
			
		} // if-else
		
	} // addVideo
	
	/**
	 * Synchronized on this manager, so only one session is created at a time. The map has its own
	 * lock for readers such as releaseSession.
	 */
	private synchronized MediaSession getSession(String callId, 
			boolean createIfNotFound)
	throws MediaException {
		
		// get the session.
		MediaSession session = sessions.get(callId);
		
		// Properties are gathered even for existing sessions, so their conference flag can be
		// refreshed at 2700.
		Properties properties = getProperties(callId);
		
		// if the session is null and asking to create it.
		if (session == null && createIfNotFound) {

			String mediaAddress = properties
				.getProperty("media.session.address"); //$NON-NLS-1$
			
			// When creating a session, the port range and audio port must be set to integers, or
			// parseInt throws.
			int portRange = Integer.parseInt(properties
					.getProperty("media.session.port.range")); //$NON-NLS-1$
				
			String audioCodecs = properties
					.getProperty("media.session.audio.codecs"); //$NON-NLS-1$
			String videoCodecs = properties
					.getProperty("media.session.video.codecs"); //$NON-NLS-1$
			
			// construct a new media session.
			session = new MediaSession(callId, properties);
			
			// if audio is configured to be used.
			if (audioCodecs != null) {
			
				// get the audio port information.
				int audioPort = Integer.parseInt(properties
						.getProperty("media.session.audio.port")); //$NON-NLS-1$
				int endAudioPort = audioPort + portRange;
				
				// Each existing session shifts the first candidate by one RTP/RTCP pair. For
				// example, with audio port 20000, range 100 and 3 sessions, ports 20006, 20008 up
				// to 20098 are tried.
				int incrementalPort = audioPort + (2 * sessions.size());
				
				try {
					
					// try to allocate a port.
					for (int port = (incrementalPort); port < endAudioPort; 
							port = (port + 2)) {
				
						InetSocketAddress rtpAddress = new InetSocketAddress(
							mediaAddress, port);
						
						if (createAudioSocket(session, rtpAddress)) {
							session.setAudioRTPSocketAddress(rtpAddress);
							break;
						} // if
					} // for
					
					if (session.getAudioRTPSocketAddress() == null) {
						// Running out of audio ports is fatal: the session is neither created nor
						// stored.
						throw new MediaException(NLS.bind(Errors.unable_find_port, "audio")); //$NON-NLS-1$
					} // if
					
				} catch (Throwable t) {
					LOGGER.logp(Level.FINE, CNAME, "getSession", t.getMessage(), t); //$NON-NLS-1$
					throw new MediaException(t);
				} // try-catch
					
			} // if
		
			
			// if video is configured to be used.
			if (videoCodecs != null) {
			
				// get the video port information.
				int videoPort = Integer.parseInt(properties
					.getProperty("media.session.video.port")); //$NON-NLS-1$
				int endVideoRtpPort = videoPort + portRange;
				
				int incrementalPort = videoPort + (2 * sessions.size());
				
				try {
				
					// try to allocate a port.
					for (int port = (incrementalPort + 2); port < endVideoRtpPort; 
							port = (port + 2)) {
					
						InetSocketAddress rtpAddress = new InetSocketAddress(
							mediaAddress, port);
						
						if (createVideoSocket(session, rtpAddress)) {
							session.setVideoRTPSocketAddress(rtpAddress);
							break;
						} // if
					} // for
					
					if (session.getVideoRTPSocketAddress() == null) {
						throw new MediaException(NLS.bind(Errors.unable_find_port, "video")); //$NON-NLS-1$
					} // if
					
				} catch (Throwable t) {
					LOGGER.logp(Level.WARNING, CNAME, "getSession", t.getMessage(), t); //$NON-NLS-1$
					LOGGER.logp(Level.INFO, CNAME, "getSession", LogMessages.unable_initialize_video); //$NON-NLS-1$
				} // try-catch
			
			} // if
		
			
			// if ICE is enabled.
			if (session.getBoolean("media.session.ice.enabled")) { //$NON-NLS-1$
			
				// Only the ICE and TURN settings that are present are copied to the adapter's
				// properties.
				Properties msaProperties = new Properties();
			
				// if the RTO is configured.
				String rto = 
						session.getProperty("media.session.ice.rto"); //$NON-NLS-1$
				if (rto != null) {
				
					// configure ICE RTO.
					msaProperties.setProperty("rto", rto); //$NON-NLS-1$
			
				} // if
			
				// if the RC is configured.
				String rc = 
						session.getProperty("media.session.ice.rc"); //$NON-NLS-1$
				if (rc != null) {
				
					// configure ICE RC.
					msaProperties.setProperty("rc", rc); //$NON-NLS-1$
					
				} // if
			
				// if the RM is configured.
				String rm = 
						session.getProperty("media.session.ice.rm"); //$NON-NLS-1$
				if (rm != null) {
				
					// configure ICE RM.
					msaProperties.setProperty("rm", rm); //$NON-NLS-1$
					
				} // if
				
				// If the TURN UDP host is configured
				String turnUdpHost = 
						session.getProperty("media.session.turn.udp.host"); //$NON-NLS-1$
				if (turnUdpHost != null) {
					
					// configure TURN properties
					msaProperties.setProperty("av.TurnServerUdpHost", turnUdpHost); //$NON-NLS-1$
					
				} //if
				
				// If the TURN UDP port is configured
				String turnUdpPort = 
						session.getProperty("media.session.turn.udp.port"); //$NON-NLS-1$
				if (turnUdpPort != null) {
					
					// configure TURN properties
					msaProperties.setProperty("av.TurnServerUdpPort", turnUdpPort); //$NON-NLS-1$
					
				} // if
				
				// If the TURN TCP host is configured
				String turnTcpHost = 
						session.getProperty("media.session.turn.tcp.host"); //$NON-NLS-1$
				if (turnTcpHost != null) {
					
					// configure TURN properties
					msaProperties.setProperty("av.TurnServerTcpHost", turnTcpHost); //$NON-NLS-1$
					
				} //if
				
				// If the TURN TCP port is configured
				String turnTcpPort = 
						session.getProperty("media.session.turn.tcp.port"); //$NON-NLS-1$
				if (turnTcpPort != null) {
					
					// configure TURN properties
					msaProperties.setProperty("av.TurnServerTcpPort", turnTcpPort); //$NON-NLS-1$
					
				} // if
				
				// set the media session adapter.
				session.setMediaSessionAdapter(new IceSessionAdapter(
						session.getIceServer(),
						msaProperties));
				
			} // if
			
			if (LOGGER.isLoggable(Level.FINE)) {
				StringBuffer sb = new StringBuffer();
				sb.append("audioRTPSocketAddress=") //$NON-NLS-1$
				.append(session.getAudioRTPSocketAddress());
				
				sb
				.append(" videoRTPSocketAddress=") //$NON-NLS-1$
				.append(session.getVideoRTPSocketAddress());
			
				LOGGER.logp(Level.FINE, CNAME, "getSession", sb.toString()); //$NON-NLS-1$
			} // if
			
			// set the local SDP for the session.
			session.setLocalSDP(createSDP(session));
		
			// add the new media session to the session list.
			synchronized (sessions) {
				sessions.put(callId, session);
			} // synchronized
			
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "getSession", //$NON-NLS-1$
						new StringBuilder().append("added callid=") //$NON-NLS-1$
						    .append(callId).toString());
			} // if
			
		} // if
		else if(session != null && 
				properties.containsKey("media.session.conference")){ //$NON-NLS-1$
			
			session.put("media.session.conference",  //$NON-NLS-1$
					properties.get("media.session.conference")); //$NON-NLS-1$
		}
		
		return session;
		
	} // getSession
	
	private Properties getProperties(String callId) {
		
		 // The returned object is a copy of the shared configuration. Per-call values from every
		 // MediaManagerListener are merged into the copy with putAll, so they apply only to this
		 // call and do not change the shared configuration.
		 Properties properties = new Properties();
		 properties.putAll(configuration);

		// loop through the listeners.
		for (int i = 0; i < listeners.size(); i++) {
			
			// get the listener.
			MediaEventListener listener = listeners.get(i);
			
			// if this listener is a MediaManagerListener.
			if (listener instanceof MediaManagerListener) {
				
				// get the properties for the current call.
				Properties current = ((MediaManagerListener) listener)
					.getProperties(callId);
						
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "getProperties", //$NON-NLS-1$
					new StringBuilder()
						.append("callId=") //$NON-NLS-1$
						.append(callId).append(" listener=") //$NON-NLS-1$
						.append(listener).append(" properties=") //$NON-NLS-1$
						.append(LoggingUtil.getPropertiesAsString(current)).toString());
				} // if
				
				if (current != null) {
					properties.putAll(current);
				} // if
					
			} // if
			
		} // for
		
		return properties;
		
	} // getProperties

	private boolean hasVideoBandwidth(
			MediaSession session, 
			URI sendStreamURI)
	throws MediaException {
	
		// assume this is an acceptable video mode.
		boolean hasVideoBandwidth = true;
		
		// get the video streams bandwidth from the sdp.
		int streamBandwidth = getBandwidth(sendStreamURI);
		// -1 means the offer stated no bandwidth, and any video is accepted. For b-tias 256000 the
		// limit is 256 kbps, which is then compared with the session's configured maximum.
		if (streamBandwidth != -1) {
			
			// get the video streams bandwidth as int.
			int streamBitRate = (Integer.valueOf(streamBandwidth)).intValue();

			// convert the max bit rate to kbps.
			streamBitRate = (streamBitRate / 1000);
			
			// if the stream's max bit rate is less the configured max bit rate.
			if (streamBitRate < session.getMaxVideoBitRate()) {
			
				// get the video streams encoding and resolution parms.
				String encoding = getMediaEncoding(sendStreamURI);
				String resolution = session.getVideoResolution();
				
				// get the desired minimum frame rate.
				int minFrameRate = session
					.getInteger("media.session.video.min.frame.rate"); //$NON-NLS-1$
				
				// get the configured video params.
				int[] videoParms = getVideoParameters(encoding, resolution, streamBitRate);
				
				// see if the resolution and bit rate are acceptable video parms.
				String videoResolution = getVideoResolution(encoding, videoParms[1], videoParms[2], streamBitRate, 
						minFrameRate, videoParms[8]);
				
				if (videoResolution != null) {
					// A lower resolution that still fits overwrites the session's max bit rate and
					// resolution properties, so every later SDP and stream for this call uses the
					// downgraded values.
					if (!videoResolution.equals(resolution)) {
						session.setProperty("media.session.video.max.bitrate", Integer.toString(streamBitRate)); //$NON-NLS-1$
						session.setProperty("media.session.video.resolution", videoResolution); //$NON-NLS-1$
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.logp(Level.FINE, CNAME, "hasVideoBandwidth", //$NON-NLS-1$
								"Downgrading send video resolution due to bandwidth restriction: " //$NON-NLS-1$
								+ "new resolution=" + session.getVideoResolution() + ", new max video bit rate="  //$NON-NLS-1$//$NON-NLS-2$
								+ session.getMaxVideoBitRate());
						} // if
					} // if
				} else {
					// No resolution meets the minimum frame rate at this bit rate, so the video
					// description cannot be accepted.
					throw new MediaException(NLS.bind(Errors.unable_downgrade_video_resolution, Integer.valueOf(streamBandwidth)));
				} // if
				
			} // if
			
		} // if
		
		return hasVideoBandwidth;
		
	} // hasVideoBandwidth
	
} // AbstractMediaManager
