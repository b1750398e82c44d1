package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreException;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreUtil;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICommunityCredential;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyRuntimeException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.media.MediaEvent;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.Softphone;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneException;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.security.SIPJSSEProvider;
import com.ibm.collaboration.realtime.telephony.softphone.sip.SIPSoftphone;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.util.connection.Connection;

import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * Forwards softphone events to the SIP service provider and keeps the proxy registration configs,
 * keyed by community id, user name and proxy address. Registration changes run under this
 * adapter's monitor and then the softphone's.
 */
public class SoftphoneServiceAdapter implements SoftphoneListener
{
    /** Component name. */
    private static final String CNAME = SoftphoneServiceAdapter.class.getName();

    /** Logger. */
    private static final Logger LOGGER = Activator.LOGGER;

    /** Service provider associated with this adapter. */
    private final SIPSoftphoneServiceProvider sipServiceProvider;

    /** Softphone manager. */
    private final Softphone softphone;

    private final SoftphoneDeviceController softphoneDeviceController;
   
    /**
     * Null until getSoftphoneConfig runs during the first register call.
     */
    private String[] networkAddressFilters = null;

    /** Map of SIP proxy registration configurations. */
    private Map<String,Properties> configMap;

    /** Indicates if the softphone if initialized. */
    private boolean initialized = false;

    /** Property key holding the registration state of a configuration. */
    private static final String REGISTERED = "registered";
    
