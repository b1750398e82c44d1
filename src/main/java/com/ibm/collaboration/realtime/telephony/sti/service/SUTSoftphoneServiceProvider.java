/*
 * Connects SUT calls, managed by the inherited STICallServiceProvider logic, to a SIP softphone
 * provider that is looked up from the softphone Activator each time it is needed. When the service
 * becomes available, a background job turns the event's STI configuration into SIP keys, stores it
 * per community in serviceConfigs and registers with the SIP provider. Later registration
 * callbacks, token updates and unregistration all read that stored configuration. Each SUT call's
 * CallData can hold a linked softphone CallId, and the media, video, volume, DTMF and mute methods
 * resolve that link before forwarding. Auto answer passes one pending SUT CallId through
 * autoAnswerLock from addAutoAnswerCallId to handleAlerting, which links it to the alerting SIP
 * call and connects that call through a listener proxy. The proxy re-dispatches the SIP call's
 * events to the SUT calls that share it.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.multimedia.phonegrid.PhonegridPlugin;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client.Client;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.PhoneDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.PassCodeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Canvas;

/**
 * Work arrives on the caller's thread, on Eclipse jobs, on a helper thread and through the
 * inherited dispatch. For that reason the auto-answer list is read and written only inside blocks
 * synchronized on the list itself.
 */
public class SUTSoftphoneServiceProvider 
    extends STICallServiceProvider 
    implements SoftphoneServiceProvider
{
    
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final String CNAME = SUTSoftphoneServiceProvider.class.getName();
    /**
     * The logger is shared with the softphone utilities, so the FINE tracing below lands in the
     * same log as the SIP provider's output.
     */
    private static final Logger LOGGER = LoggingUtil.LOGGER;
    
    /**
     * Each row pairs an STI key (column 0) with the SIP key that replaces it (column 1). For
     * example, getConfig removes "sti-SIPProxy" and stores the same value under
     * "sip.proxy.address". After the conversion only the SIP name remains, so a second pass over
     * the same Properties changes nothing.
     */
    private static final String[][] configKeys = {
        {"sti-SIPProxy",                 "sip.proxy.address"},
        {"sti-SoftphoneRegistration",    "sip.user.name"},
        {"sti-SIPProxyCert",             "sip.proxy.cert"},
        {"sti-SIPProxyHash",             "sip.proxy.cert.hash"},
        {"sti-AuthenticationHeaderUsername", "sip.authorization.id"}
    };
    
    /**
     * This limit caps the number of addresses in a video startCall and the number of joined
     * participants that addParticipants accepts on a call with video. isCapabilitySupported
     * repeats the same limit as a literal 2.
     */
    private static final int DEFAULT_MAX_VIDEO_USERS = 2;
    
    // Prefix identifying a Sametime softphone endpoint in the negotiated media.
    private static final String DEFAULT_VIDEO_ENDPOINT = "Sametime-Softphone".toLowerCase() + "-";
    
    // Pending SUT call ids waiting for an alerting softphone call; also used as the lock.
    List autoAnswerLock = null;

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    
    private Map<String, Properties> serviceConfigs = null;
    
    public SUTSoftphoneServiceProvider()
    {
        super();
        // A capacity of one is enough because addAutoAnswerCallId waits until the list is empty
        // before adding, so it never holds more than one pending id.
        autoAnswerLock = new ArrayList(1);
        // Hashtable synchronizes each get and put. This matters because the registration job
        // writes entries while other threads read them.
        serviceConfigs = new Hashtable(2);        
    }
            
    /**
     * Softphone configuration is not provided per call by this service provider.
     *
     * @param callId {@link CallId#getId()} identifying a call managed by this service
     * provider.
     *
     * @return Always <code>null</code>.
     */
    public Properties getSoftphoneConfiguration(String callId)
    {
    	return null;
    }

    // ------------------------------------------------------------------------
    // CallServiceProviderAdapter methods
    // ------------------------------------------------------------------------

    @Override
    public boolean isValid(CallId id) {
    	// A null CallId is never valid. Any other CallId is judged by its string id through the
    	// overload below.
    	return (id != null) ? isValid(id.getId()) : false;
    }
    
    @Override
    public boolean isValid(String callId)
    {
        // Validity is decided entirely by the inherited isValidCallId.
        return isValidCallId(callId);
    }
    
    @Override
    public boolean isCallable(List list, CallOptions options)
    {
        boolean rc = false;
        
        // Properties are read only when there is at least one address and options exist. Otherwise
        // the call counts as having no provider id and not being a meeting call.
        Properties p = (list.size() > 0 && options != null) ? options.getProperties() : null;

        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "isCallable", "addresses="+list+" props="+p);

        String serviceProviderId = (p != null) ? p.getProperty("ServiceProviderId", "") : "";
        boolean isMeetingCall = (p != null) ? p.containsKey("MeetingRoomId") : false;
        
        // The call is accepted when it is not a meeting, not a video call, and names either no
        // provider or this provider. For example, ServiceProviderId "" with no MeetingRoomId and a
        // non-video option gives true. Any MeetingRoomId key, even an empty one, gives false.
        if (!isMeetingCall && (options == null || !options.isVideoCall())
            && (serviceProviderId.length() == 0 || getServiceProviderId().equals(serviceProviderId)))
            rc = true;
        
        return rc;
    }
    
    @Override
    public boolean handleAlerting(String callId, Object info)
    {
        boolean rc = false;
        CallId callIdHolder = null;
        // The callId argument is the SIP call's id, so the SIP provider maps it to its own CallId
        // holder. If that lookup fails, the error is logged and callIdHolder stays null.
        try {
            // Get the softphone callId.
            callIdHolder = getSIPSoftphoneServiceProvider().getCallId(callId);
        } catch (TelephonyServiceException tse) {
            LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", tse.toString(), tse);
        }
        CallId autoAnswerCallId = null;
        synchronized (autoAnswerLock) {
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.logp(Level.FINE, CNAME, "handleAlerting", "callId="+callId+" softphoneCallId="+((callIdHolder != null) ? callIdHolder.getId() : null)+" autoAnswerLock="+autoAnswerLock);
            // The single pending SUT id is taken out in FIFO order. notifyAll then wakes an
            // addAutoAnswerCallId caller waiting for the list to empty, and the helper thread
            // started by removeAutoAnswerCallId.
            autoAnswerCallId = (!autoAnswerLock.isEmpty()) ? (CallId)autoAnswerLock.remove(0) : null;
            autoAnswerLock.notifyAll();
        }
        // A pending id takes priority over the alert text. Storing the softphone holder in its
        // CallData creates the link that getSoftphoneCallId(CallId) reads for every forwarded
        // media operation. Ids without CallData are dropped here, and the code falls back to
        // nothing.
        if (autoAnswerCallId != null && autoAnswerCallId.getProviderData() != null) {
            CallData callData = (CallData)autoAnswerCallId.getProviderData();
            callData.setSoftphoneCallId(callIdHolder);
            rc = true;
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.logp(Level.FINE, CNAME, "handleAlerting", "callId="+callId+" softphoneCallId="+((callIdHolder != null) ? callIdHolder.getId() : null)+" pendingAutoAnswerCallId="+autoAnswerCallId.getId()+" callData="+callData+" autoAnswer="+rc);
        }
        else if (info != null) {
        	// The alert info is matched as plain text through toString, so any object whose text
        	// contains one of the markers triggers auto answer.
        	String s = info.toString();
	        // Auto answer when the alert requests it or the call was deflected.
	        if (s.contains("info=alert-autoanswer") || s.contains("reason=\"deflection\"")) 
	            rc = true;
	        if (LOGGER.isLoggable(Level.FINE))
	            LOGGER.logp(Level.FINE, CNAME, "handleAlerting", "callId="+callId+" no pending callId for softphoneCallId="+((callIdHolder != null) ? callIdHolder.getId() : null)+" info="+s+" autoAnswer="+rc);
	    }
        if (rc) {
            try {
                // The proxy only passes on events whose call id equals this SIP call id. It
                // forwards them to the SUT calls linked to callIdHolder.
                CallListener callListener = createCallListenerProxy(callId, callIdHolder);
                SIPSoftphoneServiceProvider ssp = getSIPSoftphoneServiceProvider();
                // Include the provider properties in the call options.
                Properties callOptionProps = new Properties();
                // The provider properties travel with the options, so the SIP side sees the same
                // identity that executeCommand returns for "resolveCallServiceProviderProperties".
                this.addProviderProperties(callOptionProps);
                CallOptions options = ssp.createCallOptions(callOptionProps, callListener);
                ssp.connectIncomingCall(callIdHolder.getId(), options);
            } catch (Throwable t) {
                LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", t.toString(), t);
            }
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleAlerting", "callId="+callId+" data="+info+" rc="+rc);
        
        return rc;
    }

    
    public String getServiceType()
    {
        return CallServiceProvider.SERVICE_TYPE;
    }
    
    @Override
    public String getLocalHostAddress(String communityId)
    {
    	// This provider supplies no local host address for any community.
    	return null;
    }
    
    @Override
    public Properties getProperties(String communityId)
    {
        // The argument is matched against the softphone ids linked to SUT calls. The configuration
        // is then taken from this provider's own community id, not from the argument. The result
        // is null when nothing matches or no configuration is stored.
        Properties p = null;
        // The holder returned here is the SUT call linked to the given softphone id. Its id
        // becomes the place id below.
        CallId softphoneCallId = getSoftphoneCallId(communityId);

        if (softphoneCallId != null)
        {
            // Get the call configuration.
            String key = getCommunityId();
            // p is the object stored in serviceConfigs, so the preferences and media settings
            // written below stay in the stored configuration for later readers.
            p = serviceConfigs.get(key);
            if (p != null) {
                // Get user configuration
                p.putAll(Preferences.getPreferences().getProperties(key));
                // Unless a SUT codec list is configured, insert G729 ahead of
                // the first PCMU/PCMA codec.
                String codecs = Preferences.getPreferences().getString("media.session.audio.codecs.sut");
                // Example of the G729 insertion: "PCMU PCMA" becomes "G729 PCMU PCMA " with a
                // trailing space. At i=0 the buffer has no G729 and the name starts with PCMU, so
                // "G729 " is inserted first. At i=1 G729 is already present. A list with no PCMU
                // or PCMA entry is copied unchanged.
                if (codecs == null || codecs.equals(""))
                {
                    codecs = p.getProperty("media.session.audio.codecs");
                    String[] codecNames = codecs.split(" ");
                    StringBuffer buf = new StringBuffer();
                    for (int i=0; i < codecNames.length; i++) {
                        if (buf.indexOf("G729") == -1)
                        {
                            if (codecNames[i].startsWith("PCMU") || codecNames[i].startsWith("PCMA"))
                                buf.append("G729").append(' ');
                        }
                        buf.append(codecNames[i]).append(' ');
                    }
                    codecs = buf.toString();
                }
                // A non-empty "media.session.audio.codecs.sut" preference is used exactly as
                // configured. Every configuration returned from here has audio-only media and the
                // solicit-increment flag set.
                p.put("media.session.audio.codecs", codecs);
                p.setProperty("media.session.video", Boolean.FALSE.toString());
                p.setProperty("media.session.solicit.increment.origin", Boolean.TRUE.toString());
                // Set the placeId.
                p.setProperty("media.session.placeid", softphoneCallId.getId());
            }
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "getProperties", "props="+LoggingUtil.getPropertiesAsString(p));
        
        return p;
    }

    @Override
    public boolean handleEvent(String callId, Object event)
    {
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleEvent", "callId="+callId+" data="+event);
        
        // Events are only traced at FINE. This method always returns false.
        return false;
    }

    @Override
    public boolean handleMessage(String callId, Object message)
    {
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleMessage", "callId="+callId+" data="+message);

        // Messages are only traced at FINE. This method always returns false.
        return false;
    }
    
    @Override
    public boolean handleRegistered(String communityId, Properties props)
    {
        boolean rc = false;
        // A registration counts as this provider's only when its SIP user and proxy match a stored
        // configuration. Only then is an availability event of type "typeSoftphone" dispatched.
        if (getServiceProviderId(communityId, props) != null)
        {
            ServiceEvent serviceEvent = createServiceAvailabilityEvent("typeSoftphone", communityId, true);
            // The class name travels as provider data so that listeners can tell which provider
            // raised the availability change.
            serviceEvent.setProviderData(CNAME);
            dispatchEvent(serviceEvent);
            rc = true;
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleRegistered", "rc="+rc+" communityId="+communityId+" props="+props);
        return rc;
    }
    
    @Override
    public boolean handleUnregistered(String communityId, Properties props)
    {
        boolean rc = false;
        // Unregistration uses the same match as handleRegistered but dispatches availability
        // false. Registrations that don't match are ignored and return false.
        if (getServiceProviderId(communityId, props) != null)
        {
            ServiceEvent serviceEvent = createServiceAvailabilityEvent("typeSoftphone", communityId, false);
            serviceEvent.setProviderData(CNAME);
            dispatchEvent(serviceEvent);
            rc = true;
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleUnregistered", "rc="+rc+" communityId="+communityId+" props="+props);
        return rc;
    }

    // ------------------------------------------------------------------------
    // SoftphoneServiceProviderAdapter methods
    // ------------------------------------------------------------------------
    
    @Override
    public void pauseOtherSoftphoneCalls(String callId)
    {
    	CallId softphoneCallId = null;
        // A null id, or an id equal to the provider id itself, pauses nothing. At FINE, it logs
        // the active softphone call and the held state of every softphone call instead.
        if (callId == null || callId.equals(getServiceProviderId()))
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                CallId activeCallIdHolder = getActiveSoftphoneCall();
                CallId[] callIds = getSoftphoneCallIds();
                StringBuffer msg = new StringBuffer();
                msg.append("unable to pause other softphone calls for callId=").append(callId);
                if (activeCallIdHolder != null)
                    msg.append(" active softphone callId=").append(activeCallIdHolder.getId());
                for (int i=0; i < callIds.length; i++)
                {
                	CallId callIdHolder = callIds[i]; 
                	// This line is reached only when FINE logging is enabled. It expects every
                	// softphone CallId from getSoftphoneCallIds to carry CallData.
                	CallData callData = (CallData)callIdHolder.getProviderData();
                    msg.append(" softphoneCallIds[").append(i).append("]=").append(callIdHolder.getId())
                       .append(" isHeld=").append(callData.isHeld());
                }
                LOGGER.logp(Level.FINE, CNAME, "pauseOtherSofpthoneCalls", msg.toString());
            }
            return;
        }
        try {
        	// If mapping the id fails, the error is logged at FINEST and the id is treated as
        	// unmapped.
        	softphoneCallId = getCallId(callId);
        } catch (Throwable t) { 
        	LOGGER.logp(Level.FINEST, CNAME, "pauseOtherSofpthoneCalls", t.toString(), t); 
        }
        
        // No callId mapping yet. Pause any current softphone call.
        if (softphoneCallId == null)
        {
        	try {
        		// Pausing happens only when the id is not yet mapped to a CallId. The string is
        		// wrapped in a CallId built from it twice and handed to the inherited pause. A
        		// mapped id pauses nothing here.
        		super.pauseOtherSoftphoneCalls(new CallId(callId, callId));
        	} catch (Throwable t) { 
        		LOGGER.logp(Level.FINER, CNAME, "pauseOtherSofpthoneCalls", t.toString(), t); 
        	}
        }
    }
    
    @Override
    public void handleTokenGenerated(String communityId, String token)
    {
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleTokenGenerated", "communityId="+communityId);
        // Update the softphone registration with the new token.
        Properties config = serviceConfigs.get(communityId);
        if (config != null) {
            // The stored configuration already has SIP key names, so the SIP provider re-registers
            // with the same identity and the new token.
            getSIPSoftphoneServiceProvider().updateRegistration(config, token);
        }
    }

    @Override
    public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException
    {
        VoiceChatDeviceController vcdc = null;
        SIPSoftphoneServiceProvider ssp = getSIPSoftphoneServiceProvider();
        // The result is null when the softphone Activator has no default instance.
        if (ssp != null)
            vcdc = ssp.getVoiceChatDeviceController();
        return vcdc;
    }
    
    public void setAudioPort(String devicePort) throws TelephonyServiceException
    {
        // This provider does not support choosing an audio port; the call always throws.
        throw new UnsupportedCapabilityException(Errors.unsupported_capability);
    }

    public int getMaximumVideoUsers() throws TelephonyServiceException {
    	// The limit is fixed at DEFAULT_MAX_VIDEO_USERS, whatever the call or configuration.
    	return DEFAULT_MAX_VIDEO_USERS;
    }
    
    @Override
    public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException
    {
        return getSIPSoftphoneServiceProvider().getVideoChatDeviceController();
    }

    @Override
    public AudioVideoDeviceController getAudioVideoDeviceController()
            throws TelephonyServiceException
    {
        return getSIPSoftphoneServiceProvider().getAudioVideoDeviceController();
    }

    public AudioVideoDeviceController getAudioVideoDeviceController(CallId id)
            throws TelephonyServiceException {
    	
        // The call's linked softphone id is used when there is one. Otherwise the passed CallId
        // itself is used, and it is modified in place to carry this provider's community id before
        // being forwarded.
        CallId softphoneCallIdHolder = getSoftphoneCallId(id);
        if (softphoneCallIdHolder == null) {
        	softphoneCallIdHolder = id;
        	softphoneCallIdHolder.setCommunityId(getCommunityId());
        }
        return getSIPSoftphoneServiceProvider().getAudioVideoDeviceController(softphoneCallIdHolder);

    }

        
    public MediaPlayer getVideoPlayer(CallId id)
            throws TelephonyServiceException {
    	
        // This and the other per-call video methods below resolve the SUT call to its linked
        // softphone CallId and forward to the SIP provider. A call without CallData is forwarded
        // as itself.
        return getSIPSoftphoneServiceProvider().getVideoPlayer(getSoftphoneCallId(id));

    }

    public List getVideoRecordingFileTypes() throws TelephonyServiceException {
    	
        return getSIPSoftphoneServiceProvider().getVideoRecordingFileTypes();

    }

    public void muteParticipantAudio(CallId callId, String participantId)
            throws TelephonyServiceException {
    	
        // Audio muting goes through this class's muteParticipant. For a non-conference call, that
        // also mutes the softphone leg and records the mute in CallData.
        muteParticipant(callId, participantId);

    }

    public void muteParticipantVideo(CallId id, String participantId)
            throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().muteParticipantVideo(getSoftphoneCallId(id), participantId);

    }

    public void setVideoPort(String devicePort) throws TelephonyServiceException {
    	
        // This provider does not support choosing a video port; the call always throws.
        throw new UnsupportedCapabilityException(Errors.unsupported_capability);

    }

    public void startLocalVideo(CallId callId, Canvas canvas)
            throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().startLocalVideo(getSoftphoneCallId(callId), canvas);

    }

    public void startRemoteVideo(CallId id, Canvas canvas)
            throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().startRemoteVideo(getSoftphoneCallId(id), canvas);

    }

    public void startVideo(CallId id, Canvas localVideoCanvas, Canvas remoteVideoCanvas)
            throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().startVideo(getSoftphoneCallId(id), localVideoCanvas, remoteVideoCanvas);
        // The hasVideo flag is set only after the SIP provider starts video without throwing.
        // pauseCall, mergeCalls and addParticipants read this flag, and id must carry CallData.
        CallData callData = (CallData)id.getProviderData();
        callData.setHasVideo(true);

    }

    public void stopLocalVideo(CallId id) throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().stopLocalVideo(getSoftphoneCallId(id));

    }

    public void stopRemoteVideo(CallId id) throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().stopRemoteVideo(getSoftphoneCallId(id));

    }

    public void stopVideo(CallId id) throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().stopVideo(getSoftphoneCallId(id));
        // The flag is cleared after the SIP provider stops video. That keeps pauseCall and
        // mergeCalls from stopping the same video again.
        CallData callData = (CallData)id.getProviderData();
        callData.setHasVideo(false);

    }

    public void unmuteParticipantAudio(CallId callId, String participantId)
            throws TelephonyServiceException {
    	
        // This mirrors muteParticipantAudio and clears the CallData mute flag for non-conference
        // calls.
        unmuteParticipant(callId, participantId);

    }

    public void unmuteParticipantVideo(CallId id, String participantId)
            throws TelephonyServiceException {
    	
        getSIPSoftphoneServiceProvider().unmuteParticipantVideo(getSoftphoneCallId(id), participantId);

    }

    // ------------------------------------------------------------------------
    // STICallServiceProvider methods
    // ------------------------------------------------------------------------
    
    @Override
    public synchronized void handleServiceAvailable(
            final String communityId, 
            final com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent serviceEvent)
    {
        // The inherited handling runs first, then this provider subscribes to Phonegrid call
        // notifications. handleServiceUnavailable removes the subscription.
        super.handleServiceAvailable(communityId, serviceEvent);
        
        Client.getInstance().addCallObserver(this);
        
        // Register the user with the softphone service.
        Job registrationJob = new Job("SUT Softphone Registration") {
            // The configuration is stored before register is called. That way handleRegistered,
            // which may run during or right after registration, can match the SIP user and proxy
            // against it.
            protected IStatus run(IProgressMonitor monitor) {
                // Get the softphone configuration parameters
                Properties config = getConfig(communityId, serviceEvent);
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CNAME, "handleServiceAvailable", "communityId="+communityId+" config="+LoggingUtil.getPropertiesAsString(config));

                // A Hashtable rejects null values, so a community whose configuration can't be
                // derived throws inside this job instead of being stored.
                serviceConfigs.put(communityId, config);
                getSIPSoftphoneServiceProvider().register(config);
                return Status.OK_STATUS;
            }
        };
        // Registration runs on a job after 100 ms, so this synchronized method returns before the
        // SIP provider is registered.
        registrationJob.schedule(100);
        
    }
    
    @Override
    public void handleServiceUnavailable(String communityId, com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent serviceEvent)
    {
        // The observer is removed before the inherited teardown, so no Phonegrid notifications
        // reach this provider while it is shutting down.
        Client.getInstance().removeCallObserver(this);
        
        super.handleServiceUnavailable(communityId, serviceEvent);

        // Get the softphone configuration parameters
        Properties config = getConfig(communityId, serviceEvent);
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "handleServiceUnavailable", "communityId="+communityId+" config="+LoggingUtil.getPropertiesAsString(config));
        
        SIPSoftphoneServiceProvider ssp = getSIPSoftphoneServiceProvider();
        // If the softphone Activator is gone, there is nothing to unregister and the step is
        // skipped.
        if (ssp != null)
            ssp.unregister(config);
    }
    
    @Override
    public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException
    {
        // A video call to three addresses is rejected before any call is created. The same three
        // addresses as an audio call pass through. options must not be null.
        if (options.isVideoCall() && addresses.size() > DEFAULT_MAX_VIDEO_USERS) {
        	throw new TelephonyServiceException(com.ibm.collaboration.realtime.telephony.core.strings.Errors.unsupported_capability);
        }
        CallId callId = super.startCall(addresses, options);
        // A PassCodeListener keyed by the new call id and its options is added to the call manager
        // created by CallFactory.
        CallFactory.getInstance().createCallManager().addListener(new PassCodeListener(callId.getId(), options));
        return callId;
    }

    @Override
    public void addParticipants(CallId callId, List addresses) throws TelephonyServiceException
    {
        CallData callData = (CallData)callId.getProviderData();
        // This applies only to calls with video. Adding is refused if the call is a conference or
        // already has more than two joined participants. For example, a video call with two joined
        // participants that is not a conference still accepts new addresses.
        if (callData.hasVideo() && (callData.isConferenceCall() || callData.getJoinedParticipants(false).length > DEFAULT_MAX_VIDEO_USERS)) {
        	throw new TelephonyServiceException(com.ibm.collaboration.realtime.telephony.core.strings.Errors.unsupported_capability);
        }                	
    	super.addParticipants(callId, addresses);
    }

    
    @Override
    public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException
    {
    	if (LOGGER.isLoggable(Level.FINE)) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("callId=").append(callId.getId());
			LOGGER.logp(Level.FINE, CNAME, "broadcastSupportedCapabilities", sbuf.toString());
    	}
    	// The call is logged at FINE, then handled entirely by the inherited implementation.
    	super.broadcastSupportedCapabilities(callId);
    }
    
    @Override
    public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException
    {
        Set<String> rc = new HashSet<String>();
        
        // The result starts as the inherited capabilities plus the linked softphone call's
        // capabilities, kept in a fresh set so neither source is changed.
        rc.addAll(super.getSupportedCapabilities(callId));
        
        // A call that has CallData but no softphone link yet contributes only the inherited
        // capabilities.
        CallId softphoneCallId = getSoftphoneCallId(callId);
        if (softphoneCallId != null)
        {
            // Add in the softphone capabilities;
            rc.addAll(getSIPSoftphoneServiceProvider().getSupportedCapabilities(softphoneCallId));
        }
        
        String[] sutCapabilities = {
                "setParticipantVolume",
                "video", 
                "videoDeviceControl",
                "leaveCall",
                "muteParticipant",
                "muteCall"
            };
        // For these six ids, isCapabilitySupported has the final say: each is added or removed by
        // its answer. As a result, setParticipantVolume never appears, even if the softphone
        // reports it.
        for (int i=0; i < sutCapabilities.length; i++) {
            if (isCapabilitySupported(sutCapabilities[i], callId))
                rc.add(sutCapabilities[i]);
            else
                rc.remove(sutCapabilities[i]);
        }
        
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "getSupportedCapabilities", "callId="+callId.getId()+" capabilities="+rc);
        
        return rc;
    }
    
    @Override
    public boolean isCapabilitySupported(String capabilityId, CallId callId) throws TelephonyServiceException
    {
        boolean rc = false;
        // Participant volume is reported as unsupported for every call.
        if ("setParticipantVolume".equals(capabilityId))
        {
            rc = false;
        }
        else if ("video".equals(capabilityId) || "videoDeviceControl".equals(capabilityId))
        {
            // No support for video conference calls.
            boolean videoSupport = hasVideoSupport(callId);
            CallData callData = (CallData)callId.getProviderData();
            boolean isConference = callData.isConferenceCall() || callData.getJoinedParticipants(false).length > 2; 
            rc = (videoSupport && !isConference);
        }
        else if ("leaveCall".equals(capabilityId)
        		|| "muteParticipant".equals(capabilityId)
        		|| "muteCall".equals(capabilityId)
        		|| "addParticipant".equals(capabilityId)) {
        	// These four ids are decided by the inherited logic alone, without asking the
        	// softphone.
        	rc = super.isCapabilitySupported(capabilityId, callId);
        }
        else {
            // Any other capability is supported when either the inherited logic or the linked
            // softphone call supports it.
            rc = super.isCapabilitySupported(capabilityId, callId)
                 || getSIPSoftphoneServiceProvider().isCapabilitySupported(capabilityId, getSoftphoneCallId(callId));
        }
        return rc;
    }
    
    @Override
    public boolean isCapabilitySupported(String capabilityId) {
        boolean rc = false;
        // This matches the per-call overload: participant volume is refused before any provider is
        // asked.
        if ("setParticipantVolume".equals(capabilityId))
        {
            rc = false;    	
        }
        else {
            // The softphone provider is asked first, and the inherited check runs only when it
            // answers false.
            rc = getSIPSoftphoneServiceProvider().isCapabilitySupported(capabilityId)
                 || super.isCapabilitySupported(capabilityId);
        }
        return rc;
    }
    
    @Override
    public double getParticipantVolume(CallId callId, String userId) throws TelephonyServiceException
    {
        // The lookup is forwarded to the linked softphone call with the same user id.
        return getSIPSoftphoneServiceProvider().getParticipantVolume(getSoftphoneCallId(callId), userId);
    }
    
    @Override
    public void setParticipantVolume(CallId callId, String userId, double volume) throws TelephonyServiceException
    {
        // The volume is passed to the linked softphone call unchanged.
        getSIPSoftphoneServiceProvider().setParticipantVolume(getSoftphoneCallId(callId), userId, volume);
    }

    @Override
    public void muteParticipant(CallId callId, String userId) throws TelephonyServiceException
    {
        CallData callData = (CallData)callId.getProviderData();
        // Conference calls skip the softphone leg and the CallData flag. The inherited mute runs
        // in every case.
        if (!callData.isConferenceCall())
        {
            getSIPSoftphoneServiceProvider().muteParticipant(getSoftphoneCallId(callId), userId);
            callData.setIsMuted(true);
        }
        super.muteParticipant(callId, userId);
    }
    
    @Override
    public void unmuteParticipant(CallId callId, String userId) throws TelephonyServiceException
    {
        CallData callData = (CallData)callId.getProviderData();
        // This is the counterpart of muteParticipant. The inherited unmute runs in every case.
        if (!callData.isConferenceCall())
        {
            getSIPSoftphoneServiceProvider().unmuteParticipant(getSoftphoneCallId(callId), userId);
            callData.setIsMuted(false);
        }
        super.unmuteParticipant(callId, userId);
    }
    
    public void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException
    {
        // The DTMF value is sent unchanged on the linked softphone call.
        getSIPSoftphoneServiceProvider().sendDtmfEvent(getSoftphoneCallId(callId), dtmfEvent);
    }

    @Override
    public MediaPlayer getAudioPlayer(CallId callId) throws TelephonyServiceException
    {
    	// Audio is played on the softphone call linked to this SUT call, which is how pause and
    	// resume sounds reach the right channel.
    	MediaPlayer mp = getSIPSoftphoneServiceProvider().getAudioPlayer(getSoftphoneCallId(callId));
    	return mp;
    }
    
    @Override
    public void pauseCall(CallId callId) throws TelephonyServiceException
    {
        // Stop any video before holding the call.
        CallData callData = (CallData)callId.getProviderData();
        boolean hasVideo = callData.hasVideo();
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "pauseCall", "callId="+callId.getId()+" hasVideo="+hasVideo);
        // Video is stopped before holding, and stopVideo clears hasVideo. A resumed call therefore
        // comes back audio-only until startVideo runs again.
        if (hasVideo)
            stopVideo(callId);
        // The sound plays only after the inherited pause succeeds. A null sound from the voice
        // chat controller means no sound is played.
        super.pauseCall(callId);
        String sound = getVoiceChatDeviceController().getPauseCallSound();
        if (sound != null) {
            // Play pause call sound on the audio channel associated with the held call. 
            getAudioPlayer(callId).play(sound);
        }
    }
    
    @Override
    public void resumeCall(CallId callId) throws TelephonyServiceException
    {        
        // The inherited resume runs first, so the sound plays on a channel that is already active
        // again.
        super.resumeCall(callId);
        String sound = getVoiceChatDeviceController().getResumeCallSound();
        if (sound != null) {
            // Play resume call sound on the audio channel that will be active.
            getAudioPlayer(callId).play(sound);
        }
    }
    
    @Override
    public void mergeCalls(CallId callId1, CallId callId2) throws TelephonyServiceException
    {
        // Both calls are handled in the same way, and each one with video has it stopped and its
        // hasVideo flag cleared before the merge.
        CallId[] callIds = {callId1, callId2};
        // Stop any video on both calls before merging (see pauseCall).
        for (int i=0; i < callIds.length; i++) {
            CallId callId = callIds[i];
	        CallData callData = (CallData)callId.getProviderData();
	        boolean hasVideo = callData.hasVideo();
	        if (LOGGER.isLoggable(Level.FINE))
	            LOGGER.logp(Level.FINE, CNAME, "mergeCalls", "callId="+callId.getId()+" hasVideo="+hasVideo);
	        if (hasVideo)
	            stopVideo(callId);
        }
        super.mergeCalls(callId1, callId2);
    }

    @Override
    public Object executeCommand(String commandId, Object options, CallId callId, String participantId) throws TelephonyServiceException 
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("commandId=").append(commandId);
            
            sbuf.append(" options=");
            // An Object[] is logged element by element. Any other options value is logged through
            // its own toString.
            if (options != null && options instanceof Object[])
                sbuf.append(Arrays.toString((Object[])options));
            else
                sbuf.append(options);
            
            sbuf.append(" callId=");
            if (callId != null)
                sbuf.append(callId.getId());
            
            sbuf.append(" participantId=").append(participantId);
            LOGGER.logp(Level.FINE, CNAME, "executeCommand", sbuf.toString());        
        }
        Object rc = null;
        
        // Each of the three commands handled here also requires an array of options. For example,
        // "resolveEndpointAddress" with a non-array options value falls through to the inherited
        // executeCommand.
        if (commandId != null && commandId.equals("resolveEndpointAddress")
            && options != null && options.getClass().isArray())
        {
            Object obj = null;
            Object[] objs = (Object[])options;
            for (int i=0; i < objs.length; i++)
            {
                obj = objs[i];
                // Entries that are not EndpointDescriptors, or that describe something other than
                // a computer, are skipped. The loop stops at the first computer descriptor. The
                // result is null when no device manager exists or no descriptor matches.
                if (obj instanceof EndpointDescriptor)
                {
                    EndpointDescriptor endpointDesc = (EndpointDescriptor)obj;
                    if (endpointDesc != null && endpointDesc.isComputer())
                    {
                    	if(getSTIDeviceManager() != null){
                    		rc = getSTIDeviceManager().getSoftphoneAddressUri();
                    	}
                        break;
                    }
                }
            }
        }
        else if (commandId != null && commandId.equals("resolveCallServiceProviderProperties")
            && options != null && options.getClass().isArray())
        {
            Object[] objs = (Object[])options;
            // Only a two-element array is handled. Element 0's text must equal this provider's id,
            // and the result is then a Properties filled by addProviderProperties. Any other input
            // returns null.
            if (objs.length == 2)
            {
                String serviceProviderId = objs[0].toString();
                if (getServiceProviderId().equals(serviceProviderId))
                {
                    Properties p = new Properties();
                    addProviderProperties(p);
                    rc = p;
                }
            }
        }
        else if (commandId != null && commandId.equals("resolveCallServiceProviderCapability")
            && options != null && options.getClass().isArray())
        {
            Object[] objs = (Object[])options;
            // Only a three-element array is handled. Element 0 is the provider id and element 2
            // the capability id, and element 1 is not read. The boolean answer is returned as a
            // Boolean.
            if (objs.length == 3)
            {
                String serviceProviderId = objs[0].toString();
                String capabilityId = objs[2].toString();
                if (getServiceProviderId().equals(serviceProviderId))
                {
                    rc = isCapabilitySupported(capabilityId);
                }
            }
        }
        else {
            rc = super.executeCommand(commandId, options, callId, participantId);
        }
        
        return rc;
    }
    
    @Override
	public PhoneDeviceController getPhoneDeviceController()
			throws TelephonyServiceException {
        PhoneDeviceController pdc = null;
        SIPSoftphoneServiceProvider ssp = getSIPSoftphoneServiceProvider();
        // The result is null when the softphone Activator has no default instance.
        if (ssp != null)
        	pdc = ssp.getPhoneDeviceController();
        return pdc;
	}
    
    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------
    
    /**
     * Retrieves a handle to the softphone service provider.
     * 
     * @return Handle to the softphone service provider.
     */
    protected SIPSoftphoneServiceProvider getSIPSoftphoneServiceProvider() {
        // The provider is looked up on every call instead of being kept in a field. It is null
        // whenever the Activator has no default instance.
        SIPSoftphoneServiceProvider softphoneProvider = null;
        
        Activator instance = Activator.getDefault();
        if (instance != null)
            softphoneProvider = instance.getSIPSoftphoneServiceProvider();
        return softphoneProvider;
    }
    
    @Override
    protected boolean shouldAutoAnswerSoftphoneCall(String callId, CallOptions options, List addresses, boolean checkSoftphoneCallId)
    {
        boolean rc = false;
        // The decision runs in order. A null callId gives false. If an inactive softphone is
        // required but a softphone call is active, the result is false. Otherwise the options'
        // addressUri decides, and the address list is used only when options are null.
        if (callId != null) {            
            // Don't wait for auto answer if an inactive softphone is required
            // but a softphone call is already active.
            CallId activeSoftphoneCallId = getActiveSoftphoneCall();
            if (checkSoftphoneCallId && activeSoftphoneCallId != null) {
                rc = false;
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CNAME, "shouldAutoAnswerSoftphoneCall", "callId="+callId+" requireInactiveSofphone="+checkSoftphoneCallId+" activeSoftphoneCall="+activeSoftphoneCallId.getId()+" wait="+rc);
            }
            else if (options != null)
            {
                // When options exist, their addressUri alone decides and the addresses list is not
                // read.
                String addressUri = options.getProperties().getProperty("addressUri");
                if (isSoftphoneAddressUri(addressUri))
                    rc = true;
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CNAME, "shouldAutoAnswerSoftphoneCall", "callId="+callId+" addressUri="+addressUri+" wait="+rc);
            }
            else if (addresses != null)
            {
                // The loop stops at the first address whose URI is a softphone address URI.
                for (int i=0; i < addresses.size() && !rc; i++)
                {
                    String addressUri = ((Address)addresses.get(i)).getAddressUri();
                    if (isSoftphoneAddressUri(addressUri))
                        rc = true;
                    if (LOGGER.isLoggable(Level.FINE))
                        LOGGER.logp(Level.FINE, CNAME, "shouldAutoAnswerSoftphoneCall", "callId="+callId+" addressUri="+addressUri+" wait="+rc);
                }
            }
        }
        return rc;
    }

    @Override
    protected void endSoftphoneCall(CallId callId) {
    	// End the SIP call after a delay, but only if no other SUT call
    	// still uses the softphone call.
        final CallId softphoneCallId = getSoftphoneCallId(callId);
        if (getSIPSoftphoneServiceProvider() == null || !getSIPSoftphoneServiceProvider().isValid(softphoneCallId))
        	return;
        new Job("endSoftphoneCall") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
            	try { 
                    // The linked SUT calls are counted when the job runs, 5000 ms later. For
                    // example, after a merge two SUT calls share one softphone call, so this
                    // call's end leaves the SIP call running.
                    CallId[] correlatedCallIds = getCallsForSoftphoneId(softphoneCallId);
                    if (correlatedCallIds.length == 0 
                    		|| (correlatedCallIds.length == 1 && correlatedCallIds[0].getId().equals(callId.getId())) ) {
                        SIPSoftphoneServiceProvider ssp = getSIPSoftphoneServiceProvider();
                        if(ssp != null){
                        	ssp.endCall(softphoneCallId);
                        }
                    }
                } catch (Throwable t) { 
                    // Failures in the delayed job are only logged at FINE; the job still reports
                    // OK.
                    LOGGER.logp(Level.FINE, CNAME, "endSoftphoneCall", t.getMessage(), t);
                }
            	return Status.OK_STATUS;
            }
        	
        }.schedule(5000);
        
    }
    
    @Override
    protected void addAutoAnswerCallId(CallId callId) {
        long startTime = System.currentTimeMillis();
        try {
            // The caller blocks, with no timeout, until the previous pending id has been taken by
            // handleAlerting or dropped by removeAutoAnswerCallId. Only then is this id queued.
            synchronized (autoAnswerLock) {
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.logp(Level.FINE, CNAME, "addAutoAnswerCallId", "callid="+callId+" autoAnswerLock="+autoAnswerLock);
                while (!autoAnswerLock.isEmpty())
                    autoAnswerLock.wait();
                autoAnswerLock.add(callId);
            }
        } catch (Throwable t) { 
            // If the wait is interrupted, the id is not queued and the interruption is only
            // logged.
            LOGGER.logp(Level.FINE, CNAME, "addAutoAnswerCallId", t.getMessage(), t);
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "addAutoAnswerCallId", "callId="+callId+" elapsed time="+(System.currentTimeMillis()-startTime));
    }

    @Override
    protected void removeAutoAnswerCallId(final CallId cid) {
        // Cleanup auto answer id. 
        Thread t = new Thread() { 
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    synchronized (autoAnswerLock)
                    {
                        // wait releases the lock for up to 10000 ms. Any notify, including the
                        // notifyAll in handleAlerting, ends the wait early.
                        autoAnswerLock.wait(10000);
                        if (LOGGER.isLoggable(Level.FINE))
                            LOGGER.logp(Level.FINE, CNAME, "removeAutoAnswerCallId", "callId="+cid.getId()+" autoAnswerLock="+autoAnswerLock);
                        // If handleAlerting already took the id, there is nothing to remove.
                        // Otherwise the unclaimed id is dropped and one blocked
                        // addAutoAnswerCallId caller is woken.
                        if (autoAnswerLock.contains(cid)) {
                            autoAnswerLock.remove(cid);
                            autoAnswerLock.notify();
                        }
                    }
                    if (LOGGER.isLoggable(Level.FINE))
                        LOGGER.logp(Level.FINE, CNAME, "removeAutoAnswerCallId", "callId="+cid.getId()+" elapsed time="+(System.currentTimeMillis()-startTime));
                } catch (Throwable t) { 
                    LOGGER.logp(Level.FINE, CNAME, "removeAutoAnswerCallId", t.getMessage(), t);
                }
            }
        };
        t.start();
    }

    /**
     * Finds the SUT call mapped to a softphone call.
     * 
     * @param callId softphone call id
     * @return The SUT call id mapped to the specified softphone call id.
     */
    protected CallId getSoftphoneCallId(String callId) {
    	// The search is a linear scan over the SUT call manager's ids, returning the first match,
    	// or null for a null argument or no match. A call without CallData maps to itself, so a
    	// SUT call whose own id equals the argument also matches.
    	CallId softphoneCallId = null;
        if (callId != null) {
            Enumeration e = getSUTCallManager().getCallIds();
            if (e != null) {
                while (e.hasMoreElements()) {
                	CallId thisCallId = (CallId)e.nextElement();
    				CallId candidateCallId = getSoftphoneCallId(thisCallId);
                	if (candidateCallId != null && callId.equals(candidateCallId.getId())) {
                		softphoneCallId = thisCallId;
                		break; 
                	}
                }
            }
        }
    	return softphoneCallId;
    }
    
    /**
     * Retrieves the softphone call id associated with the specified call id.
     * @param callId primary call id
     * @return associated softphone call id, or itself if the call id has no
     * provider data.
     */
    protected CallId getSoftphoneCallId(CallId callId)
    {
        CallId rc = callId;
        if (callId != null && callId.getProviderData() != null)
        {
            CallData callData = (CallData)callId.getProviderData();
            // Before handleAlerting links a softphone call, CallData holds no softphone id, so the
            // result is null and not the call itself.
            rc = callData.getSoftphoneCallId();
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "getSoftphoneCallId", "callId="+((callId != null) ? callId.getId() : null)+" softphoneCallId="+((rc != null) ? rc.getId() : null));
        return rc;
    }
    
    /**
     * Maps a softphone call id to an SUT call that is not on hold.
     * 
     * @param softphoneCallIdHolder softphone call id
     * @return The SUT call id mapped to the specific softphone call id.
     */
    protected CallId getActiveCall(CallId softphoneCallIdHolder)
    {
        CallId activeCall = null;
        Enumeration e = getSUTCallManager().getCallIds();
        while (e.hasMoreElements())
        {
            CallId callId = (CallId)e.nextElement();
            // Calls without CallData cannot be linked to a softphone call and are skipped.
            if (callId.getProviderData() == null)
                continue;
            CallData callData = (CallData)callId.getProviderData();
            CallId callSoftphoneCallId = callData.getSoftphoneCallId();
            if (callSoftphoneCallId != null)
            {
                // CallId.equals decides the match. The first linked call not on hold is returned,
                // and the method returns null if every linked call is held or none is linked.
                if (callSoftphoneCallId.equals(softphoneCallIdHolder) && !callData.isHeld()) {
                    activeCall = callId;
                    break;
                }
            }
        }
        return activeCall;
    }
    
    // Map softphone callId to SUT call Ids.
    protected CallId[] getCallsForSoftphoneId(CallId softphoneCallIdHolder)
    {
        ArrayList al = new ArrayList(2);
        Enumeration e = getSUTCallManager().getCallIds();
        while (e.hasMoreElements())
        {
            CallId callIDHolder = (CallId)e.nextElement();
            // Calls without CallData or without a softphone link are skipped. The result is an
            // empty array, not null, when nothing is linked.
            if (callIDHolder.getProviderData() == null)
                continue;
            CallData callData = (CallData)callIDHolder.getProviderData();
            CallId callSoftphoneCallId = callData.getSoftphoneCallId();
            if (callSoftphoneCallId != null)
            {
                if (callSoftphoneCallId.equals(softphoneCallIdHolder))
                    al.add(callIDHolder);
            }
        }
        return (CallId[])al.toArray(new CallId[al.size()]);
    }
    
    @Override
    protected void dispatchEvent(CallEvent event)
    {
        String callId = event.getCallId();
        String eventType = event.getEventType();
        String participantId = event.getParticipantId();

        if (LOGGER.isLoggable(Level.FINE))
        {
            StringBuffer msg = new StringBuffer();
            msg.append("callId=").append(callId);
            msg.append(" eventType=").append(eventType);
            msg.append(" participantId=").append(participantId);
            msg.append(" providerId=");
            if (event instanceof ServiceEvent)
            {
                ServiceEvent serviceEvent = (ServiceEvent)event;
                msg.append(serviceEvent.getProviderId());
            }
            msg.append(" reason=").append(event.getReason());
            msg.append(" details=").append(event.getDetails());
            msg.append(" providerData=").append(event.getProviderData());
            LOGGER.logp(Level.FINE, CNAME, "dispatchEvent", msg.toString());
        }        
        
        // Listeners always see the event first. The follow-up below runs after that and can't
        // change what was delivered.
        super.dispatchEvent(event);
        
        try {
            // Once the local user is connected to a softphone consultation call
            // that isn't ready yet, send a callReady event and mark it ready.
            if ("participantConnected".equals(eventType) && event.getParticipantId().equals(getSUTUserManager().getLocalUserId())) {
                CallId callIdHolder = getCallId(callId);
                CallData callData = (CallData)callIdHolder.getProviderData();
                boolean isReady = callData.isReady();
                if (isSoftphoneConsultationCall(callIdHolder) && !isReady) {
                    CallEvent callEvent = CallEventFactory.getInstance().createCallEvent();
                    callEvent.setEventType("callReady");
                    callEvent.setCallId(callId);
                    super.dispatchEvent(callEvent);
                    callData.setIsReady(true);
                }
            }
            else if ("callReady".equals(eventType)) {
                // Set the SUT call to ready.
            	CallId callIdHolder = getCallId(callId);
	            CallData callData = (CallData)callIdHolder.getProviderData();
            	// Ready events from elsewhere mark the SUT call ready too, so the
            	// participantConnected branch won't send a second callReady for it.
            	callData.setIsReady(true);
            }
        } catch (Throwable t) { 
            // Errors in the follow-up, such as a call id with no mapping, are logged at FINE and
            // don't undo the dispatch already done.
            LOGGER.logp(Level.FINE, CNAME, "dispatchEvent", t.getMessage(), t);
        }
        
    }
    
    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------
    
    private Properties getConfig(String communityId, com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent serviceEvent)
    {
        Properties cfg = serviceEvent.getConfiguration();
        
        // An event configuration with fewer than two entries is replaced by the stored one. The
        // key conversion below is then applied to whichever object is used.
        if (cfg == null || cfg.size() < 2) {
            cfg = serviceConfigs.get(communityId);
        }
        
        if (cfg != null)
        {
            // Transform STI key names to SUT Phonegrid plugin key names
            for (int i=0; i < configKeys.length; i++)
            {
                // Each STI key is removed and its value re-stored under the SIP name. A key that
                // is absent leaves its SIP counterpart untouched.
                String attrValue = (String)cfg.remove(configKeys[i][0]);
                if (attrValue != null) {
                    cfg.setProperty(configKeys[i][1], attrValue);
                }
            }
            // The community id is written into every configuration, so the stored copy records
            // which community it registered.
            cfg.setProperty("community.id", communityId);
        }
        
        // This runs whether or not a configuration was found. When that bundle is installed, a
        // PRIVATE_SUBNET that doesn't start with "9." is overwritten with "9." and saved.
        if (Platform.getBundle("com.ibm.collaboration.realtime.telephony.sti.blue") != null)
        {
            PhonegridPlugin plugin = PhonegridPlugin.getDefault();
            String privateSubnet = (plugin != null) 
                ? plugin.getPluginPreferences().getString("PRIVATE_SUBNET")
                : null;
            
            if (plugin != null && (privateSubnet == null || !privateSubnet.startsWith("9.")))
            {
                // Make the private subnet preference cover 9.x addresses.
                plugin.getPluginPreferences().setValue("PRIVATE_SUBNET", "9.");
                plugin.savePluginPreferences();
            }
        }
        
        return cfg;
    }

    /**
     * Retrieves the service provider id when the specified config matches a
     * known configuration.
     * 
     * @param communityId community id
     * @param props registration properties
     * @return the service provider id, or <code>null</code> if no configuration matches.
     */
    private String getServiceProviderId(String communityId, Properties props)
    {
        String providerId = null;
        // Both values must be present in props. Stored configurations missing either key compare
        // as "".
        String sipUsername = props.getProperty("sip.user.name");
        String sipProxyAddress = props.getProperty("sip.proxy.address");
        // Look for a known configuration with the same SIP user and proxy.
        Properties[] entries = serviceConfigs.values().toArray(new Properties[serviceConfigs.size()]);
        // Every stored configuration is searched, whatever its community, and the first with the
        // same SIP user and proxy returns this provider's id. If none matches, the result is null.
        for (int i=0; i < entries.length; i++)
        {
            Properties myProps = entries[i];
            String sipUsername2 = myProps.getProperty("sip.user.name", "");
            String sipProxyAddress2 = myProps.getProperty("sip.proxy.address", "");
            if (sipUsername.equals(sipUsername2) && sipProxyAddress.equals(sipProxyAddress2))
            {
                providerId = getServiceProviderId();    
                break;
            }
        }
        return providerId;
    }
    
    private boolean hasVideoSupport(CallId callId) {
        boolean rc = false;
        CallId softphoneCallId = getSoftphoneCallId(callId);
        // Here the softphone CallId's own provider data is read as Properties, unlike SUT calls,
        // whose provider data is CallData. A call without a softphone link yields null and
        // therefore no video.
        Properties p = (softphoneCallId != null) ? (Properties)softphoneCallId.getProviderData() : null;
        String negotiatedCodecs = (p != null && p.containsKey("call.negotiated.media")) 
            ? p.getProperty("call.negotiated.media").toLowerCase() 
            : null;
        
        // The default softphone endpoint takes priority over the configured
        // video endpoints.
        if (negotiatedCodecs != null && negotiatedCodecs.contains(DEFAULT_VIDEO_ENDPOINT)) {
            rc = true;
        }
        else if (negotiatedCodecs != null) {

            String devices = Preferences.getPreferences().getString("supported.video.endpoints");
            // The preference is split on double quotes. For example, "abc" "*" gives ["", "abc", "
            // ", "*"]. The "" and " " pieces are separators and are skipped below.
            String[] videoCodecs = (devices != null) ? devices.split("\"") : new String[0];
            for (int i=0; i < videoCodecs.length; i++) {
                String videoCodec = videoCodecs[i].toLowerCase();
                // A "*" entry accepts any negotiated media. Other entries match as a lowercase
                // substring of the negotiated media text.
                if (!videoCodec.equals("") && !videoCodec.equals(" ") 
                    && (videoCodec.equals("*") || negotiatedCodecs.contains(videoCodec)))
                {
                    rc = true;
                    break;
                }
            }
            
        }
        
        return rc;
    }
    
    protected CallListener createCallListenerProxy(final String sipCallId, final CallId softphoneCallId) {
        // Forwards events of the SIP call to the SUT calls sharing the softphone call.
        final CallListener otherListener = new CallListener() {

            @Override
            public void processCallEvent(CallEvent evt) throws TelephonyServiceException {
            	// Only process events for the SIP call id.
            	String evtCallId = evt.getCallId();
            	// Events for any other call id are ignored, so the listener reacts only to the SIP
            	// call it was created for.
            	if (evtCallId != null && evtCallId.equals(sipCallId)) {
            		dispatch(new Runnable() {
            			public void run() {
                            try {
                                // Forward the call event to the other SUT calls that are not on hold.
                                CallId[] callds = getCallsForSoftphoneId(softphoneCallId);
                                for (int i=0; i < callds.length; i++) {
                            		CallId otherCaldId = callds[i];
                            		CallData otherCallData = (CallData)otherCaldId.getProviderData();
	                    			boolean held = otherCallData.isHeld();
	                    			// Held calls are skipped, and so is an entry whose id equals
	                    			// the softphone holder's own id, so the event is not sent back
	                    			// to the softphone call.
	                    			if (!held && !softphoneCallId.getId().equals(otherCaldId.getId())) {
	                    				String sutCaldId = otherCaldId.getId();
	                					String logMsg = ""; 
	                					if (LOGGER.isLoggable(Level.FINE)) {
	                            			logMsg = new StringBuffer()
	                            				.append("callId=").append(evt.getCallId())
	                                        	.append(" eventType=").append(evt.getEventType())
	                                        	.append(" sipCallId=").append(sipCallId)
	                                    		.append(" softphoneCallId=").append(softphoneCallId.getId())
	                   		                    .append(" sutCallId=").append(sutCaldId)
	                                        	.toString();
	                            			LOGGER.fine(logMsg);
	                					}
	                    				// The same event object is reused, so its call id is
	                    				// overwritten for each target in turn. Afterwards it holds
	                    				// the last target's id.
	                    				evt.setCallId(sutCaldId);
	                        			// A callProperties event is not forwarded as is. Each
	                        			// target instead rebroadcasts its own supported
	                        			// capabilities.
	                        			if ("callProperties".equals(evt.getEventType())) {
	                        			    broadcastSupportedCapabilities(otherCaldId);
	                                    }
	                        			else {
		                                    dispatchEvent(evt);
	                        			}
	                    			}
                                }
                            } catch (Throwable t) { 
                                // One try covers the whole loop, so an error for one target stops
                                // delivery to the rest and is logged at WARNING.
                                LOGGER.logp(Level.WARNING, CNAME, "processCallEvent", t.getMessage(), t);
                            }
            			}
            		});
            	}
            }
        	
        };
        return otherListener;
    }
    
}