    /**
     * Default constructor.
     * 
     * @param sipServiceProvider SIP service provider associated with this
     * adapter.
     */
    public SoftphoneServiceAdapter(final SIPSoftphoneServiceProvider sipServiceProvider)
    {
        this.sipServiceProvider = sipServiceProvider;
        this.softphone = new SIPSoftphone();
        this.softphoneDeviceController = new SoftphoneDeviceController(this);
        // Hashtable gives synchronized access, and capacity 2 is only the starting size.
        this.configMap = new Hashtable<String,Properties>(2);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener#phoneStatusReceived
     * (java.
     * lang.String)
     */
    public void phoneStatusReceived(final String status)
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "phoneStatusReceived", "status=" + status);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener#phoneEventReceived
     * (com
     * .ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent)
     */
    public void phoneEventReceived(final SoftphoneEvent event)
    {
        String callId = event.getCallId();

        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", "event=" + event + " callid="
                    + callId);
        }

        try
        {   
            switch (event.getType())
            {
                // Alerting.
                case SoftphoneEvent.CALL_ALERTING:
                    sipServiceProvider.handleAlerting(callId, event.getLocalParty(), event
                            .getRemoteParty(), event.getData());
                    break;

                // Event.
                case SoftphoneEvent.CALL_EVENT:
                    sipServiceProvider.handleEvent(callId, event.getLocalParty(), event
                            .getRemoteParty(), event.getData());
                    break;

                // Message.
                case SoftphoneEvent.CALL_MESSAGE:
                    sipServiceProvider.handleMessage(callId, event.getLocalParty(), event
                            .getRemoteParty(), event.getData());
                    break;

                // Disconnected.
                case SoftphoneEvent.CALL_DISCONNECTED:
                    sipServiceProvider.handleDisconnected(callId, event.getData());
                    break;

                // Connected.
                case SoftphoneEvent.CALL_CONNECTED:
                    sipServiceProvider.handleConnected(callId, event.getData());
                    break;

                // Unregistered.
                case SoftphoneEvent.PHONE_UNREGISTERED:
                {
                    Properties config = getConfig(event);
                    // A stored config with no REGISTERED key counts as registered here, so its
                    // first Unregistered event is passed on. Later ones are dropped until a
                    // Registered event sets the flag again. A null config, meaning the event
                    // matches no stored registration, is only logged.
                    if (config != null
                            && Boolean.parseBoolean(config.getProperty(REGISTERED, Boolean.TRUE
                                    .toString())))
                    {
                        config.setProperty(REGISTERED, Boolean.FALSE.toString());
                        sipServiceProvider.handleUnregister(config
                                .getProperty("community.id"),
                                config);
                    }
                    else
                    {
                        if (LOGGER.isLoggable(Level.FINE))
                        {
                            LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", "event=" + event
                                    + " callid=" + callId + " config=" + config);
                        }
                    }

                    break;
                }

                // Registered.
                case SoftphoneEvent.PHONE_REGISTERED:
                {
                    Properties config = getConfig(event);
                    // This mirrors the Unregistered case. A missing REGISTERED key counts as
                    // unregistered, so handleRegister runs once per transition and repeated
                    // Registered events are only logged. The flag lives on the stored Properties
                    // instance. Replacing that instance in configMap resets the state, but a
                    // forced re-registration of the same instance does not produce a second
                    // handleRegister.
                    if (config != null
                            && !Boolean.parseBoolean(config.getProperty(REGISTERED, Boolean.FALSE
                                    .toString())))
                    {
                        config.setProperty(REGISTERED, Boolean.TRUE.toString());
                        sipServiceProvider.handleRegister(config
                                .getProperty("community.id"),
                                config);
                    }
                    else
                    {
                        if (LOGGER.isLoggable(Level.FINE))
                        {
                            LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", "event=" + event
                                    + " callid=" + callId + " config=" + config);
                        }
                    }
                    break;
                }
            }
        }
        catch (Throwable throwable)
        {
            // Any failure in the provider is logged and not rethrown to the caller of this
            // listener.
            LOGGER.throwing(CNAME, "phoneEventReceived", throwable);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener#mediaEventReceived
     * (com
     * .ibm.collaboration.realtime.telephony.media.MediaEvent)
     */
    public void mediaEventReceived(final MediaEvent event)
    {
        String callId = event.getCallId();

        if (LOGGER.isLoggable(Level.FINEST))
        {
            LOGGER.logp(Level.FINEST, CNAME, "mediaEventReceived", "event=" + event + " callid="
                    + callId);
        }

        try
        {
            // Media event codes are separate from phone event codes; 15 here is video resolution,
            // while 15 in phoneEventReceived is Unregistered.
            switch (event.getType())
            {
                // Voice activity started.
                case 8:
                {
                    Object data = event.getData();
                    // Only String payloads are forwarded; any other payload is ignored.
                    if (data != null && (data instanceof String))
                    {
                        sipServiceProvider.handleVoiceActivity(callId, true, data.toString());
                    }
                    break;
                }
    
                // Voice activity stopped.
                case 9:
                {
                    Object data = event.getData();
                    if (data != null && (data instanceof String))
                    {
                        sipServiceProvider.handleVoiceActivity(callId, false, data.toString());
                    }                
                    break;
                }
    
                // Negotiated media.
                case 10:
                {
                	// Video enabled or disabled is decided by the softphone's current call state,
                	// not by the event data.
                	if(softphone.hasVideo(callId)){
                		sipServiceProvider.handleVideoEnabled(callId);	
                	}else {
                		sipServiceProvider.handleVideoDisabled(callId);
                	}
                    sipServiceProvider.setCallProperty(sipServiceProvider
                            .getCallId(callId), "call.negotiated.media", event.getData()
                            .toString());
                    break;
                }
                
                // Video resolution.
                case 15:
                {
                	sipServiceProvider.setCallProperty(sipServiceProvider
                            .getCallId(callId), "call.video.resolution", event.getData()
                            .toString());
                	
                	break;
                }
             
                // Media failure.
                case 11:
                {
                    // A null payload is reported as an empty message.
                    String errorMessage = event.getData() != null ? event.getData().toString() : "";
                    sipServiceProvider.sendServiceErrorEvent(callId, errorMessage, errorMessage);
                    break;
                }
                
                // Restart video.
                case 16:
                {
                	// This calls the softphone directly, without taking the adapter monitor that
                	// sendReInvite takes.
                	softphone.sendReInvite(callId);
                	break;
                }
            }  
        }
        catch (Throwable throwable)
        {
            // Any failure is logged and not rethrown to the caller of this listener.
            LOGGER.throwing(CNAME, "mediaEventReceived", throwable);
        }
    }

    /**
     * Get the properties for the community identifier.
     * 
     * @param communityId Community identifier.
     * @return Community properties for SIP address and configuration.
     */
    public Properties getProperties(final String communityId)
    {
        return sipServiceProvider.getProperties(communityId);
    }

    /**
     * Destroy softphone state.
     * 
     * @throws Throwable
     */
    synchronized void destroy() throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "destroy", "initialized=" + initialized);
        }

        if (initialized)
        {
            // Unregister all proxies.
            for (Properties proxy : configMap.values())
            {
                // unregister never throws and never modifies configMap, so iterating the live
                // values here is not disturbed.
                unregister(proxy);
            }
            configMap.clear();

            // The listener is removed and the softphone uninitialized only after every unregister
            // request has gone out through the initialized softphone.
            softphone.removeSoftphoneListener(this);
            softphone.uninit();

            // A later register initializes the softphone again.
            initialized = false;
        }
    }

    /**
     * Register the user with the proxy configuration.
     * 
     * @param props Proxy configuration properties.
     * @throws Throwable if the registration fails.
     */
    synchronized void register(final Properties props) throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "register", "props="
                    + LoggingUtil.getPropertiesAsString(props));
        }

        register(props, false);
    }

    /**
     * Register the user with the proxy configuration.
     * 
     * @param props Proxy configuration properties.
     * @param force Force registration indicator.
     * @throws Throwable if the registration fails.
     */
    private void register(final Properties props, final boolean force) throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "register", "props="
                    + LoggingUtil.getPropertiesAsString(props) + " update=" + force);
        }

        String localAddress = null;
        String communityId = props
                .getProperty(
                        "community.id", 
                        null);
        String sipUserName = props.getProperty(
                "sip.user.name",
                null);
        String sipProxyAddress = props.getProperty(
                "sip.proxy.address", 
                null);

        String bindSIPAddress = null;
        Properties currentPropsConfig = getConfig(communityId, sipUserName, sipProxyAddress);
        // A registration counts as inactive when nothing is stored for these values, or when its
        // REGISTERED flag is absent or "false". Only inactive registrations are sent again, unless
        // force is set.
        boolean inactiveRegistration = (currentPropsConfig == null || currentPropsConfig
                .getProperty(REGISTERED, Boolean.FALSE.toString()).equals(
                        Boolean.FALSE.toString()));

        // All three keys are required. Without them nothing is stored or sent, and the call
        // returns after a FINE log. Because of this check, every stored config has a community.id,
        // which getSIPParams relies on.
        if (communityId != null
                && sipUserName != null
                && sipProxyAddress != null
                && (force || inactiveRegistration))
        {
            try
            {
                // Authorization identifier, password and authorization tokens.
                String[] authorizationInfo = getAuthorizationInfo(communityId, props);

                int[] timers = getRegistrationTimers(props);

                // Add and save TLS provider properties.
                addConfig(props);

                // The softphone config is built on every call, but it is used only for the first
                // init. Building it also refreshes networkAddressFilters and persists the instance
                // id. addConfig has already stored this registration, so the TLS issuer is
                // accepted and Registered events can find it.
                Properties softphoneProps = getSoftphoneConfig(communityId, props);

                // Do not allow parallel init and registration.
                synchronized (softphone)
                {
                    // The adapter monitor is always taken before the softphone monitor. Init and
                    // listener registration happen once; later registrations reuse the initialized
                    // softphone.
                    if (!initialized)
                    {
                        softphone.init(softphoneProps);
                        softphone.addSoftphoneListener(this);

                        initialized = true;
                    }

                    // The address is resolved again before each registration, which can involve
                    // network reachability probes.
                    localAddress = resolveLocalAddress(communityId, sipProxyAddress);

                    softphone.registerProxy(authorizationInfo[0], authorizationInfo[1], authorizationInfo[2], 
                    		sipUserName, sipProxyAddress, timers[0], timers[1], bindSIPAddress, localAddress);
                }
            }
            catch (Throwable throwable)
            {
                // This undoes addConfig so a failed registration leaves nothing stored.
                // removeConfig drops every entry equal to props. The original throwable is
                // rethrown after logging.
                removeConfig(props);

                if (LOGGER.isLoggable(Level.FINE))
                {
                    // At FINE only, this resolves the local address a second time, which repeats
                    // any network probes.
                    LOGGER.logp(Level.FINE, CNAME, "register",
                            "update=" + force
                                    + " inactiveRegistration=" + inactiveRegistration
                                    + " sipProxyAddress=" + sipProxyAddress
                                    + " resolvedAddress=" + localAddress
                                    + " resolved local address="
                                    + resolveLocalAddress(communityId, sipProxyAddress)
                            );
                }
                throw throwable;
            }
        }
        else
        {
            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.logp(Level.FINE, CNAME, "register",
                        "update=" + force
                        + " inactiveRegistration=" + inactiveRegistration
                        + " communityId=" + communityId
                        + " sipUserName" + sipUserName
                        + " sipProxyAddress=" + sipProxyAddress
                        + " existingConfig="
                                + LoggingUtil.getPropertiesAsString(currentPropsConfig));
            }
        }
    }

    /**
     * Unregister the user with the proxy configuration.
     * 
     * @param props Proxy configuration properties.
     * @throws Throwable
     */
    synchronized void unregister(final Properties props) throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "unregister", "props="
                    + LoggingUtil.getPropertiesAsString(props));
        }

        String communityId = props
                .getProperty(
                        "community.id", 
                        null);
        String sipUserName = props.getProperty(
                "sip.user.name",
                null);
        String sipProxyAddress = props.getProperty(
                "sip.proxy.address", 
                null);

        String bindSIPAddress = null;
        
        try
        {
            // Without all three keys nothing is sent. getAuthorizationInfo may block waiting for a
            // login token and may write id, password or tokens into props.
            if (communityId != null && sipUserName != null && sipProxyAddress != null)
            {
                // Authorization identifier, password and authorization tokens.
                String[] authorizationInfo = getAuthorizationInfo(communityId, props);

                // Registering with zero timers removes the registration.
                synchronized (softphone)
                {            		
                    // Unregistering changes neither configMap nor the REGISTERED flag; the flag
                    // flips only when the Unregistered event arrives.
                    String localAddress = resolveLocalAddress(communityId, sipProxyAddress);

                    softphone.registerProxy(authorizationInfo[0], authorizationInfo[1], 
                                            authorizationInfo[2], sipUserName, sipProxyAddress, 0, 0, 
                                            bindSIPAddress, localAddress);
                }
            }
        }
        catch (Throwable throwable)
        {
            // Failures are logged at FINE and swallowed, so destroy goes on to the remaining
            // configs.
            LOGGER.logp(Level.FINE, CNAME, "unregister", throwable.getMessage(), throwable);
        }
    }

    /**
     * Update the registration with the new authorization information with the proxy configuration.
     * 
     * @param props Proxy configuration properties.
     * @param loginToken Community log in token.
     * @throws Throwable
     */
    synchronized void updateRegistration(final Properties props, final String loginToken)
            throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "updateRegistration", "props="
                    + LoggingUtil.getPropertiesAsString(props) + " loginToken set=" + (loginToken != null));
        }

        try
        {
            // Only registrations that already use token authorization are refreshed;
            // password-based ones are left unchanged.
            if (props.containsKey(
                    "sip.authorization.tokens"))
            {
                String currentTokens = props.getProperty("sip.authorization.tokens");
                String updatedTokens = getAuthorizationTokens(loginToken);

                props.setProperty("sip.authorization.tokens",
                        updatedTokens);

                // Only whether the token changed is logged, never the token values.
                if (LOGGER.isLoggable(Level.FINE))
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("currentTokens value is ");
                    buffer.append(currentTokens.equals(updatedTokens) ? "equal" : "not equal");
                    buffer.append(" to updatedTokens");

                    LOGGER.logp(Level.FINE, CNAME, "updateRegistration", buffer.toString());
                }

                // Forced update of registration is true here.
                register(props, true);
            }
        }
        catch (Throwable throwable)
        {
            // Failures, including a failed forced registration, are logged and not rethrown.
            LOGGER.logp(Level.FINE, CNAME, "updateRegistration", throwable.getMessage(), throwable);
        }
    }

    /**
     * Gets the initialized state of the softphone.
     * 
     * @return The initialized state.
     */
    boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Gets the media engine associated with this softphone.
     * 
     * @return The media engine.
     */
    MediaEngine getMediaEngine()
    {
        return (MediaEngine) softphone.getMediaManager();
    }

    /**
     * Make a connection to the address.
     * 
     * @param address Connection address.
     * @param sipProxyAddress SIP address
     * @param subject Connection subject.
     * @param communityId Community identifier.
     * @throws SoftphoneException
     */
    String connect(final String address, final String sipProxyAddress, final String subject, final String communityId)
            throws SoftphoneException
    {
        return softphone.connect(address, sipProxyAddress, subject, communityId);
    }

    /**
     * Disconnect the connection.
     * 
     * @param id Connection identifier.
     * @return True if connection completed, false otherwise.
     * @throws SoftphoneException
     * @see Softphone#disconnect(String)
     */
    boolean disconnect(final String id) throws SoftphoneException
    {
        return softphone.disconnect(id);
    }

    /**
     * Answer the call.
     * 
     * @param id Call identifier.
     * @return True if call answered, false otherwise.
     * @throws SoftphoneException
     * @see Softphone#answer(String)
     */
    boolean answer(final String id) throws SoftphoneException
    {
        return softphone.answer(id);
    }

    /**
     * Puts the call on hold or resumes the call.
     * 
     * @param id Call identifier.
     * @param hold If true call paused, otherwise the call will be taken off hold.
     * @return True if call put into desired state.
     * @throws SoftphoneException
     */
    boolean pause(final String id, final boolean hold) throws SoftphoneException
    {
        return softphone.pause(id, hold);
    }

    /**
     * Reject the call or event id.
     * 
     * @param id Call or event identifier.
     * @return True if call or event declined, false otherwise.
     * @throws SoftphoneException
     * @see Softphone#decline(String)
     */
    boolean decline(final String id) throws SoftphoneException
    {
        return softphone.decline(id);
    }

    /**
     * Sends a subscribe for the event to the destination.
     * 
     * @param event Event type.
     * @param destination Destination address.
     * @param expires Expiration value.
     * @return True if the subscribe request was completed, false otherwise.
     * @throws SoftphoneException
     */
    boolean subscribe(final String event, final String destination, final String expires)
            throws SoftphoneException
    {
        return softphone.subscribe(event, destination, expires);
    }

    /**
     * Sends a message in the content-type and data on the specified identifier.
     * 
     * @param id Call or event identifier.
     * @param contentType Message data type.
     * @param data Message data.
     * @return A response code if the message request was completed, null otherwise.
     * @throws SoftphoneException
     */
    String message(final String id, final String contentType, final String data)
            throws SoftphoneException
    {
        return softphone.message(id, contentType, data);
    }

    /**
     * Sends a message in the content-type and data on the specified identifier.
     * 
     * @param id Call or event identifier.
     * @param contentType Message data type.
     * @param data Message data.
     * @param eventPackage Event package.
     * @param eventId Event identifier.
     * @return A response code if the message request was completed, null otherwise.
     * @throws SoftphoneException
     */
    String message(final String id, final String contentType, final String data,
            final String eventPackage, final String eventId) throws SoftphoneException
    {
        return softphone.message(id, contentType, data, eventPackage, eventId);
    }

    /**
     * Sends an INFO request using the content-type and data on the specified identifier.
     * 
     * @param id Call or event identifier.
     * @param contentType Message data type.
     * @param data Message data.
     * @return A response code if the INFO request was completed, null otherwise.
     * @throws SoftphoneException
     */
    String info(final String id, final String contentType, final String data)
            throws SoftphoneException
    {
        return softphone.info(id, contentType, data);
    }

    /**
     * Start recording media data received for the specified call identifier.
     * 
     * @param callId Session call identifier.
     * @param type Type of call recording.
     * @param out Output stream to write recorded data to.
     * @param stereo should the recording be written as a stereo file
     * @throws MediaException
     */
    void startRecording(final String callId, final String type, 
            final OutputStream out, final boolean stereo) throws MediaException
    {
        softphone.startRecording(callId, type, out, stereo);
    }

    /**
     * Stop recording media data received for the specified call identifier.
     * 
     * @param callId Session call identifier.
     * @throws MediaException
     */
    void stopRecording(final String callId) throws MediaException
    {
        softphone.stopRecording(callId);
    }

    /**
     * Gets the softphone device controller.
     * 
     * @return Softphone device controller.
     */
    SoftphoneDeviceController getDeviceController()
    {
        return softphoneDeviceController;
    }

    /**
     * Send a DTMF tone on the active call identified.
     * 
     * @param callId Call identifier.
     * @param key DTMF tone as enumerated in the DTMF class.
     */
    void sendDTMF(final String callId, final int key)
    {
        try
        {
            softphone.sendDTMF(callId, key);
        }
        catch (SoftphoneException e)
        {
            // The failure is logged only; the caller gets no signal.
            LOGGER.throwing(CNAME, "sendDTMF", e);
        }

    }

	/**
	 * Starts to receive video for a call session.
	 * 
	 * @param callId Call session identifier.
	 * @param localCanvas User's video canvas.
	 * @param remoteCanvas Caller's video canvas.
	 * @return True if video call started, false otherwise.
	 * @throws SoftphoneException
	 */
	synchronized boolean startVideo(final String callId, final Canvas localCanvas, final Canvas remoteCanvas)
			throws SoftphoneException {
		return softphone.startVideo(callId, localCanvas, remoteCanvas);
	}

	/** Stops video.
	 * @param callId The call session identifier to stop video for.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean stopVideo(final String callId) throws SoftphoneException {
		return softphone.stopVideo(callId);
	}

	/** Sends a re-invitation to the call.
	 * @param callId The call session identifier.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean sendReInvite(final String callId) throws SoftphoneException {
		return softphone.sendReInvite(callId);
	}
	
	/**  Sets the users requested video layout.
	 * @param callId The call session identifier.
	 * @param userData The video layout user data.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean setVideoLayout(final String callId,final Object[] userData) throws SoftphoneException {
		return softphone.setVideoLayout(callId,userData);
	}
	
	/** Indicates if the call session has audio.
	 * @param callId The call session identifier.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean hasAudio(final String callId) throws SoftphoneException {
		return softphone.hasAudio(callId);
	}
	
	/** Indicates if the call session has video.
	 * @param callId The call session identifier.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean hasVideo(final String callId) throws SoftphoneException {
		return softphone.hasVideo(callId);
	}
	
	/** Indicates if the call session has DTMF.
	 * @param callId The call session identifier.
	 * @return Returns boolean value.
	 * @throws SoftphoneException
	 */
	synchronized boolean hasDTMF(final String callId) throws SoftphoneException {
		return softphone.hasDTMF(callId);
	}
  
    /**
     * Resolves the local IP address used by the SIP stack when a connection is made to the giving
     * address. This call may be expensive depending on the implementation of ConnectionHandler.
     * 
     * @param communityId Community identifier.
     * @param address Address to determine the connected address to use.
     * @return The local address used by the connection handler or null.
     */
    String resolveLocalAddress(String communityId, final String address)
    {
        long startTime = System.currentTimeMillis();

        // Resolution has three steps: the provider's answer first, then the local end of the
        // community server connection, then a scan of the network adapters.
        String resolvedLocalAddress = sipServiceProvider.getLocalHostAddress(address);

        // If the resolved local address is null or appears to be a filtered address, then attempt
        // to use the local address of the community server connection.
        if (resolvedLocalAddress == null || isFilteredAddress(communityId, resolvedLocalAddress))
        {
            try
            {
                ConnectionHandler connectionHandler = null;
                Connection connection = null;

                // The connection fallback works only when the community's protocol session is an
                // STSession with a live connection; otherwise the provider's result is kept.
                Object session = CommunityUtil.getProtocolSession(communityId);
                if (session != null && session instanceof STSession)
                {
                    STBase base = (STBase) (CommunityService) ((STSession) session)
                            .getCompApi("com.lotus.sametime.community.STBase");

                    connectionHandler = base.getConnectionHandler();
                    if (connectionHandler != null)
                    {
                        connection = connectionHandler.getConnection();
                        if (connection != null)
                        {
                            resolvedLocalAddress = connection.getLocalAddress().getHostAddress();
                        }
                    }
                }

                if (LOGGER.isLoggable(Level.FINE))
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("resolvedLocalAddress=").append(resolvedLocalAddress);

                    Community community = CommunityUtil.getCommunity(communityId);
                    buffer.append(" community=").append(community);
                    if (community != null)
                    {
                        buffer.append(" loggingIn=").append(community.isLoggingIn());
                        buffer.append(" loggedIn=").append(community.isLoggedIn());
                    }

                    PersonInternal person = PeopleUtil.getLocalPerson(communityId);
                    if (person != null)
                    {
                        buffer.append(" voip cap=").append(
                                person.getCapablityValue("voip"));
                    }
                    buffer.append(" session=").append(session);
                    buffer.append(" connHandler=").append(connectionHandler);
                    buffer.append(" conn=").append(connection);

                    LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", buffer.toString());
                }
            }
            catch (Throwable throwable)
            {
                // Errors here are logged, and resolution continues with whatever address is known.
                LOGGER.throwing(CNAME, "resolveLocalAddress", throwable);
            }
        }

        // If the local address appears to be a filtered address, then attempt to resolve the
        // local address based on the local network addresses.
        if (resolvedLocalAddress != null && isFilteredAddress(communityId, resolvedLocalAddress))
        {
            // The adapter scan runs only when an address is known but filtered, so a null from the
            // earlier steps is returned as null. A null scan result keeps the filtered address.
            String adapterAddress = resolveAdapterAddress(communityId, address);
            if (adapterAddress != null)
            {
                resolvedLocalAddress = adapterAddress;
            }
        }

        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", "elapsed time="
                    + (System.currentTimeMillis() - startTime) + " communityId=" + communityId
                    + " remoteAddr=" + address + " resolved resolvedLocalAddress="
                    + resolvedLocalAddress);
        }

        return resolvedLocalAddress;
    }

    /**
     * Resolved local addresses based on the adapters that are available
     * local network addresses and the remote address, if reachable. 
     * Network interface address is returned.
     * 
     * @param communityId Community identifier.
     * @param address Address to determine the connected address to use.
     * @return The local address used by the connection handler or null.
     */
    String resolveAdapterAddress(String communityId, final String address)
    {
        long startTime = System.currentTimeMillis();

        String resolvedLocalAddress = null;

        try
        {
            // The address is tokenized on ':' and ';' so the host is the first token after an
            // optional scheme; for example "sips:host:5061;transport=tls" gives "host".
            StringTokenizer subTokenizer = new StringTokenizer(address, ":;");                
            if (address.startsWith("sip:") || address.startsWith("sips:"))
            {
                // Skip the scheme.
                if (subTokenizer.hasMoreTokens())
                {
                    subTokenizer.nextToken();
                }
            }

            // If user address does not exist as a sub-token, then only a server address is given.
            String serverAddress = subTokenizer.hasMoreTokens() ? subTokenizer.nextToken() : "";
            InetAddress inaRemoteAddr = InetAddress.getByName(serverAddress);
            // The preference is in seconds and is converted to milliseconds per probe; for example
            // 3 gives 3000. Every interface is probed, so the worst case is the interface count
            // times this timeout.
            int timeout = 1000 * 
            Preferences.getPreferences().getInt("resolve.local.address.timeout");

            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements())
            {
                NetworkInterface netIf = netInterfaces.nextElement();                            

                StringBuffer unfilteredNonLoopbackAddrs = new StringBuffer();
                // A ttl of 0 asks for the platform's default hop limit.
                boolean isReachable = inaRemoteAddr.isReachable(netIf, 0, timeout);

                if (isReachable)
                {
                    Enumeration<InetAddress> inAddresses = netIf.getInetAddresses();

                    while (inAddresses.hasMoreElements()) 
                    {
                        InetAddress inAddress = inAddresses.nextElement();
                        if (!inAddress.isLoopbackAddress())
                        {
                            unfilteredNonLoopbackAddrs.append(inAddress).append(' ');
                            String inaResolvedStr = inAddress.getHostAddress();
                            // Only resolve address based on family.
                            if (isFilteredAddress(communityId, inaResolvedStr) == false && 
                                ( (inaRemoteAddr instanceof Inet4Address && inAddress instanceof Inet4Address) ||
                                  (inaRemoteAddr instanceof Inet6Address && inAddress instanceof Inet6Address) )) 
                            {
                                resolvedLocalAddress = inaResolvedStr;
                                // This break leaves only the address loop. Later reachable
                                // interfaces can overwrite the result, so the last matching
                                // interface wins.
                                break;
                            }
                        }
                    }
                }
                if (LOGGER.isLoggable(Level.FINE))
                {
                    LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", "inaRemoteAddr="
                            + inaRemoteAddr + " isReachable=" + isReachable + " with netIf="
                            + netIf + " nonLoopbackAddrs=" + unfilteredNonLoopbackAddrs.toString());
                }
            }
        }
        catch (Throwable throwable)
        {
            // Any failure, such as an unknown host, keeps whatever was found before it, or null if
            // nothing was found.
            LOGGER.throwing(CNAME, "resolveLocalAddress", throwable);
        }

        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", "elapsed time="
                    + (System.currentTimeMillis() - startTime) + " remoteAddr=" + address
                    + " resolved resolvedLocalAddress=" + resolvedLocalAddress);
        }

        return resolvedLocalAddress;
    }

    /**
     * Adds and saves the proxy registration.
     * 
     * @param props Registration properties.
     */
    private void addConfig(final Properties props)
    {
        String communityId = props
                .getProperty("community.id");
        String sipUserName = props
                .getProperty("sip.user.name");
        String sipProxyAddress = props
                .getProperty("sip.proxy.address");

        String sipProxyCertSubject = props.getProperty(
                "sip.proxy.cert",
                null);
        String sipProxyCertFingerprint = props
                .getProperty(
                        "sip.proxy.cert.hash",
                        null);

        // Check for proxy X509Certificate override.
        if (sipProxyCertSubject != null && sipProxyCertFingerprint != null)
        {
            // When both the subject and the fingerprint are configured, that pair is put into the
            // provider's accepted issuers instead of the host name.
            SIPJSSEProvider.getSIPJSSEProvider().getAcceptedIssuers().put(sipProxyCertSubject,
                    sipProxyCertFingerprint);
        }
        else if (sipProxyAddress.toLowerCase().contains(";transport=tls".intern()))
        {
        	// For TLS without an explicit certificate, the proxy host is accepted.
        	// "sips:host:5061;transport=tls" and "sip:host;transport=tls" both give "host".
        	int index = 0;

        	// Strip off scheme.
        	if (sipProxyAddress.startsWith("sip:".intern()) || sipProxyAddress.startsWith("sips:".intern()))
        	{
        		index = sipProxyAddress.indexOf(':') + 1;
        	}

        	int nextColon = sipProxyAddress.indexOf(':', index);
        	if (nextColon < 0)
        	{
        		nextColon = sipProxyAddress.toLowerCase().indexOf(";transport=tls".intern());

        	}
        	String proxy = sipProxyAddress.substring(index, nextColon);

            SIPJSSEProvider.getSIPJSSEProvider().addAcceptedIssuer(proxy);
        }

        // The key is community id, user name and proxy address concatenated, the same form
        // getConfig looks up. A later put with equal values replaces the stored instance.
        configMap.put(communityId + sipUserName + sipProxyAddress, props);
    }

    /**
     * Remove and restore the proxy registration.
     * 
     * @param props Registration properties.
     */
    private void removeConfig(final Properties props)
    {
        // The keys are copied first so entries can be removed during the loop. Matching uses
        // Properties equality, so every entry with equal contents is removed, not only the same
        // instance.
        Object[] configs = configMap.keySet().toArray();
        for (int i = 0; i < configs.length; i++)
        {
            Object key = configs[i];
            Properties value = configMap.get(key);
            if (value.equals(props))
            {
                configMap.remove(key);
            }
        }
    }

    /**
     * Gets the saved proxy registration for the community, user, and proxy values.
     * 
     * @param communityId Community identifier.
     * @param sipUserName User SIP address.
     * @param sipProxyAddress SIP proxy address.
     * @return Registration properties.
     */
    private Properties getConfig(final String communityId, final String sipUserName,
            final String sipProxyAddress)
    {
        Properties config = null;

        // If any value is null, null is returned.
        if (communityId != null && sipUserName != null && sipProxyAddress != null)
        {
            // Exact match.
            config = configMap.get(communityId + sipUserName + sipProxyAddress);

            // The fallback ignores the community id. If several configs match, the first one in
            // Hashtable iteration order wins.
            if (config == null)
            {
                // Otherwise match on user name and proxy address only.
                Iterator<Properties> iter = configMap.values().iterator();
                while (iter.hasNext())
                {
                    Properties configValue = iter.next();

                    String userName = sipUserName;
                    String proxyAddress = sipProxyAddress;

                    if (userName.equals(configValue
                            .getProperty("sip.user.name"))
                            && proxyAddress.equals(configValue
                                              .getProperty("sip.proxy.address")))
                    {
                        config = configValue;
                        break;
                    }
                }
            }
        }

        return config;
    }

    /**
     * Gets the preferences with community and registration configuration options for SIP softphone
     * properties configuration.
     * 
     * @param communityId Community identifier.
     * @param props Registration properties.
     * @return Softphone properties.
     */
    private Properties getSoftphoneConfig(final String communityId, final Properties props)
    {
        Properties softphoneProperties = new Properties();

        // Get registration properties.
        softphoneProperties.putAll(props);

        // Get non-null preference values.
        Properties prefs = Preferences.getPreferences().getProperties();
        Iterator<?> keys = prefs.keySet().iterator();
        while (keys.hasNext())
        {
            String key = (String) keys.next();
            String value = (String) prefs.get(key);
            // Empty preference values are skipped so they cannot blank a registration value;
            // non-empty ones override it.
            if (value != null && !value.equals(""))
            {
                softphoneProperties.put(key, value);
            }
        }

        // Filter properties for sip configuration values.
        Properties filteredProps = Preferences.filterPreferences(softphoneProperties);

        // If the instance ID for registration is not set, then let's set a value here and now.
        if (!filteredProps.containsKey("sip.register.instance.id"))
        {
            // The id is generated once and saved in preferences, so later registrations reuse the
            // same instance id.
            String instanceId = UUID.randomUUID().toString();
            Preferences.getPreferences().setValue("sip.register.instance.id",
                    instanceId);

            filteredProps.setProperty("sip.register.instance.id", instanceId);
        }

        // Network Address Filters
        String filters = filteredProps.getProperty("network.address.filters");
        // The preference is a '*'-separated list of address prefixes; for example "a*b" gives
        // {"a", "b"}. This is the only place networkAddressFilters is assigned. It must happen
        // before the resolveLocalAddress call below, because isFilteredAddress reads the array
        // whenever NAT is not enabled.
        networkAddressFilters = filters.split("\\*");

        // User agent includes the product name and version number.
        filteredProps.setProperty("sip.user.agent", "Sametime-Softphone-"
                + Activator.getDefault().getVersion());

        // Set sip.listening.address to the connection address.
        String localAddress = resolveLocalAddress(communityId,
                filteredProps.getProperty("sip.proxy.address"));
        filteredProps.setProperty("sip.listening.address", localAddress);

        // Add SIP TLS provider configuration.
        addTLSConfiguration(filteredProps);

        // Provide simple method to set the media engine used by the softphone.
        filteredProps.setProperty("media.manager.name", Activator
                .getMediaEngineExtension());

        // Configure the default SIP stack properties.
        filteredProps.setProperty(
                "com.ibm.sip.automatic.transaction.support", "true");

        // This is 120000 ms, that is 120 seconds.
        filteredProps.setProperty("com.ibm.sip.stack.timer.2xx.timeout", "120000");

        // Turn off object pools.
        filteredProps.setProperty("com.ibm.sip.object.pool.capacity.factor", "0");
        filteredProps.setProperty("com.ibm.sip.object.cache.capacity.factor", "0");

        // Turn off queue concurrency.
        filteredProps.setProperty("com.ibm.sip.queue.concurrency", "false");

        // Normalize the outbound proxy to address:port/transport.
        String outboundProxy = filteredProps.getProperty("javax.sip.OUTBOUND_PROXY", null);
        if (outboundProxy != null)
        {
            String destinationAddress = null;
            // The defaults are port 5060 and transport UDP, and a transport after '/' is kept.
            // "host" becomes "host:5060/UDP" and "host:5070" becomes "host:5070/UDP".
            int port = 5060;
            String transport = "UDP";

            // Only IP.
            if (outboundProxy.indexOf(':') == -1 && outboundProxy.indexOf('/') == -1)
            {
                destinationAddress = outboundProxy;
            }
            else
            {
                // UDP [default] (IP:port).
                if (outboundProxy.indexOf(':') != -1 && outboundProxy.indexOf('/') == -1)
                {
                    int colon = outboundProxy.indexOf(':');
                    destinationAddress = outboundProxy.substring(0, colon);
                    // A non-numeric port throws NumberFormatException. register's catch then
                    // removes the config and rethrows.
                    port = Integer.parseInt(outboundProxy.substring(colon + 1));
                }
                else
                {
                    // IP[:port]/transport.
                    int slash = outboundProxy.indexOf('/');
                    String hostPort = outboundProxy.substring(0, slash);
                    int colon = hostPort.indexOf(':');
                    destinationAddress = colon != -1 ? hostPort.substring(0, colon) : hostPort;
                    if (colon != -1)
                    {
                        port = Integer.parseInt(hostPort.substring(colon + 1));
                    }
                    transport = outboundProxy.substring(slash + 1);
                }
            }

            outboundProxy = destinationAddress + ':' + port + '/' + transport;

            filteredProps.setProperty("javax.sip.OUTBOUND_PROXY",
                    outboundProxy);
        }

        return filteredProps;
    }

    /**
     * Add and configure the SIP TLS provider properties used for the registration.
     * 
     * @param props Registration properties.
     */
    private void addTLSConfiguration(final Properties props)
    {
        SIPJSSEProvider sipJSSEProvider = SIPJSSEProvider.getSIPJSSEProvider();
        props.setProperty("com.ibm.sip.tls.provider", sipJSSEProvider.getName());

        // Add the key manager properties.
        props.setProperty("com.ibm.sip.tls.key.manager", sipJSSEProvider.getAlgorithm());
        props.setProperty("com.ibm.sip.tls.key.store.password", sipJSSEProvider
                .getKeyStorePassword());
        props.setProperty("com.ibm.sip.tls.key.store.file", sipJSSEProvider
                .getKeyStoreFilename());

        // Add the trust manager properties.
        props.setProperty("com.ibm.sip.tls.trust.manager", sipJSSEProvider
                .getAlgorithm());
        // The trust store reuses the key store file and password, and both managers use the same
        // algorithm.
        props.setProperty("com.ibm.sip.tls.trust.store.password", sipJSSEProvider
                .getKeyStorePassword());
        props.setProperty("com.ibm.sip.tls.trust.store.file", sipJSSEProvider
                .getKeyStoreFilename());

        props.setProperty("com.ibm.sip.tls.context.reuse", "false");
    }

    /**
     * Builds {number, sipTo, sipFrom} from the first stored config whose community id matches.
     * Returns null when the community has no stored registration. The from argument is not read.
     */
    String[] getSIPParams(String communityId, String from, String to)
    {
        String[] params = null;

        Properties config = null;

        Iterator<Properties> iter = configMap.values().iterator();

        while (iter.hasNext())
        {
            Properties configValue = iter.next();
            
            // Every stored config has community.id, because register stores nothing without it.
            if (configValue.getProperty(
                    "community.id")
                    .equals(communityId))
            {
                config = configValue;
                break;
            }
        }

        // If we got a config, then let's fill in the SIP from and SIP to field.
        if (config != null)
        {
            String sipFrom = null, sipTo = null, number = null;
            String sipProxy = null;

            int sipIndex = -1;
            int colonIndex = -1;

            // Get the destination proxy using the 'to' field.
            if ((sipIndex = to.indexOf("sip:")) == -1)
            {
                if ((sipIndex = to.indexOf("sips:")) == -1)
                {
                    // A plain number gets the proxy's domain appended. With user name "u@d", proxy
                    // "sip:x@host" and to "1234", the result is number "1234@host", sipTo
                    // "1234@host" and sipFrom "u@host".
                    sipTo = to;
                    // Search the associated config proxy for the user value.
                    number = to;
                    sipProxy = config
                            .getProperty("sip.proxy.address");
                    sipFrom = config
                            .getProperty("sip.user.name");

                    // Remove from and proxy values.
                    if ((colonIndex = sipFrom.indexOf('@')) != -1)
                    {
                        sipFrom = sipFrom.substring(0, colonIndex);
                    }

                    // Only the text after '@' in the proxy address is kept; without '@', the whole
                    // address is used as the domain.
                    if ((colonIndex = sipProxy.indexOf('@')) != -1)
                    {
                        sipProxy = sipProxy.substring(colonIndex + 1);
                    }

                    sipTo = sipTo + '@' + sipProxy;
                    number = number + '@' + sipProxy;
                    sipFrom = sipFrom + '@' + sipProxy;
                }
            }

            // Anything before "sip:" is dropped. "sip:1234@host;to=sip:a@b;from=sip:c@d" gives
            // number "sip:1234@host", sipTo "sip:a@b" and sipFrom "sip:c@d". sipFrom stays null
            // without a from parameter.
            if (sipIndex != -1)
            {
                // Parse out the from and to values.
                StringTokenizer st = new StringTokenizer(to.substring(sipIndex), ";");

                // Set the from field.
                if (st.countTokens() > 0)
                {
                    sipTo = st.nextToken();
                    number = sipTo;

                    // Get the additional to and from tokens.
                    while (st.hasMoreTokens())
                    {
                        String token = st.nextToken();

                        // SIP to from should have a '=' character in the first string.
                        int index = token.indexOf('=');
                        // Parameters whose name is neither to nor from are ignored.
                        if (token.substring(0, index).equals("to"))
                        {
                            sipTo = token.substring(index + 1);
                        }
                        else if (token.substring(0, index).equals("from"))
                        {
                            sipFrom = token.substring(index + 1);
                        }
                    }
                }
                else
                {
                    number = sipTo = to.substring(sipIndex);
                }
            }

            params = new String[] { number, sipTo, sipFrom };
        }

        return params;
    }

    /**
     * Returns the authorization identifier, password, and authorization tokens.
     * 
     * @param communityId the community id to be used.
     * @param props Proxy configuration properties.
     * @return A trio of authorization identifier, password, and HTTP authorization
     * tokens.
     * @throws CredentialStoreException
     */
    private String[] getAuthorizationInfo(String communityId, final Properties props) throws CredentialStoreException
    {
        String authorizationId = props.getProperty("sip.authorization.id", null);
        String authorizationPassword = props.getProperty("sip.authorization.password", null);
        String authorizationTokens = props.getProperty("sip.authorization.tokens", null);

        String sipUserName =
            props.getProperty("sip.user.name", "").toLowerCase();
        String sipProxyAddress =
            props.getProperty("sip.proxy.address", "").toLowerCase();

        // Communication counts as secure when either the user name or the proxy address
        // (lower-cased) starts with "sips" or contains "transport=tls".
        boolean isSecureCommunication = sipUserName.startsWith("sips") || sipUserName.contains("transport=tls") ||
                                        sipProxyAddress.startsWith("sips") || sipProxyAddress.contains("transport=tls");

        // The community is consulted only when the id or password is missing. With a null
        // community id, the configured values are returned as they are, including nulls.
        if ( (authorizationId == null || authorizationPassword == null) && communityId != null)
        {
            CommunityInternal community = CommunityUtil.getCommunity(communityId);

            // If we don't have a user id, use the local person's mail address.
            if (authorizationId == null)
            {
                if ( community != null)
                {
                    PersonInternal localPerson = PeopleUtil.getLocalPerson(communityId);
                    DirectoryInfo directoryInfo = TelephonyCoreUtil.getDirectoryInfo(localPerson);

                    if ( directoryInfo != null )
                    {
                        // The mail address becomes the id and is written back into props, so later
                        // unregister and update calls reuse it.
                        authorizationId = (String)directoryInfo.get("MailAddress");
                        props.setProperty("sip.authorization.id", authorizationId);
                    }
                    else if (isSecureCommunication)
                    {
                        // Without directory info, a secure registration fails with
                        // TelephonyRuntimeException; a non-secure one continues with a null id.
                        String errorMessage = Errors.userconfig_unavailable_incomplete_confguration;
                        String loggedMessage = NLS.bind(LogMessages.warn_problem_softphone_configuration, errorMessage);
                        LOGGER.logp(Level.WARNING, CNAME, "getAuthorizationInfo", loggedMessage);
                        throw new TelephonyRuntimeException(errorMessage);
                    }        
                }
            }

            // If we don't have a password and authorization tokens, use the community password.
            if (authorizationPassword == null &&
                authorizationTokens == null)
            {
                if (community != null)
                {
                    // The order of sources is the community password, then the stored credential,
                    // then the community login token. An empty string counts as missing.
                    authorizationPassword = community.getPassword();

                    // Fall back to the stored credential, then to the community login token.
                    if (authorizationPassword == null || authorizationPassword.equals(""))
                    {
                        ICommunityCredential credential = 
                            CredentialStoreUtil.getCredentialStoreMgr().getCommunityCredential(communityId);
                        if (credential != null)
                        {
                            authorizationPassword = credential.getPassword();
                        }

                        if (authorizationPassword == null || authorizationPassword.equals("")) 
                        {
                            // Get community login token              
                            String loginToken = getLoginToken(community);
                            // Set HTTP Authorization token property.
                            authorizationTokens = getAuthorizationTokens(loginToken);
                        }
                    }

                    // Set authorization password property.
                    if (authorizationPassword != null && !authorizationPassword.equals(""))
                    {
                        // The value is written back so later calls reuse it without another
                        // lookup. Once tokens are stored, updateRegistration applies to this
                        // config.
                        props.setProperty("sip.authorization.password", authorizationPassword);
                    }

                    // Set authorization token property.
                    if (authorizationTokens != null && !authorizationTokens.equals(""))
                    {
                        props.setProperty("sip.authorization.tokens", authorizationTokens);
                    }
                }
            }
        }

        String[] authorizationInfo = new String[] {authorizationId, authorizationPassword, authorizationTokens};

        return authorizationInfo;
    }

    /**
     * Gets the community login token for the community identifier. Waits until the token is stored
     * or timeout occurs.
     * 
     * @param community Community.
     * @return Community login token.
     */
    private String getLoginToken(final CommunityInternal community)
    {
        String token = null;

        // The timeout is in seconds, with a default of 30. Each failed attempt sleeps one second,
        // so this can block about that long while the caller holds the adapter monitor.
        int timeout =
                Platform.getPreferencesService().getInt
                    (Activator.PLUGIN_ID, "tokenRetrievalTimeoutSecs", 
                     30, null);

        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "getLoginToken", "community=" + community.getHost()
                    + " id=" + community.getId() + " getting the cached community login token, timeout is:" + timeout);
        }


        // A timeout of 0 or less makes no attempt and returns null.
        for (int i = 0; i < timeout; i++)
        {
            token = community.getConfig().getLoginToken();
            if (token != null)
            {
                break;
            }

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.logp(Level.FINE, CNAME, "getLoginToken", "community=" + community.getHost()
                        + " id=" + community.getId()
                        + " elapsed waiting time for the cached community login token:" + (i * 1000));
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException interruptedException)
            {
                // An interruption is logged and polling continues.
                LOGGER.throwing(CNAME, "getLoginToken", interruptedException);
            }
        }

        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "getLoginToken", "community=" + community.getHost()
                    + " id=" + community.getId() + " retrieved login token:" + (token != null));
        }

        return token;
    }

    /**
     * Formats the community login token value into an HTTP Authorization token value.
     * 
     * @param loginToken Community log in token.
     * @return HTTP Authorization token value.
     */
    private String getAuthorizationTokens(final String loginToken)
    {
        StringBuffer buffer = new StringBuffer();
        // For example, the token "abc" gives LtpaToken="abc".
        buffer.append("LtpaToken=\"");
        buffer.append(loginToken).append('"');

        return buffer.toString();
    }

    /**
     * Checks if the address matches any preference for filtered addresses.
     * 
     * @param communityId Community identifier.
     * @param address The address to check.
     * @return True if the specified address is to be filtered, false otherwise.
     */
    private boolean isFilteredAddress(String communityId, final String address)
    {
        boolean isFiltered = false;
        if (!Boolean.valueOf(Preferences.getPreferences().getProperties(communityId).getProperty(
                "nat.enabled")))
        {
            // Matching is by prefix only: an address is filtered when it starts with any entry.
            // When the community's nat.enabled preference is true, no address is ever filtered.
            // networkAddressFilters must already have been set by getSoftphoneConfig.
            for (int i = 0; i < networkAddressFilters.length; i++)
            {
                String networkAddressFilter = networkAddressFilters[i];
                if (address.startsWith(networkAddressFilter))
                {
                    if (LOGGER.isLoggable(Level.FINE))
                    {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("filtered address detected").append('=').append(address)
                                .append(" filter").append('=').append(networkAddressFilter);
                        LOGGER.logp(Level.FINE, CNAME, "isFilteredAddress", buffer.toString());
                    }

                    return true;
                }
            }
        }

        return isFiltered;
    }

    /**
     * Gets the SIP configuration corresponding to the SoftphoneEvent.
     * 
     * @param event Softphone event.
     * @return Configuration properties.
     */
    private Properties getConfig(final SoftphoneEvent event)
    {
        Properties config = null;

        // The bracketed URI is extracted after lower-casing; "\"Name\" <sip:u@h>" becomes
        // "sip:u@h".
        String localParty = event.getLocalParty().toLowerCase();
        int commIndex = localParty.indexOf("<sip");
        if (commIndex != -1)
        {
            localParty = localParty.substring(commIndex+1, localParty.indexOf('>',commIndex));
        }
        String[] toSipAddress = parseSipURI(localParty);
        String localUser = toSipAddress[1];
        String localProxy = toSipAddress[2];

        String remoteParty = event.getRemoteParty().toLowerCase();
        commIndex = remoteParty.indexOf("<sip");
        if (commIndex != -1)
        {
            remoteParty = remoteParty.substring(commIndex+1, remoteParty.indexOf('>',commIndex));
        }

        String[] remoteSipAddress = parseSipURI(remoteParty);
        String remoteUser = remoteSipAddress[1];
        String remoteProxy = remoteSipAddress[2];

        Iterator<?> iter = configMap.values().iterator();

        while (iter.hasNext())
        {
            Properties configValue = (Properties) iter.next();

            String user = parseSipURI(configValue.getProperty("sip.user.name"))[1];
            String proxy = parseSipURI(configValue.getProperty("sip.proxy.address"))[2];

            // The config's user and proxy host are compared, ignoring case, with either party, so
            // an event matches whether the registered user is local or remote. For example, user
            // name "sip:u@h" and proxy "sip:h:5060" give user "u" and host "h".
            if ((user.equalsIgnoreCase(localUser) && proxy.equalsIgnoreCase(localProxy)) ||
                (user.equalsIgnoreCase(remoteUser) && proxy.equalsIgnoreCase(remoteProxy)))
            {
                config = configValue;
                break;
            }
        }

        return config;
    }

    /**
     * Gets the preference setting values for registration.
     * 
     * @param config Registration properties.
     * @return Registration expires and KEEP-ALIVE values.
     */
    private int[] getRegistrationTimers(final Properties config)
    {
        int[] timers = new int[2];
        // The defaults are 300 seconds for expiry and 0 for keep-alive.
        timers[0] = 300; // Registration expires time in seconds.
        timers[1] = 0; // Keep Alive time.

        try
        {
            String expires = Preferences.getPreferences().getPreference(
                    "sip.register.expires", config);
            if (expires != null)
            {
                timers[0] = Integer.parseInt(expires);
            }
            String keepAlive = Preferences.getPreferences().getPreference(
                    "sip.register.keep.alive", config);
            if (keepAlive != null)
            {
                timers[1] = Integer.parseInt(keepAlive);
            }
        }
        catch (Throwable throwable)
        {
            // A parse failure keeps the defaults for the failed value and for any value not yet
            // read, so an unparsable expires also leaves keep-alive at 0.
            LOGGER.throwing(CNAME, "getRegistrationTimers", throwable);
        }

        return timers;
    }

    String getCommunityId(final CallId callId){
    	return sipServiceProvider.getCommunityId(callId);
    }
    
    String getVideoResolution(final CallId callId){
    	return sipServiceProvider.getCallProperty(callId, "call.video.resolution");
    }
    
    List<Properties> getConfigs()
    {
        // Returns a copy, so callers can iterate while registrations change.
        return new ArrayList<Properties>(configMap.values());
    }

    /**
     * Returns {scheme, user, host, port, transport}, each "" when absent.
     * "sips:u@h:5061;transport=tls" gives {"sips", "u", "h", "5061", "tls"}.
     */
    String[] parseSipURI(String sipUri)
    {
        int parseIndex = 0;
        String sip = "";
        String user = "";
        String proxy = "";
        String port = "";
        String transport = "";
    
        // Check for sip/sips
        if (sipUri.startsWith("sip") || sipUri.startsWith("sips"))
        {
            parseIndex = sipUri.indexOf(':');
            sip = sipUri.substring(0, parseIndex);
            parseIndex++;
        }
    
        String proxyString = sipUri.substring(parseIndex);
        
        if (proxyString.contains("@") || proxyString.contains(":") || proxyString.contains(";"))
        {
            StringTokenizer st = new StringTokenizer(proxyString, "@:;");
            
            // user@domain:port;transport=tcp
            if (proxyString.contains("@") && proxyString.contains(":"))
            {
                user = st.nextToken();
                proxy = st.nextToken();
                port = st.nextToken();
            }
            // user@domain
            else if (proxyString.contains("@"))
            {
                user = st.nextToken();
                proxy = st.nextToken();
            }
            // domain:port
            else if (proxyString.contains(":"))
            {
                proxy = st.nextToken();
                port = st.nextToken();
            }
            // domain;transport=udp
            else if (proxyString.contains(";"))
            {
                proxy = st.nextToken();
            }
        }
        // domain
        else
        {
            proxy = proxyString;
        }
        
        // get the transport,  transport=value
        int tIndex = proxyString.toLowerCase().indexOf(";transport=");
        if (tIndex!=-1) {
            tIndex += ";transport=".length();
            int endIndex = proxyString.indexOf(';', tIndex);
            if (endIndex!=-1) {
                transport = proxyString.substring(tIndex, endIndex);
            } else {
                transport = proxyString.substring(tIndex);
            }
        }
    
        return new String[] {
            sip, user, proxy, port, transport
        };
    }
    
}
