/*
 * Connects the TCSPI call service provider to a computer softphone. Each TCSPI call is paired with
 * a SIP-level call owned by the SIP softphone provider, which is fetched from the plug-in
 * activator; the two legs are matched through the CallId connection ID. Three Hashtables hold the
 * shared state: call IDs, per-place call properties, and saved telephony invites. Incoming calls
 * usually arrive as a properties or invite message in handleMessage, then as an alert in
 * handleAlerting, which waits for the properties, connects the SIP leg and routes its events back
 * under the TCSPI ID. Most call controls act on the TCSPI call first and then on the SIP call.
 * Community login, registration and policy events register or unregister SIP configurations and
 * SIP trunking.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.PropertyChangeEvent;
import com.ibm.collaboration.realtime.telephony.event.ProviderPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.event.VideoEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.PassCodeListener;
import com.ibm.collaboration.realtime.telephony.tcspi.Call;
import com.ibm.collaboration.realtime.telephony.tcspi.Participant;
import com.ibm.collaboration.realtime.telephony.tcspi.TCSPICallServiceProvider;
import com.ibm.collaboration.realtime.telephony.tcspi.TelephonyInviteInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * The TCSPI softphone service provider implementation.
 */
public class TCSPISoftphoneServiceProvider extends TCSPICallServiceProvider implements SoftphoneServiceProvider {

    /**
     * Source-class name passed to every logp call in this class, so log records name this provider
     * rather than the base class.
     */
    private static final String CNAME = TCSPISoftphoneServiceProvider.class.getName();
    private static final Logger LOGGER = Activator.LOGGER;

    /**
     * Parameter names that getParameterFromInfo searches for as "name=" inside SIP message text;
     * the moderator ID value also has its "%40" decoded.
     */
    private static final String PARAM_PLACE_ID = "placeid";
    private static final String PARAM_MODERATOR_ID = "moderatorid";

    private static final String CONFERENCE_PROPERTIES_XML_COMMENT = "<comment>conference properties</comment>";
    /**
     * Same comment text that handleMessage searches for to tell a telephony invite from a plain
     * call-properties message.
     */
    private static final String TELEPHONY_INVITE_XML_COMMENT = "<comment>TelephonyInvite</comment>";
    /**
     * isSutMessage treats invitation messages starting with this prefix as ones this provider does
     * not take when the invite has no service provider ID.
     */
    private static final String STI_PREFIX = "com.ibm.st.STI,";

    /**
     * Maps a string key to the CallId of a tracked call. The key is the TCSPI call ID from
     * connectCall and startCall, or the incoming cid from acceptIncomingCall and
     * connectIncomingCall. handleAlerting and getProperties also look entries up by place ID. The
     * values carry the connection IDs used to find SIP-level calls. Loops over this map copy the
     * keys with toArray first, so removals made during the loop do not disturb it.
     */
    private Map<String, CallId> callIds = null;
    /**
     * Place ID to call Properties. The map's monitor also serves as the condition lock that
     * handleAlerting waits on. Each put in handleMessage, startCall and telephonyInviteIncoming
     * runs under synchronized and is followed by notifyAll, so a waiting alert wakes once its
     * properties land.
     */
    private Map<String, Properties> callProperties = null;
    /**
     * Place ID to the invite parsed by handleMessage. The entry is kept until
     * sendTelephonyInvitationResponse removes it and, for some status codes, answers the
     * conference URI with a SIP fragment.
     */
    private Map<String, TelephonyInviteInfo> callInvitations = null;

    /*
     * Constructor.
     */
    public TCSPISoftphoneServiceProvider() {
        super();
        // Hashtable synchronizes each single map operation, which matters because these maps are
        // touched by message handlers, listener callbacks and cleanup jobs. The initial capacity
        // of 2 only sizes the table; it grows as entries are added.
        callIds = new Hashtable<String, CallId>(2);
        callProperties = new Hashtable<String, Properties>(2);
        callInvitations = new Hashtable<String, TelephonyInviteInfo>(2);
    }

    ////////////////////
    // CLCSPI methods
    ////////////////////
    public void handleCommunityLogin(String communityId) {
        // Lets the base record the login first, then asks for the provider properties of that
        // community so SIP configurations can be set up for it.
        super.handleCommunityLoginLogout(true, communityId);
        requestProviderProperties(communityId);
    }

    public void handleCommunityLogout(String communityId) {
        super.handleCommunityLoginLogout(false, communityId);
        // Marking SIP unavailable for the community makes markSipServiceAvailability leave that
        // community's SIP conference calls and unregister its SIP configurations.
        markSipServiceAvailability(communityId, false);
    }

    public boolean handleAlerting(String cid, Object data) {
        // Returns true once the alert text carries a place ID, even when connecting fails or the
        // call is rejected, because the finally below sets rc. It returns false when data is null,
        // has no placeid parameter, or parsing throws. With properties, the method attaches cid to
        // the stored CallId, builds a listener proxy and CallOptions, connects the SIP incoming
        // call and proxies participant properties. Without properties, it rejects the SIP call.
        boolean rc = false;

        // The string form of the alert data is the SIP text that the placeid parameter is parsed
        // from.
        String text = (data != null) ? data.toString() : null;

        if (text != null) {
            try {
                // For example, text containing "placeid=p1;tag=x" gives "p1"; text without the
                // parameter gives null and skips all handling.
                String placeId = getParameterFromInfo(text, PARAM_PLACE_ID);

                if (placeId != null) {
                    try {
                        // Wait up to 5 seconds for the call properties
                        if (!callProperties.containsKey(placeId)) {
                            // Uses the same monitor as the synchronized puts elsewhere; without
                            // it, wait would throw IllegalMonitorStateException.
                            synchronized (callProperties) {
                                // notifyAll wakes every waiter after a put for any placeId, so the
                                // wait repeats until this place's properties exist or 5000 ms have
                                // passed in total.
                                long deadline = System.currentTimeMillis() + 5000;
                                long remaining = 5000;
                                while (!callProperties.containsKey(placeId) && remaining > 0) {
                                    // wait releases the monitor so writers can put and notify. The
                                    // remaining time is recomputed from the fixed deadline; for
                                    // example, a wake after 1200 ms for another place leaves 3800
                                    // ms for the next wait.
                                    callProperties.wait(remaining);
                                    remaining = deadline - System.currentTimeMillis();
                                }
                            }
                        }

                        // Still null if the 5 s ran out without a matching put, which leads to the
                        // reject branch below.
                        Properties props = callProperties.get(placeId);

                        if (LOGGER.isLoggable(Level.FINE)) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("callId=").append(cid);
                            msg.append(" placeId=").append(placeId);
                            msg.append(" props=").append(props);
                            LOGGER.logp(Level.FINE, CNAME, "handleAlerting", msg.toString());
                        }

                        if (props != null) {
                            // Inject the call ID
                            CallId callId = callIds.get(placeId);
                            // The entry is keyed by place ID. Storing the SIP cid as its
                            // connection ID is what lets the SIP provider's
                            // getCallId(connectionId) and resolveCallId connect the two legs
                            // later. If no entry exists, the resulting exception is caught below
                            // and reported as a general service error.
                            callId.setConnectionId(cid);

                            // Call listener for handling events for this person
                            CallListener listener = createCallListenerProxy(cid, placeId);

                            // Extract the CallOptions from the properties
                            SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                            // The SIP provider turns the stored properties into options wired to
                            // the proxy listener, so SIP events reach this class.
                            CallOptions opts = provider.createCallOptions(props, listener);

                            // Handle video calls
                            Call call = getCall(callId);
                            // A worked case: the TCSPI call's media flag is 1 while the properties
                            // say CallMedia 3, so the options are marked as a video call. A
                            // missing CallMedia makes parseInt throw, which is caught and reported
                            // below.
                            if (call != null && call.getMediaFlag() != 3
                                    && Integer.parseInt(props.getProperty("CallMedia")) == 3) {
                                opts.setVideoCall(true);
                            }

                            // Accept the call at the SIP service level
                            provider.connectIncomingCall(cid, opts);

                            // Proxy the properties
                            proxyProperties(callId, props);
                        } else {
                            // Send a decline to the SIP level
                            getSIPSoftphoneServiceProvider().rejectIncomingCall(cid);
                        }
                    } catch (Throwable t) {
                        // Any failure after the place ID is found is logged and turned into a
                        // severe general-exception service error event; the alert still counts as
                        // handled.
                        LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", t.toString(), t);
                        String detail = getErrorMessageText("com.ibm.telephony.conferencing.error.GeneralException");
                        String reason = Errors.unknown_service_error;
                        sendServiceErrorEvent("com.ibm.telephony.conferencing.error.GeneralException", reason, detail);
                    } finally {
                        rc = true;
                    }
                }
            } catch (Throwable e) {
                // Catches failures from parsing the place ID itself; rc stays false in that case.
                LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", e.toString(), e);
            }
        }

        if ( LOGGER.isLoggable(Level.FINE)) {
            StringBuilder msg = new StringBuilder();
            msg.append("callId=").append(cid);
            msg.append(" data=").append(data);
            msg.append(" rc=").append(rc);
            LOGGER.logp(Level.FINE, CNAME, "handleAlerting", msg.toString());
        }

        return rc;
    }

    public boolean handleEvent(String callId, Object data) {
        // Events are only logged; returning false tells the caller this provider did not handle
        // them.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleEvent", new StringBuilder().append("callId=").append(callId).append(" data=").append(data).toString());
        }

        return false;
    }

    public boolean handleMessage(String callId, Object data) {
        // Returns true when the message was stored as an invite or as call properties for a known
        // call, and false when data is null, the body is not valid properties XML, or the place is
        // unknown.
        boolean rc = false;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleMessage", new StringBuilder().append("callId=").append(callId).append(" data=").append(data).toString());
        }

        try {
            if (data != null) {
                String msg = data.toString();
                Properties props = new Properties();
                // The body starts at the first blank line, CRLF CRLF, after the headers; it is
                // trimmed and parsed as Java properties XML using the platform default charset.
                // Text without a blank line makes substring(-1) throw, which is logged and returns
                // false.
                props.loadFromXML(new ByteArrayInputStream(msg.substring(msg.indexOf("\r\n\r\n")).trim().getBytes()));

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "handleMessage", new StringBuilder().append("callId=").append(callId).append(" properties=")
                            .append(props).toString());
                }

                // The XML comment inside the body marks a telephony invite; any other properties
                // message is treated as call properties for a place.
                if (msg.contains("<comment>TelephonyInvite</comment>")) {
                    TelephonyInviteInfo ti = TelephonyInviteInfo.fromProperties(props);
                    // The first community host in the invite that resolves to a non-empty
                    // community ID is used; null if none resolves.
                    String communityId = getCommunityId(ti.getCommunityHosts());

                    // Determine contact ID
                    String contactId = ti.getContactId();
                    // When the invite has no contact ID, the display name is used as the person ID
                    // for the lookup. A null person here throws and is logged, returning false.
                    if (contactId == null) {
                        Person p = (Person) PeopleUtil.getPerson(ti.getDisplayName(), communityId);
                        contactId = p.getContactId();
                    }

                    // Save for response
                    callInvitations.put(ti.getPlaceId(), ti);

                    // telephonyInviteIncoming either stores call properties for this place or
                    // sends the SIP answer right away, depending on the invite status.
                    telephonyInviteIncoming(communityId, contactId, ti.getDisplayName(), ti.getPlaceId(), ti.getMessage(), ti.getNumInvitees(),
                            ti.getProductRelease(), ti.getMediaFlag(), ti.getMeetingRoomId(), ti.getServiceProviderId(), ti.getModeratorId(),
                            ti.getEncryptionKey());
                    rc = true;
                } else {
                    // The placeid parameter is searched in the whole message, headers included,
                    // not just in the parsed body.
                    String placeId = getParameterFromInfo(msg, PARAM_PLACE_ID);

                    // isValid(String) accepts only IDs already in callIds or ones the base finds
                    // valid, so properties for an unknown place are dropped and rc stays false.
                    if (isValid(placeId)) {
                        synchronized (callProperties) {
                            callProperties.put(placeId, props);
                            // Wakes the handleAlerting threads waiting for properties.
                            callProperties.notifyAll();
                        }

                        rc = true;
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "handleMessage", e.getMessage(), e);
        }

        return rc;
    }

    public boolean handleRegistered(String communityId, Properties props) {
        // Returns true for any non-null, non-STI service provider. Only when the community is not
        // SIP-enabled does it also announce the softphone endpoint, register the softphone
        // capability, add a SIP endpoint and publish its address. A SIP-enabled community returns
        // true without any of these steps.
        boolean rc = false;

        // getServiceProviderId maps the STI service to null, so registrations for that service
        // return false here.
        String serviceProviderId = getServiceProviderId(communityId, props);
        // A missing "sip.enabled" property counts as false, which selects the endpoint path.
        boolean communitySipEnabled = Boolean.parseBoolean(props.getProperty("sip.enabled", Boolean.FALSE.toString()));

        if (serviceProviderId != null && !communitySipEnabled) {
            rc = true;

            // Inform observers that Computer endpoint is available
            sendServiceAvailabilityEvent("typeSoftphone", communityId, serviceProviderId, true);

            // Register capability for this provider
            CapabilityUtil.registerCapability("com.ibm.st.capSoftphone", Boolean.TRUE.toString(), Activator.PLUGIN_ID, communityId);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "handleRegistered", new StringBuffer().append("registered ").append("com.ibm.st.capSoftphone")
                        .append(" for communityId=").append(communityId).toString());
            }

            // Create SIP endpoint for computer
            EndpointDescriptor descriptor = getSIPSoftphoneServiceProvider().addEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer", props);

            // Update the address URI
            String addressUri = (descriptor != null) ? descriptor.getAddressUri() : null;
            if (addressUri != null) {
                // The address is written into the caller's Properties object itself. The
                // properties-changed event then carries this updated object with an empty set of
                // changed keys.
                props.setProperty("ComputerEndpointAddressUri", addressUri);

                dispatchEvent(CallEventFactory.getInstance().createProviderPropertiesChangedEvent(serviceProviderId, communityId, props, new HashSet<String>(0)));
            }
        } else {
            rc = (serviceProviderId != null && communitySipEnabled);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleRegistered", new StringBuffer().append("rc=").append(rc).append(" communityId=").append(communityId)
                    .append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString());
        }

        return rc;
    }

    public boolean handleUnregistered(String communityId, Properties props) {
        // Mirrors handleRegistered: the same rc rules apply, and on the non-SIP path it announces
        // unavailability, drops the capability and removes the SIP endpoint described by props.
        boolean rc = false;

        String serviceProviderId = getServiceProviderId(communityId, props);
        boolean communitySipEnabled = Boolean.parseBoolean(props.getProperty("sip.enabled", Boolean.FALSE.toString()));

        if (serviceProviderId != null && !communitySipEnabled) {
            rc = true;

            // Inform observers that Computer endpoint is now unavailable
            sendServiceAvailabilityEvent("typeSoftphone", communityId, serviceProviderId, false);

            // Unregister capability for this provider
            CapabilityUtil.unregisterCapability("com.ibm.st.capSoftphone", communityId);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "handleUnregistered", new StringBuffer().append("unregistered ").append("com.ibm.st.capSoftphone")
                        .append(" for communityId=").append(communityId).toString());
            }

            // Remove SIP endpoint for computer
            getSIPSoftphoneServiceProvider().removeEndpoint(props);
        } else {
            rc = (serviceProviderId != null && communitySipEnabled);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleUnregistered", new StringBuffer().append("rc=").append(rc).append(" communityId=").append(communityId)
                    .append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString());
        }

        return rc;
    }

    //////////////////////////////
    // CallServiceProvider methods
    //////////////////////////////

    public String getServiceType() {
        return CallServiceProvider.SERVICE_TYPE;
    }

    public Properties getSoftphoneConfiguration(String communityId) {
        // No softphone configuration is returned here for any community.
        return null;
    }

    public boolean isCallable(List addresses, CallOptions options) {
        // Callable means a service configuration is found for the community and provider named in
        // the options. Internal providers also need every expected conference address to be
        // supported, the ConferenceServerInstalled flag set to true, and the SIP provider
        // available. External providers only need an entry in the external config map.
        Properties config = null;
        // An empty address list or missing options leaves props null, so the result is false
        // without any lookup.
        Properties props = (addresses.size() > 0 && options != null) ? options.getProperties() : null;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder().append("addresses=").append(addresses).append(" props=").append(props)
                    .toString());
        }

        if (props != null) {
            // The expected addresses come from an untyped property; checkAddresses returns null
            // for a null list, which counts as all supported.
            List<Address> expectedConferenceAddresses = (List<Address>) props.get("ExpectedConferenceAddresses");
            String communityId = getCommunityId(props);
            String serviceProviderId = props.getProperty("ServiceProviderId", "");
            String key = getServiceKey(communityId, serviceProviderId);
            boolean internalAVCall = isInternalServiceProviderId(serviceProviderId);

            if (internalAVCall) {
                // Make sure all addresses are Softphone
                Address unsupported = checkAddresses(expectedConferenceAddresses, serviceProviderId);
                if (unsupported == null) {
                    config = (Properties) getInternalServiceConfigs().get(key);
                }

                // Boolean.valueOf of a missing flag is false, so a config without
                // ConferenceServerInstalled is rejected as well.
                if (config != null
                        && (!Boolean.valueOf(config.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled")) || !getSIPSoftphoneServiceProvider()
                                .isServiceAvailable())) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder().append("Internal A/V not supported config=").append(config)
                                .toString());
                    }

                    config = null;
                }
            } else {
                config = (Properties) getExternalServiceConfigs().get(key);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuffer().append("serviceKey=").append(key).append(" internal service keys=")
                        .append(getInternalServiceConfigs().keySet()).append(" external service keys=").append(getExternalServiceConfigs().keySet())
                        .append(" config=").append(LoggingUtil.getPropertiesAsString(config)).toString());
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder().append("config=").append(config).toString());
        }

        return (config != null);
    }

    public boolean isValid(String callId) {
        // True for IDs tracked in callIds or accepted by the base isCallIdValid. getCallId
        // declares TelephonyServiceException; if it is thrown, it is logged at FINEST and the
        // result is false.
        boolean rc = false;

        try {
            rc = callId != null && (getCallId(callId) != null || isCallIdValid(callId));
        } catch (TelephonyServiceException e) {
            LOGGER.logp(Level.FINEST, CNAME, "isValid", e.getMessage(), e);
        }

        return rc;
    }

    public boolean isValid(CallId callId) {
        boolean rc = false;

        // containsValue scans all values using CallId equality, so this check is linear in the
        // number of tracked entries.
        if (callId != null && (callIds.containsValue(callId) || isCallIdValid(callId))) {
            rc = true;
        }

        return rc;
    }

    public String getLocalHostAddress(String callId) {
        // No local host address is supplied for any call ID.
        return null;
    }

    public Properties getProperties(String cid) {
        // cid here is a SIP connection ID. resolveCallId maps it to the callIds key whose CallId
        // has that connection ID, and the stored properties come from that key. Community
        // preferences, codec, video, conference, ICE, encryption and place ID values are written
        // into the stored Properties object itself, so later calls see the merged values. The
        // result is null when nothing matches; after a failure it holds whatever had been set so
        // far.
        Properties props = null;

        try {
            // Determine placeId
            String placeId = resolveCallId(cid);

            // Get props by placeId
            if (placeId != null) {
                props = callProperties.get(placeId);
            }

            if (props != null) {
                // Load communityId specific properties
                String communityId = getCommunityId(props);
                if (communityId != null) {
                    // Preference values overwrite same-named keys in the stored call properties.
                    props.putAll(Preferences.getPreferences().getProperties(communityId));

                    String codecs = props.getProperty("media.session.audio.codecs");
                    // A worked case: "PCMU G729 PCMA" upper-cased contains G729, so the whole list
                    // is replaced by the fixed list below, which has no G729 entry.
                    if (codecs.toUpperCase().contains("G729")) {
                        codecs = "ISAC iLBC G7221-32 G7221-24 G7221-16 " + "PCMU PCMA telephone-event CN";
                        props.setProperty("media.session.audio.codecs", codecs);

                        if (LOGGER.isLoggable(Level.FINE)) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("callId=").append(cid).append(' ');
                            msg.append("media.session.audio.codecs").append('=').append(codecs);
                            LOGGER.logp(Level.FINE, CNAME, "getProperties", msg.toString());
                        }
                    }
                }

                // Set video flag
                props.setProperty("media.session.video", String.valueOf(
                        Integer.parseInt(props.getProperty("CallMedia")) == 3));

                // Set conference flag
                CallId callId = getCallId(placeId);
                if (callId != null) {
                    props.setProperty("media.session.conference", String.valueOf(isConferenceCall(callId)));
                    // Both ICE keys copy the nat.enabled value, so ICE use and ICE re-INVITE
                    // follow that one setting.
                    props.setProperty("media.session.ice.enabled", props.getProperty("nat.enabled"));
                    props.setProperty("media.session.ice.reinvite", props.getProperty("nat.enabled"));

                    // Set media encryption key if present
                    Call call = getCall(callId);
                    if (call != null) {
                        String value = call.getEncryptionKey();
                        if (value != null) {
                            // A key held by the call replaces any EncryptionKey already in props,
                            // before addEncryptionKey splits it into audio and video values.
                            props.setProperty("EncryptionKey", value);
                        }
                    }
                }

                // Add encryption key
                addEncryptionKey(props, false);

                // Save placeId for later
                props.setProperty("media.session.placeid", placeId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "getProperties", e.toString(), e);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getProperties", new StringBuilder().append("props=").append(LoggingUtil.getPropertiesAsString(props)).toString());
        }

        return props;
    }

    public void pauseOtherSoftphoneCalls(String cid) {
        // Pauses each tracked SIP conference call except cid. Keys are copied first because
        // pauseCall and other threads may change the map. A single try wraps the loop, so the
        // first failure stops the remaining pauses and is logged at FINER.
        try {
            for (Object element : callIds.keySet().toArray()) {
                CallId callId = callIds.get(element);

                if (callId != null && !callId.getId().equals(cid)) {
                    Call call = getCall(callId);

                    if (call != null && call.isSIPConference()) {
                        pauseCall(callId);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINER, CNAME, "pauseOtherSofpthoneCalls", e.toString(), e);
        }
    }

    public void handleTokenGenerated(String communityId, String token) {
        // The token is pushed to each internal and then external service config of this community
        // that has SIPConferenceEnabled set, so every SIP registration for the community is
        // refreshed.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleTokenGenerated", new StringBuilder().append("communityId=").append(communityId).toString());
        }

        List<Properties> services = new ArrayList<Properties>();
        services.addAll(getInternalServiceConfigs().values());
        services.addAll(getExternalServiceConfigs().values());

        for (int i = 0; i < services.size(); i++) {
            Properties props = services.get(i);
            if (props.getProperty("communityId", "").equals(communityId) && Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()))) {
                getSIPSoftphoneServiceProvider().updateRegistration(props, token);
            }
        }
    }

    //////////////////////////////////////
    // SoftphoneServiceProvider methods
    //////////////////////////////////////

    public int getMaximumVideoUsers() throws TelephonyServiceException {
        // The video, voice and port methods below forward directly to the SIP softphone provider
        // without checking the call.
        return getSIPSoftphoneServiceProvider().getMaximumVideoUsers();
    }

    public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException {
        return getSIPSoftphoneServiceProvider().getVideoChatDeviceController();
    }

    public AudioVideoDeviceController getAudioVideoDeviceController(CallId callId) throws TelephonyServiceException {
        // The SIP call is found by the TCSPI call's connection ID; if the SIP provider knows no
        // such call, the TCSPI CallId itself is passed on.
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        CallId sipCallId = provider.getCallId(callId.getConnectionId());
        if (sipCallId == null) {
            sipCallId = callId;
        }
        return provider.getAudioVideoDeviceController(sipCallId);
    }

    public MediaPlayer getVideoPlayer(CallId callId) throws TelephonyServiceException {
        return getSIPSoftphoneServiceProvider().getVideoPlayer(callId);
    }

    public List getVideoRecordingFileTypes() throws TelephonyServiceException {
        return getSIPSoftphoneServiceProvider().getVideoRecordingFileTypes();
    }

    public void muteParticipantAudio(CallId callId, String participantId) throws TelephonyServiceException {
        // muteParticipant also mutes the SIP leg when the participant is local.
        muteParticipant(callId, participantId);
    }

    public void muteParticipantVideo(CallId callId, String participantId) throws TelephonyServiceException {
        // Update the request property
        Call call = getCall(callId);
        call.setParticipantProperty(call.getLocalUserId(), "com.ibm.telephony.conferencing.property.MutedVideo",
                "com.ibm.telephony.conferencing.property.Muted.SelfMuted");

        // Proxy the action to SIP
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        provider.muteParticipantVideo(provider.getCallId(callId.getConnectionId()), participantId);
    }

    public void setVideoPort(String port) throws TelephonyServiceException {
        getSIPSoftphoneServiceProvider().setVideoPort(port);
    }

    public void startLocalVideo(CallId callId, Canvas previewHandle) throws TelephonyServiceException {
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        // The SIP call ID is whatever the SIP provider maps the connection ID to; that result,
        // possibly null, is passed on as is.
        provider.startLocalVideo(provider.getCallId(callId.getConnectionId()), previewHandle);
    }

    public void startRemoteVideo(CallId callId, Canvas viewHandle) throws TelephonyServiceException {
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        provider.startRemoteVideo(provider.getCallId(callId.getConnectionId()), viewHandle);
    }

    public void startVideo(CallId callId, Canvas previewHandle, Canvas viewHandle) throws TelephonyServiceException {
        // Invalid IDs are ignored silently. A media flag of 1 is raised to 3 and other values are
        // kept. A START VIDEO media control for the local user is then sent before the SIP leg
        // starts video.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "startVideo", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            // Update the request property
            Call call = getCall(callId);
            if (call.getMediaFlag() == 1) {
                call.setMediaFlag(3);
            }
            call.mediaControl(call.getLocalUserId(), Call.MediaControlAction.START, Call.MediaType.VIDEO);

            // Proxy action to SIP
            SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
            provider.startVideo(provider.getCallId(callId.getConnectionId()), previewHandle, viewHandle);
        }
    }

    public void stopLocalVideo(CallId callId) throws TelephonyServiceException {
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        provider.stopLocalVideo(provider.getCallId(callId.getConnectionId()));
    }

    public void stopRemoteVideo(CallId callId) throws TelephonyServiceException {
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        provider.stopRemoteVideo(provider.getCallId(callId.getConnectionId()));
    }

    public void stopVideo(CallId callId) throws TelephonyServiceException {
        // Mirrors startVideo: a media flag of 3 drops to 1, a STOP VIDEO control is sent, and then
        // the SIP leg stops video.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "stopVideo", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            // Update the request preference
            Call call = getCall(callId);
            if (call.getMediaFlag() == 3) {
                call.setMediaFlag(1);
            }
            call.mediaControl(call.getLocalUserId(), Call.MediaControlAction.STOP, Call.MediaType.VIDEO);

            // Proxy request to SIP
            SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
            provider.stopVideo(provider.getCallId(callId.getConnectionId()));
        }
    }

    public void unmuteParticipantAudio(CallId callId, String participantId) throws TelephonyServiceException {
        unmuteParticipant(callId, participantId);
    }

    public void unmuteParticipantVideo(CallId callId, String participantId) throws TelephonyServiceException {
        // Update the request property
        Call call = getCall(callId);
        call.setParticipantProperty(call.getLocalUserId(), "com.ibm.telephony.conferencing.property.MutedVideo",
                "com.ibm.telephony.conferencing.property.Muted.UnMuted");

        // Proxy action to SIP
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        provider.unmuteParticipantVideo(provider.getCallId(callId.getConnectionId()), participantId);
    }

    public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException {
        return getSIPSoftphoneServiceProvider().getVoiceChatDeviceController();
    }

    public void setAudioPort(String port) throws TelephonyServiceException {
        getSIPSoftphoneServiceProvider().setAudioPort(port);
    }

    ////////////////////
    // CallController methods
    ////////////////////

    @Override
    public CallId getCallId(String cid) throws TelephonyServiceException {
        // Any key kind works here: TCSPI call ID, incoming cid or place ID. A null ID gives null.
        return (cid != null) ? callIds.get(cid) : null;
    }

    @Override
    public boolean isCapabilitySupported(String capability, CallId callId) throws TelephonyServiceException {
        // An unknown call makes ExceptionThrower raise an InactiveCallException. Otherwise the
        // named capabilities follow this class's rules first, then the base class is asked, and
        // only if both say no and the call is SIP-enabled is the SIP leg asked.
        boolean rc = false;

        if (isValid(callId)) {
            if ("dtmfDigits".equals(capability) || "dtmfEvent".equals(capability)) {
                // DTMF is allowed for SIP trunk calls or for calls whose real provider is not
                // internal, and the SIP leg must agree too. An internal, non-trunk call is false
                // without asking SIP.
                rc = isSIPTrunkCall(callId) || !isInternalAVCall(callId);

                if (rc) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    rc = provider.isCapabilitySupported(capability, provider.getCallId(callId.getConnectionId()));
                }
            } else if ("audio".equals(capability)) {
                // Audio follows isSIPEnabled: true for internal calls, and for external calls the
                // SIPConferenceEnabled flag.
                rc = isSIPEnabled(callId);
            } else if ("video".equals(capability) || "videoDeviceControl".equals(capability)) {
                // Internal calls need only a video device controller; external calls also need
                // VideoConferenceEnabled in their config.
                if (isInternalAVCall(callId)) {
                    rc = getVideoChatDeviceController() != null;
                } else {
                    Properties props = getConfig(callId);
                    VideoChatDeviceController controller = getVideoChatDeviceController();
                    rc = controller != null && Boolean.parseBoolean(props.getProperty("VideoConferenceEnabled", Boolean.FALSE.toString()));
                }
            } else if ("sipUri".equals(capability)) {
                // SIP URIs work on trunk calls, or on external calls that are SIP-enabled.
                rc = (isSIPTrunkCall(callId)) || (!isInternalAVCall(callId) && isSIPEnabled(callId));
            } else if ("disconnectCall".equals(capability)) {
                rc = true;
            } else if (super.isCapabilitySupported(capability, callId)) {
                rc = true;
            } else if (isSIPEnabled(callId)) {
                SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                rc = provider.isCapabilitySupported(capability, provider.getCallId(callId.getConnectionId()));
            }
        } else {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }

        return rc;
    }

    @Override
    public boolean isCapabilitySupported(String capability) {
        // Answers without a call by scanning configurations. Audio is true if any internal config
        // exists or any external config is SIP-enabled. Video needs a device controller and either
        // an internal config or an external config with video conferencing. sipUri is true if
        // trunking is on for the default community or any external config is SIP-enabled.
        boolean rc = false;

        if ("audio".equals(capability)) {
            if (getInternalServiceConfigs().size() > 0) {
                rc = true;
            } else {
                List<Properties> configs = new ArrayList<Properties>();
                configs.addAll(getExternalServiceConfigs().values());

                // The !rc condition ends the scan at the first matching config.
                for (int i = 0; i < configs.size() && !rc; i++) {
                    Properties props = configs.get(i);

                    if (Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()))) {
                        rc = true;
                    }
                }
            }
        } else if ("video".equals(capability) || "videoDeviceControl".equals(capability)) {
            try {
                if (getInternalServiceConfigs().size() > 0) {
                    rc = getVideoChatDeviceController() != null;
                } else {
                    List<Properties> configs = new ArrayList<Properties>();
                    configs.addAll(getExternalServiceConfigs().values());

                    for (int i = 0; i < configs.size() && !rc; i++) {
                        Properties props = configs.get(i);

                        if (getVideoChatDeviceController() != null && Boolean.parseBoolean(props.getProperty("VideoConferenceEnabled", Boolean.FALSE.toString()))) {
                            rc = true;
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure while getting the video device controller is logged at FINE and leaves
                // the answer false.
                LOGGER.logp(Level.FINE, CNAME, "isCapabilitySupported", e.getMessage(), e);
            }
        } else if ("sipUri".equals(capability)) {
            rc = isSIPTrunkingEnabled(CommunityUtil.getDefaultCommunityId());
            if (!rc) {
                List<Properties> configs = new ArrayList<Properties>();
                configs.addAll(getExternalServiceConfigs().values());

                for (int i = 0; i < configs.size() && !rc; i++) {
                    Properties props = configs.get(i);

                    if (Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()))) {
                        rc = true;
                    }
                }
            }
        } else if ("disconnectCall".equals(capability)) {
            rc = true;
        } else {
            // Capabilities not named above are decided by the base class alone.
            rc = super.isCapabilitySupported(capability);
        }

        return rc;
    }

    @Override
    public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "broadcastSupportedCapabilities", new StringBuffer().append("callId=").append(callId.getId()).toString());
        }

        // Only adds logging before the base broadcast.
        super.broadcastSupportedCapabilities(callId);
    }

    public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException {
        Set<String> capabilities = null;
        // These seven capabilities are recomputed below for each call, overriding whatever the
        // call or the SIP leg reported for them.
        String[] capabilityNames = {
                "dtmfDigits",
                "dtmfEvent",
                "audio",
                "video",
                "videoDeviceControl",
                "sipUri",
                "disconnectCall"
        };

        if (isValid(callId)) {
            // Starts from the capability set returned by the call; entries are then added to and
            // removed from that same set object.
            capabilities = getCall(callId).getSupportedCapabilities();

            if (isSIPEnabled(callId)) {
                SIPSoftphoneServiceProvider sipProvider = getSIPSoftphoneServiceProvider();
                CallId sipCallId = sipProvider.getCallId(callId.getConnectionId());
                if (sipCallId != null) {
                    // SIP-level capabilities are merged in only when a SIP call exists for the
                    // connection ID.
                    capabilities.addAll(sipProvider.getSupportedCapabilities(sipCallId));
                }
            }

            // Update special case capabilities
            for (int i = 0; i < capabilityNames.length; i++) {
                // A worked case: SIP reports dtmfDigits but the call is internal and not a trunk
                // call, so isCapabilitySupported returns false and dtmfDigits is removed.
                if (isCapabilitySupported(capabilityNames[i], callId)) {
                    capabilities.add(capabilityNames[i]);
                } else {
                    capabilities.remove(capabilityNames[i]);
                }
            }
        } else {
            ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getSupportedCapabilities", new StringBuffer().append("callId=").append(callId.getId())
                    .append(" capabilities=").append(capabilities).toString());
        }

        return capabilities;
    }

    @Override
    public void addParticipants(CallId callId, List addresses) throws TelephonyServiceException {
        // For a SIP-enabled call, one unsupported address blocks the whole batch: none are added,
        // and a service error names the first unsupported participant. Calls that are not
        // SIP-enabled pass every address to the base.
        String cid = callId.getId();

        if (isValid(cid)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "addParticipants", new StringBuffer().append("callId=").append(cid).append(" addresses=")
                        .append(addresses).toString());
            }

            // Verify all endpoints support Softphone
            boolean sipEnabled = isSIPEnabled(callId);
            Address unsupported = checkAddresses(addresses, getServiceProviderId(callId));
            if (sipEnabled && unsupported != null) {
                Call call = getCall(callId);
                String detail = call.getErrorMessageText("com.ibm.telephony.conferencing.error.NonSoftphoneClientNotIncluded");
                if (unsupported != null) {
                    // The participant name is appended after a colon, giving text of the form
                    // "message:name".
                    detail += (':' + unsupported.getParticipantName());
                }
                String reason = getErrorMessageText("com.ibm.telephony.conferencing.error.NonSoftphoneClientNotIncluded");
                sendServiceErrorEvent("com.ibm.telephony.conferencing.error.NonSoftphoneClientNotIncluded", detail, reason);

            } else {
                super.addParticipants(callId, addresses);
            }
        }
    }

    @Override
    public void removeParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        // Base removal failures are logged, not thrown. When the removed participant is the local
        // user, the finally drops the local entries whether or not the base call succeeded.
        String cid = callId.getId();

        if (isValid(cid)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "removeParticipant", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                super.removeParticipant(callId, participantId);
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "removeParticipant", e.getMessage(), e);
            } finally {
                // Remove entries locally
                if (participantId.equals(getLocalUserId())) {
                    callIds.remove(cid);
                    callProperties.remove(cid);
                }
            }

            // Kept in a separate try so that a SIP failure cannot skip the local cleanup above.
            // The SIP leg is left only for the local user.
            try {
                if (participantId.equals(getLocalUserId())) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    provider.leaveCall(provider.getCallId(callId.getConnectionId()));
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "removeParticipant", e.getMessage(), e);
            } finally {
                // This finally drops the properties entry for cid whoever was removed, local or
                // not.
                callProperties.remove(cid);
            }
        }
    }

    public void disconnectCall(CallId callId) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "disconnectCall", new StringBuffer().append("callId=").append(callId).toString());
        }

        // Disconnecting is treated as removing the local user, which also leaves the SIP leg.
        removeParticipant(callId, getLocalUserId());
    }

    @Override
    public CallId acceptIncomingCall(String cid) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "acceptIncomingCall", new StringBuffer().append("callId=").append(cid).toString());
        }

        // The CallId is recorded only after the base accepts; if the base throws, nothing is
        // tracked.
        CallId callId = super.acceptIncomingCall(cid);
        callIds.put(cid, callId);
        return callId;
    }

    @Override
    public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "connectCall", new StringBuffer().append("callId=").append(callId).append(" options=").append(options)
                    .toString());
        }

        // Add the configuration properties
        Properties props = options.getProperties();

        if (props != null) {
            // Copies conference server, user limit values into the options' properties before the
            // base connects; call=false means no encryption key is built here.
            addConfigOptions(props, false);
        }

        super.connectCall(callId, options);

        // Recorded under the CallId's own ID after a successful connect.
        callIds.put(callId.getId(), callId);
    }

    @Override
    public CallId connectIncomingCall(String cid, CallOptions options) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "connectIncomingCall", new StringBuffer().append("callId=").append(cid).append(" options=")
                    .append(options).toString());
        }

        // Add the configuration properties
        addConfigOptions(options.getProperties(), false);

        CallId callId = super.connectIncomingCall(cid, options);

        callIds.put(cid, callId);
        return callId;
    }

    @Override
    public void endCall(CallId callId) throws TelephonyServiceException {
        // Invalid IDs are ignored. The base end runs first and its failure is logged; local
        // entries are removed in finally; the SIP leg is ended afterwards in its own try, so a SIP
        // failure is logged at FINE only.
        String cid = callId.getId();

        if (isValid(cid)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "endCall", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                super.endCall(callId);
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "endCall", e.getMessage(), e);
            } finally {
                // Remove entries locally
                callIds.remove(cid);
                callProperties.remove(cid);
            }

            try {
                SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                provider.endCall(provider.getCallId(callId.getConnectionId()));
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "endCall", e.getMessage(), e);
            }
        }
    }

    @Override
    public void leaveCall(CallId callId) throws TelephonyServiceException {
        // Same order as endCall but leaves rather than ends, on both the TCSPI and SIP levels.
        String cid = callId.getId();

        if (isValid(cid)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "leaveCall", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                super.leaveCall(callId);
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "leaveCall", e.getMessage(), e);
            } finally {
                // Remove entries locally
                callIds.remove(cid);
                callProperties.remove(cid);
            }

            try {
                SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                provider.leaveCall(provider.getCallId(callId.getConnectionId()));
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "leaveCall", e.getMessage(), e);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException {

        // Extract the CallOptions properties
        Properties props = options.getProperties();

        if (LOGGER.isLoggable(Level.FINE)) {
            // The config is looked up only for the log line.
            Properties config = getConfig(props);
            LOGGER.logp(Level.FINE, CNAME, "startCall",
                    new StringBuffer().append("props=").append(props).append(" config=").append(config).append(" initialAddresses=").append(addresses)
                            .append(" options=").append(options).append(" callIds=").append(callIds).toString());
        }

        // Add the configuration properties
        addConfigOptions(props, true);

        // Start call
        CallId callId = super.startCall(addresses, options);
        // Recorded right after the base starts the call, before its properties are stored.
        callIds.put(callId.getId(), callId);

        // Set the properties
        synchronized (callProperties) {
            // Stored under the call ID with notifyAll so that any handleAlerting waiting on this
            // monitor rechecks its place.
            callProperties.put(callId.getId(), props);
            callProperties.notifyAll();
        }

        // Session PIN for SIP Trunking calls
        if (isSIPTrunkCall(callId)) {
            // SIP trunk calls get a PassCodeListener bound to this call ID and its options.
            addListener(new PassCodeListener(callId.getId(), options));
        }

        return callId;
    }

    @Override
    public void muteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        // The base mutes first; the SIP leg is muted only when the participant matches a local
        // user ID of some configured community.
        super.muteParticipant(callId, participantId);

        if (isLocalParticipant(participantId)) {
            SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
            provider.muteParticipant(provider.getCallId(callId.getConnectionId()), participantId);
        }
    }

    @Override
    public void unmuteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
        // Mirrors muteParticipant for unmuting.
        super.unmuteParticipant(callId, participantId);

        if (isLocalParticipant(participantId)) {
            SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
            provider.unmuteParticipant(provider.getCallId(callId.getConnectionId()), participantId);
        }
    }

    public void startRecording(CallId callId, CallRecordingOptions options) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startRecording", new StringBuilder()
                    .append("callId=").append(callId.getId())
                    .append(" options=").append(options)
                    .toString());
        }

        // Recording works only on the SIP leg; without one, an InvalidParameterException is
        // thrown.
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        CallId sipCallId = provider.getCallId(callId.getConnectionId());
        if (sipCallId != null) {
            provider.startRecording(sipCallId, options);
        } else {
            throw new InvalidParameterException(Errors.invalid_parameter);
        }
    }

    public void stopRecording(CallId callId) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopRecording", new StringBuilder()
                    .append("callId=").append(callId.getId())
                    .toString());
        }

        // Same SIP-leg rule as startRecording.
        SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
        CallId sipCallId = provider.getCallId(callId.getConnectionId());
        if (sipCallId != null) {
            provider.stopRecording(sipCallId);
        } else {
            throw new InvalidParameterException(Errors.invalid_parameter);
        }
    }

    @Override
    public boolean isServiceAvailable() {
        // Available if the base reports availability, or if any internal config exists and the SIP
        // provider is available.
        if (super.isServiceAvailable() || (getInternalServiceConfigs().size() > 0 && getSIPSoftphoneServiceProvider().isServiceAvailable())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void requestProviderProperties(String communityId) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "requestProviderProperties", new StringBuilder().append("communityId=").append(communityId).toString());
        }

        super.requestProviderProperties(communityId);
    }

    @Override
    public Object executeCommand(String command, Object options, CallId callId, String capability) throws TelephonyServiceException {
        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuffer msg = new StringBuffer();
            msg.append("commandId=").append(command);
            msg.append(" options=");
            // The instanceof test already excludes null; the array is printed element by element
            // only for logging.
            if (options != null && options instanceof Object[]) {
                msg.append(Arrays.toString((Object[]) options));
            } else {
                msg.append(options);
            }
            msg.append(" callId=");
            if (callId != null) {
                msg.append(callId.getId());
            }
            msg.append(" participantId=").append(capability);
            LOGGER.logp(Level.FINE, CNAME, "executeCommand", msg.toString());
        }

        Object result = null;

        if (command != null && command.equals("resolveEndpointAddress") && options != null && options.getClass().isArray()) {
            EndpointDescriptor ed = null;
            Properties props = null;
            Object[] myOptions = (Object[]) options;
            // If the array repeats a type, the last descriptor or options object wins.
            for (int i = 0; i < myOptions.length; i++) {
                Object option = myOptions[i];

                if (option instanceof EndpointDescriptor) {
                    ed = (EndpointDescriptor) option;
                } else if (option instanceof CallOptions) {
                    props = getConfig(((CallOptions) option).getProperties());
                }
            }

            // Falls back to the call's config when no CallOptions config was found.
            if (props == null && callId != null) {
                props = getConfig(callId);
            }

            if (ed != null && ed.isComputer() && props != null) {
                if (!props.containsKey("sip.user.name")) {
                    String communityId = getCommunityId(props);
                    String serviceProviderId = props.getProperty("ServiceProviderId", "");
                    String key = getServiceKey(communityId, serviceProviderId);
                    // A worked case: the options' config lacks sip.user.name, but the internal map
                    // holds a config under the same community and provider key, so that config is
                    // used instead.
                    props = getInternalServiceConfigs().containsKey(key) ? (Properties) getInternalServiceConfigs().get(key) : props;
                }

                String userName = props.getProperty("sip.user.name");
                // Null is returned when the user name equals the endpoint URI already, so callers
                // only get a value when it resolves to something new.
                if (userName != null && !userName.equals(ed.getAddressUri())) {
                    result = userName;
                }
            }
        } else if (command != null && command.equals("resolveCallServiceProviderProperties") && options != null && options.getClass().isArray()) {
            Object[] myOptions = (Object[]) options;
            if (myOptions.length == 2) {
                // Element 0 is the provider ID and element 1 the community ID; arrays of any other
                // length give null.
                result = getConfig(myOptions[0].toString(), myOptions[1].toString());
            }
        } else if (command != null && command.equals("resolveCallServiceProviderCapability") && options != null && options.getClass().isArray()) {
            Object[] myOptions = (Object[]) options;

            if (myOptions.length == 3) {
                String serviceProviderId = myOptions[0].toString();
                String communityId = myOptions[1].toString();
                String myCapability = myOptions[2].toString();

                if (getConfig(serviceProviderId, communityId) != null) {
                    // The call-less capability overload is used, so the answer reflects all
                    // configurations once this one is known to exist.
                    result = isCapabilitySupported(myCapability);
                }
            }
        } else {
            result = super.executeCommand(command, options, callId, capability);
        }

        return result;
    }

    @Override
    public void pauseCall(CallId callId) throws TelephonyServiceException {
        // Invalid IDs are ignored. A base failure is logged at SEVERE but the SIP leg is still
        // paused; SIP is touched only for SIP-enabled calls.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "pauseCall", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                super.pauseCall(callId);
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "pauseCall", e.getMessage(), e);
            }

            try {
                if (isSIPEnabled(callId)) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    provider.pauseCall(provider.getCallId(callId.getConnectionId()));
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "pauseCall", e.getMessage(), e);
            }
        }
    }

    @Override
    public void resumeCall(CallId callId) throws TelephonyServiceException {
        // Mirrors pauseCall for resuming.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "resumeCall", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                super.resumeCall(callId);
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "resumeCall", e.getMessage(), e);
            }

            try {
                if (isSIPEnabled(callId)) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    provider.resumeCall(provider.getCallId(callId.getConnectionId()));
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "resumeCall", e.getMessage(), e);
            }
        }
    }

    public void sendDtmfDigits(CallId callId, String digits) throws TelephonyServiceException {
        // Digits go only to the SIP leg of SIP-enabled calls; failures are logged at FINE, not
        // thrown.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "sendDtmfDigits", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                if (isSIPEnabled(callId)) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    provider.sendDtmfDigits(provider.getCallId(callId.getConnectionId()), digits);
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "sendDtmfDigits", e.getMessage(), e);
            }
        }
    }

    public void sendDtmfEvent(CallId callId, int dtmfEvent) throws TelephonyServiceException {
        // Same handling as sendDtmfDigits for a single DTMF event.
        if (isValid(callId.getId())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "sendDtmfEvent", new StringBuilder().append("callId=").append(callId.getId()).toString());
            }

            try {
                if (isSIPEnabled(callId)) {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    provider.sendDtmfEvent(provider.getCallId(callId.getConnectionId()), dtmfEvent);
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.FINE, CNAME, "sendDtmfEvent", e.getMessage(), e);
            }
        }
    }

    @Override
    public void rejectIncomingCall(String cid) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "rejectIncomingCall", new StringBuffer().append("callId=").append(cid).toString());
        }

        // Only adds logging before the base rejects.
        super.rejectIncomingCall(cid);
    }

    ////////////////////////////////////
    // CallServiceListener interface
    ////////////////////////////////////
    public void conferenceCallIncoming(CallInvite call) {
        // Every conference invite reaching this listener is rejected at once; the rest of the
        // method only logs.
        call.reject();

        String localPerson = PeopleUtil.getLocalPerson(call.getCommunityId()).toString();
        LOGGER.logp(Level.WARNING, CNAME, "conferenceCallIncoming", NLS.bind(Messages.declined_the_invitation, localPerson));
        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuffer msg = new StringBuffer();
            msg.append("rejecting conference call placeId=").append(call.getPlaceId());
            msg.append(" communityId=").append(call.getCommunityId());
            msg.append(" owner=").append(call.getCallOwner());
            msg.append(" inviter=").append(call.getInviter());
            msg.append(" invitation message=").append(call.getInvitationMessage());
            msg.append(" localPerson=").append(localPerson);
            LOGGER.logp(Level.FINE, CNAME, "conferenceCallIncoming", msg.toString());
        }
    }

    @Override
    public TelephonyInvite telephonyInviteIncoming(String communityId, String contactId, String displayName, String placeId, String invitationMessage, int numInvitees, String productRelease,
            int mediaFlag, String meetingRoomId, String serviceProviderId, String moderatorId, String encryptionKey) {
        // Returns null without sending any answer when the invite is not taken. With status 1, the
        // real call properties are stored for the place. With any other status, the tracked call
        // entry is dropped and a SIP answer is sent for that status.
        TelephonyInvite rc = null;

        String key = getServiceKey(communityId, serviceProviderId);

        // Taken when there is no provider ID and the message lacks the STI prefix, or when the
        // provider ID is internal or has an external config. For example, a null provider with a
        // message starting "com.ibm.st.STI," is skipped.
        if ((serviceProviderId == null && !isSutMessage(invitationMessage)) || (serviceProviderId != null
                && (isInternalServiceProviderId(serviceProviderId) || getExternalServiceConfigs().containsKey(key)))) {
            rc = super.telephonyInviteIncoming(communityId, contactId, displayName, placeId, invitationMessage, numInvitees, productRelease, mediaFlag, meetingRoomId, serviceProviderId,
                    moderatorId, encryptionKey);
        }

        if (rc != null && rc.getStatus() == 1) {
            // Determine the real call properties
            Properties props = getCallProperties(communityId, contactId, displayName, placeId, invitationMessage, numInvitees, productRelease, mediaFlag, meetingRoomId, serviceProviderId,
                    moderatorId, encryptionKey);

            // Set the properties
            synchronized (callProperties) {
                // Stored under the place ID with notifyAll, which is what a handleAlerting waiting
                // for this place picks up.
                callProperties.put(placeId, props);
                callProperties.notifyAll();
            }
        } else if (rc != null) {
            // Remove saved call ID info
            try {
                CallId callId = getCallId(placeId);
                if (callId != null) {
                    // Looked up by place ID but removed by the CallId's own ID.
                    callIds.remove(callId.getId());
                }
            } catch (TelephonyServiceException e1) {
                LOGGER.logp(Level.FINEST, CNAME, "telephonyInviteIncoming", e1.getMessage(), e1);
            }

            // Send the response
            sendTelephonyInvitationResponse(placeId, rc.getStatus());
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuffer msg = new StringBuffer();
            msg.append("communityId=").append(communityId);
            msg.append(" contactId=").append(contactId);
            msg.append(" callerName=").append(displayName);
            msg.append(" placeId=").append(placeId);
            msg.append(" message=").append(invitationMessage);
            msg.append(" numInvitees=").append(numInvitees);
            msg.append(" productRelease=").append(productRelease);
            msg.append(" mediaFlag=").append(mediaFlag);
            msg.append(" meetingRoomId=").append(meetingRoomId);
            msg.append(" serviceProviderId=").append(serviceProviderId);
            msg.append(" moderatorId=").append(moderatorId);
            // The key itself is masked; the log only shows whether one was present.
            msg.append(" encryptionKey=").append(encryptionKey != null ? "****" : null);
            msg.append(" telephonyInvite=").append(rc);
            msg.append(" callIds=").append(callIds);
            LOGGER.logp(Level.FINE, CNAME, "telephonyInviteIncoming", msg.toString());
        }

        return rc;
    }

    ////////////////////////////////////
    // Protected Methods
    ////////////////////////////////////

    @Override
    protected void dispatchEvent(CallEvent event) {
        // Logs the event (talking events only at FINEST) and always passes it to the base. It then
        // does follow-up work for calls tracked here: termination and non-info service errors
        // schedule cleanup; layout, participant property, moderator mute and remote disconnect
        // events are forwarded to the SIP leg.
        String cid = event.getCallId();
        String eventType = event.getEventType();
        String participantId = event.getParticipantId();
        boolean dispatch = true;

        if (LOGGER.isLoggable(Level.FINE)) {
            boolean okToLog = true;
            boolean talkingEvent = "participantBeginTalking".equals(eventType) || "participantEndTalking".equals(eventType);
            if (talkingEvent) {
                okToLog = LOGGER.isLoggable(Level.FINEST);
            }

            if (okToLog) {
                StringBuffer msg = new StringBuffer();
                msg.append("callId=").append(cid);
                msg.append(" eventType=").append(eventType);
                msg.append(" participantId=").append(participantId);
                msg.append(" providerId=");
                try {
                    // The provider ID shown is taken from the event when it carries one, otherwise
                    // from the tracked call; lookup failures only affect the log line.
                    if (event instanceof ServiceEvent) {
                        msg.append(((ServiceEvent) event).getProviderId());
                    } else if (event instanceof ProviderPropertiesEvent) {
                        msg.append(((ProviderPropertiesEvent) event).getProperties().getProperty("ServiceProviderId"));
                    } else {
                        CallId callId = getCallId(cid);
                        if (callId != null) {
                            msg.append(getServiceProviderId(callId));
                        }
                    }
                } catch (Throwable t) {
                    LOGGER.logp(Level.FINEST, CNAME, "dispatchEvent", t.getMessage(), t);
                }
                msg.append(" reason=").append(event.getReason());
                msg.append(" details=").append(event.getDetails());
                msg.append(" providerData=").append(event.getProviderData());
                LOGGER.logp(Level.FINE, CNAME, "dispatchEvent", msg.toString());
            }
        }

        // Allow service to handle event
        if (dispatch) {
            super.dispatchEvent(event);
        }

        // Handle events for this call if needed
        try {
            // Events whose call ID is not tracked in callIds get no follow-up.
            CallId callId = getCallId(cid);
            if (callId != null) {
                if ("callTerminated".equals(eventType)
                        || (event instanceof ServiceErrorEvent && !((ServiceErrorEvent) event).getSeverity().equals("info"))) {
                    // Cleanup runs as a background job and ends the call only if shouldEndCall
                    // agrees.
                    cleanupCall(callId);
                } else {
                    SIPSoftphoneServiceProvider provider = getSIPSoftphoneServiceProvider();
                    CallId sipCallId = provider.getCallId(callId.getConnectionId());

                    if ("providerVideoLayoutChange".equals(eventType)) {
                        // The cast relies on this event type being sent as a VideoEvent; any
                        // failure is caught below at FINEST.
                        provider.setVideoLayout(sipCallId, ((VideoEvent) event).getVideoLayouts().toArray());
                    } else if ("participantPropertyChange".equals(eventType)) {
                        proxyParticipantProperty(sipCallId, participantId, ((PropertyChangeEvent) event).getPropertyName(),
                                ((PropertyChangeEvent) event).getPropertyValue());
                    } else if ("participantMutedByModerator".equals(eventType) && isLocalParticipant(participantId)) {
                        // Moderator mutes pass to SIP for audio and video unless the local user
                        // had already muted themselves. Unmute restores audio only.
                        if (!isParticipantSelfMuted(callId, participantId)) {
                            provider.muteParticipantAudio(sipCallId, participantId);
                            provider.muteParticipantVideo(sipCallId, participantId);
                        }
                    } else if ("participantUnmutedByModerator".equals(eventType) && isLocalParticipant(participantId)) {
                        if (!isParticipantSelfMuted(callId, participantId)) {
                            provider.unmuteParticipantAudio(sipCallId, participantId);
                        }
                    } else if ("participantDisconnected".equals(eventType) && sipCallId != null && !isLocalParticipant(participantId)) {
                        cleanupCall(callId);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINEST, CNAME, "dispatchEvent", e.getMessage(), e);
        }
    }

    @Override
    protected void markServiceAvailability(String communityId, boolean available) {
        // When a community becomes unavailable, tracked calls of that community that are not SIP
        // conferences are left, provided the community is logged out. Keys are copied first
        // because leaveCall removes entries. The base is told afterwards in every case.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability",
                    new StringBuffer().append("communityId=").append(communityId).append(" available=").append(available).toString());
        }

        if (!available) {
            // Determine if current calls need to be ended
            for (Object element : callIds.keySet().toArray()) {
                CallId callId = callIds.get(element);

                try {
                    if (callId != null) {
                        Call call = getCall(callId);
                        if (call != null && isCommunityLoggedOut(call.getCommunityId()) && !call.isSIPConference() && communityId.equals(call.getCommunityId())) {
                            leaveCall(callId);
                        }
                    }
                } catch (TelephonyServiceException e) {
                    LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability", e.getMessage(), e);
                }
            }
        }

        super.markServiceAvailability(communityId, available);
    }

    @Override
    protected void markServiceAvailability(String communityId, boolean available, Properties serviceConfig) {
        // For a SIP config of this community, the proxy address, SIP user name and community.id
        // are written into serviceConfig itself before it is registered or unregistered with SIP.
        // The base is called last whatever happened.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability",
                    new StringBuffer().append("communityId=").append(communityId).append(" serviceConfig=").append(LoggingUtil.getPropertiesAsString(serviceConfig))
                            .append(" available=").append(available).toString());
        }

        boolean sipTrunkingEnabled = false;

        try {
            if (isSIPConfig(communityId, serviceConfig)) {
                // Configure SIP environment
                TelephonyCoreUtil.addProxyAddress(communityId, serviceConfig.getProperty("sip.proxy.address", ""));
                serviceConfig.setProperty("sip.user.name", TelephonyCoreUtil.createAddressUri(PeopleUtil.getLocalPerson(communityId)));
                serviceConfig.setProperty("community.id", communityId);

                // Update SIP Service Provider
                if (available) {
                    getSIPSoftphoneServiceProvider().register(serviceConfig);

                    // Update SIP Trunking policy
                    String serviceProviderId = getServiceProviderId(communityId, serviceConfig);
                    boolean telephoneConferenceEnabled = Boolean.parseBoolean(serviceConfig.getProperty("TelephoneConferenceEnabled",
                            Boolean.FALSE.toString()));
                    // A worked case: trunking allowed, internal provider,
                    // TelephoneConferenceEnabled false, so trunking is switched on. If
                    // TelephoneConferenceEnabled is already true, nothing changes.
                    sipTrunkingEnabled = isSIPTrunkingEnabled(communityId) && isInternalServiceProviderId(serviceProviderId) && !telephoneConferenceEnabled;
                    if (sipTrunkingEnabled) {
                        handleSIPTrunkingPolicyChange(available, communityId, serviceConfig);
                    }
                } else {
                    getSIPSoftphoneServiceProvider().unregister(serviceConfig);
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "markServiceAvailability", e.getMessage(), e);
            LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability", NLS.bind(LogMessages.warn_problem_softphone_configuration, e.getMessage()));
            if (available) {
                // The wording follows sipTrunkingEnabled as it stood at the failure; it is false
                // if the failure came before that value was computed.
                String audioVideo = sipTrunkingEnabled ? Messages.computer_as_phone : Messages.computer_audio_video;
                String detail = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Messages.unable_initialize_softphone, audioVideo);
                String reason = NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, audioVideo,
                        e.toString());
                // The detail text is passed as both the error code and the details of the event.
                sendServiceErrorEvent(detail, detail, reason);
            }
        }

        super.markServiceAvailability(communityId, available, serviceConfig);
    }

    @Override
    protected void markSipServiceAvailability(String communityId, boolean sipAvailable) {
        // The base is updated first. Losing SIP leaves this community's SIP conference calls;
        // gaining SIP requests the provider properties again. Each SIP config of the community is
        // then registered or unregistered. Unregistering also turns trunking off, and
        // handleSIPTrunkingPolicyChange unregisters the trunk config only if it was on.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "markSipServiceAvailability",
                    new StringBuilder().append("communityId=").append(communityId).append(" available=").append(sipAvailable).toString());
        }

        super.markSipServiceAvailability(communityId, sipAvailable);

        if (!sipAvailable) {
            // Determine if current calls need to be ended
            for (Object element : callIds.keySet().toArray()) {
                CallId callId = callIds.get(element);

                try {
                    if (callId != null) {
                        Call call = getCall(callId);
                        if (call != null && call.isSIPConference() && communityId.equals(call.getCommunityId())) {
                            leaveCall(callId);
                        }
                    }
                } catch (TelephonyServiceException e) {
                    LOGGER.logp(Level.FINE, CNAME, "markSipServiceAvailability", e.getMessage(), e);
                }
            }
        } else {
            requestProviderProperties(communityId);
        }

        List<Properties> services = new ArrayList<Properties>();
        services.addAll(getInternalServiceConfigs().values());
        services.addAll(getExternalServiceConfigs().values());

        for (int i = 0; i < services.size(); i++) {
            Properties props = services.get(i);
            boolean isSipConfig = isSIPConfig(communityId, props);
            if (isSipConfig && sipAvailable) {
                getSIPSoftphoneServiceProvider().register(props);
            } else if (isSipConfig && !sipAvailable) {
                getSIPSoftphoneServiceProvider().unregister(props);

                handleSIPTrunkingPolicyChange(sipAvailable, communityId, props);
            }
        }
    }

    @Override
    protected void handlePolicyChanged(String communityId, Object policyName, Object policyValue) {
        if (LOGGER.isLoggable(Level.FINE)) {
            String communityHost = CommunityUtil.getCommunityHost(communityId);
            LOGGER.logp(Level.FINE, CNAME, "handlePolicyChanged",
                    new StringBuffer().append("communityHost=").append(communityHost).append(" communityId=").append(communityId).append(" policyKey=")
                            .append(policyName).append(" policyValue=").append(policyValue).toString());
        }

        super.handlePolicyChanged(communityId, policyName, policyValue);

        try {
            if ("av.allowSIPTrunking".equals(policyName) && policyValue != null && policyValue instanceof Boolean) {
                boolean enabled = ((Boolean) policyValue).booleanValue();

                List<Properties> services = new ArrayList<Properties>();
                services.addAll(getInternalServiceConfigs().values());

                for (int i = 0; i < services.size(); i++) {
                    Properties props = services.get(i);
                    if (isSIPConfig(communityId, props)) {
                        handleSIPTrunkingPolicyChange(enabled, communityId, props);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINE, CNAME, "handlePolicyChanged", e.toString(), e);
        }
    }

    protected void handleSIPTrunkingPolicyChange(boolean sipTrunkingEnabled, String communityId, Properties props) {
        // TelephoneConferenceEnabled in props holds the current trunking state and is overwritten
        // with the new value before the branches. Action is taken only on a change. For example,
        // false to true registers the trunk config and announces telephony availability; true to
        // false unregisters and announces unavailability; an unchanged value does nothing more.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "handleSIPTrunkingPolicyChange", new StringBuffer()
                    .append("enabled=").append(sipTrunkingEnabled)
                    .append(" communityId=").append(communityId)
                    .append(" config=").append(LoggingUtil.getPropertiesAsString(props))
                    .toString());
        }

        try {
            boolean telephoneConferenceEnabled = Boolean.parseBoolean(props.getProperty("TelephoneConferenceEnabled", Boolean.FALSE.toString()));

            // Update service configuration
            props.setProperty("TelephoneConferenceEnabled", String.valueOf(sipTrunkingEnabled));

            if (sipTrunkingEnabled && !telephoneConferenceEnabled) {
                // Enable SIP Trunking
                Properties trunkConfig = getSIPTrunkingConfig(communityId, props);
                getSIPSoftphoneServiceProvider().register(trunkConfig);
                sendServiceAvailabilityEvent("typeTelephony", communityId, getServiceProviderId(communityId, props),
                        sipTrunkingEnabled);
            } else if (!sipTrunkingEnabled && telephoneConferenceEnabled) {
                // Disable SIP Trunking
                Properties trunkConfig = getSIPTrunkingConfig(communityId, props);
                getSIPSoftphoneServiceProvider().unregister(trunkConfig);
                sendServiceAvailabilityEvent("typeTelephony", communityId, getServiceProviderId(communityId, props),
                        sipTrunkingEnabled);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINE, CNAME, "handleSIPTrunkingPolicyChange", e.toString(), e);
        }
    }

    protected Properties getSIPTrunkingConfig(String communityId, Properties serviceConfig) throws Exception {
        // Configure SIP Trunking properties
        Properties props = new Properties(serviceConfig);
        TelephonyCoreUtil.addProxyAddress(communityId, props.getProperty("sip.proxy.address"));
        // Trunking registers a telephone address URI as user name, unlike the regular SIP config,
        // which uses createAddressUri.
        props.setProperty("sip.user.name", TelephonyCoreUtil.createTelephoneAddressUri(PeopleUtil.getLocalPerson(communityId)));
        props.setProperty("community.id", communityId);
        props.setProperty("sip.enabled", Boolean.TRUE.toString());

        return props;
    }

    @Override
    protected void sendInvitationResponse(String placeId, int code, String addressUri) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendInvitationResponse",
                    new StringBuffer().append("callId=").append(placeId)
                            .append(" status=").append(code)
                            .append(" addressUri=").append(addressUri)
                            .toString());
        }

        // The base sends its own answer first; the SIP answer follows only if handleMessage saved
        // an invite for this place.
        super.sendInvitationResponse(placeId, code, addressUri);

        sendTelephonyInvitationResponse(placeId, code);
    }

    protected void sendTelephonyInvitationResponse(String placeId, int code) {
        // remove makes each saved invite answerable once; a second call for the same place finds
        // nothing.
        TelephonyInviteInfo ti = callInvitations.remove(placeId);

        if (ti != null) {
            String sipMsg = null;

            // Status 0 maps to "486 Busy Here", 2 to "408 Request Timeout" and 3 to "488 Not
            // Acceptable Here"; any other status, including 1, sends nothing.
            switch (code) {
                case 0:
                    sipMsg = "SIP/2.0 486 Busy Here"; //$NON-NLS-1$
                    break;

                case 2:
                    sipMsg = "SIP/2.0 408 Request Timeout"; //$NON-NLS-1$
                    break;

                case 3:
                    sipMsg = "SIP/2.0 488 Not Acceptable Here"; //$NON-NLS-1$
                    break;

                default:
                    break;
            }

            if (sipMsg != null) {
                String fromUri = null;
                try {
                    // If the local person cannot be resolved, fromUri stays null and the message
                    // is still sent.
                    fromUri = TelephonyCoreUtil.createTelephoneAddressUri(PeopleUtil.getLocalPerson(getCommunityId(ti.getCommunityHost())));
                } catch (Throwable e) {
                    LOGGER.logp(Level.FINE, CNAME, "sendTelephonyInvitationResponse", e.toString(), e);
                }

                // The conference URI is passed as both of the first two arguments, and the status
                // line is sent with the "message/sipfrag" content type.
                String response = getSIPSoftphoneServiceProvider().message(ti.getConferenceUri(), ti.getConferenceUri(), fromUri, sipMsg,
                        "message/sipfrag");

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "sendTelephonyInvitationResponse",
                            new StringBuffer().append("callId=").append(placeId).append(" response=").append(response).toString());
                }
            }
        }
    }

    /**
     * Determine whether SIP is enabled for this call.
     *
     * @param callId The TCSPI call ID.
     * @return True if SIP is enabled for this call, false otherwise.
     * @throws TelephonyServiceException If the call cannot be retrieved.
     */
    protected boolean isSIPEnabled(CallId callId) throws TelephonyServiceException {
        boolean rc = false;

        Call call = getCall(callId);

        if (call != null) {
            String serviceProviderId = call.getServiceProviderId();
            boolean internalAVCall = isInternalServiceProviderId(serviceProviderId);

            // Internal calls count as SIP-enabled without a config check. External calls read
            // SIPConferenceEnabled from their config, and a missing config gives false.
            if (internalAVCall) {
                rc = true;
            } else {
                Properties props = getConfig(callId);
                rc = (props != null) ? Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString())) : false;
            }
        }

        return rc;
    }

    protected boolean isInternalAVCall(CallId callId) throws TelephonyServiceException {
        // Uses the call's real provider ID, whereas isSIPEnabled and getConfig use
        // getServiceProviderId.
        return isInternalServiceProviderId(getRealServiceProviderId(callId));
    }

    protected boolean isSIPTrunkCall(CallId callId) throws TelephonyServiceException {
        boolean rc = false;

        Call call = getCall(callId);
        if (call != null) {
            rc = call.isSIPTrunkCall();
        }

        return rc;
    }

    /**
     * True if the call is a conference call.
     *
     * @param callId The TCSPI call Id.
     * @return True if the call is a conference call.
     * @throws TelephonyServiceException If the call is no longer valid.
     */
    protected boolean isConferenceCall(CallId callId) throws TelephonyServiceException {
        // The CallId flag is checked first; the call object is consulted only when that flag is
        // false.
        boolean rc = (callId != null) ? callId.isConferenceCall() : false;
        if (!rc) {
            Call call = getCall(callId);
            rc = (call != null) ? call.isConferenceCall() : false;
        }

        return rc;
    }

    protected boolean isSIPConfig(String communityId, Properties props) {
        boolean rc = false;

        if (communityId != null && props != null) {
            // All three must hold. For example, ConferenceServerInstalled true, a non-empty
            // sip.proxy.address and communityId equal to the argument give true; an empty proxy
            // address alone makes it false.
            boolean localConferenceServer = Boolean.parseBoolean(props.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled", Boolean.FALSE.toString()));
            String proxyAddress = props.getProperty("sip.proxy.address", "");
            String myCommunityId = props.getProperty("communityId", "");
            rc = (localConferenceServer && !proxyAddress.equals("") && myCommunityId.equals(communityId));
        }

        return rc;
    }

    /**
     * Retrieves the value of the named parameter from the given info text.
     *
     * @param info The info text.
     * @param name The name of the parameter.
     * @return The value of the parameter specified or null if not found.
     */
    protected String getParameterFromInfo(String info, String name) {
        String value = null;
        // The first occurrence of "name=" is used; the value ends at the nearer of ';' or '>',
        // otherwise at CR, then at LF, otherwise at the end of the text.
        int index = info.indexOf(name + '=');

        if (index >= 0) {
            // Find end of value (the next parameter delimiter or end of line)
            int start = index + name.length() + 1;
            int end = -1;
            int semi = info.indexOf(';', start);
            int tag = info.indexOf('>', start);

            // A worked case: "<sip:x;placeid=p1>": ';' comes before the start position and is not
            // found after it, so '>' ends the value and the result is "p1".
            if (semi > 0) {
                if (tag > 0) {
                    end = (semi < tag) ? semi : tag;
                } else {
                    end = semi;
                }
            } else if (tag > 0) {
                end = tag;
            }

            if (end < 0) {
                end = info.indexOf('\r', start);
            }

            if (end < 0) {
                end = info.indexOf('\n', start);
            }

            if (end > 0) {
                value = info.substring(start, end);
            } else {
                value = info.substring(start);
            }

            // Decode the '@' of the moderator ID
            if (value != null) {
                if (name.equals(PARAM_MODERATOR_ID)) {
                    int at = value.indexOf("%40");
                    // Only the first "%40" is turned into '@', and only when it is not at position
                    // 0; for example, "user%40host" becomes "user@host".
                    if (at > 0) {
                        value = (value.substring(0, at) + '@' + value.substring(at + 3));
                    }
                }
            }
        }

        return value;
    }

    /**
     * Retrieve the underlying SIP softphone capable service provider.
     *
     * @return The SIP softphone capable service provider.
     */
    SIPSoftphoneServiceProvider getSIPSoftphoneServiceProvider() {
        // Fetched from the activator on every call rather than cached, so the current SIP provider
        // instance is always used.
        return Activator.getDefault().getSIPSoftphoneServiceProvider();
    }

    protected void addConfigOptions(Properties props, boolean call) {
        // Copies the conference server flag, under the shorter key ConferenceServerInstalled, and
        // non-empty user limits from the matching service config into props. With call=true it
        // also builds an EncryptionKey. Without a matching config it only logs.
        Properties config = getConfig(props);

        if (config != null) {
            // Add ConferenceServerInstalled flag
            String value = config.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled");
            if (value != null) {
                props.setProperty("ConferenceServerInstalled", value);
            }

            // Add MaximumAudioConferenceUsers
            value = config.getProperty("MaximumAudioConferenceUsers");
            if (value != null && value.length() > 0) {
                props.setProperty("MaximumAudioConferenceUsers", value);
            }

            // Add MaximumVideoConferenceUsers
            value = config.getProperty("MaximumVideoConferenceUsers");
            if (value != null && value.length() > 0) {
                props.setProperty("MaximumVideoConferenceUsers", value);
            }

            // Add encryption key
            if (call) {
                addEncryptionKey(props, true);
            }
        } else  if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "addConfigOptions", new StringBuilder()
                    .append("Did not find configuration association in ")
                    .append(props).toString());
        }
    }

    private void addEncryptionKey(Properties props, boolean call) {
        // Two modes. With call=true, an EncryptionKey is built from the community's crypto
        // preferences. With call=false, an existing EncryptionKey is split into audio and video
        // crypto values. Failures in either mode are logged at FINE and leave props as far as they
        // got.
        try {
            if (call) {
                String communityId = props.getProperty("communityId");
                Properties    communityProps = Preferences.getPreferences().getProperties(communityId);
                String  audioCryptoSuite = communityProps.getProperty("media.session.audio.crypto.suite", null);
                String  videoCryptoSuite = communityProps.getProperty("media.session.video.crypto.suite", null);
                String  encryptKey = null;

                // A key is built only when both suites are set and equal; for example, equal audio
                // and video suites give one shared suite, while differing or missing suites give
                // no key and a log line.
                if (audioCryptoSuite != null && videoCryptoSuite != null && audioCryptoSuite.equals(videoCryptoSuite)) {
                    encryptKey = audioCryptoSuite;
                }

                if (encryptKey != null) {
                    StringBuffer buffer = new StringBuffer();
                    String  audioParams = Preferences.getPreferences().getProperties(communityId).getProperty("media.session.audio.crypto.params");
                    CryptoPolicy  cryptoPolicy = new CryptoPolicy(encryptKey, audioParams);
                    String  audiocsd = cryptoPolicy.getSecureDescription();
                    // The same CryptoPolicy is reused with the video session parameters, so the
                    // video description differs from the audio one only through those parameters.
                    cryptoPolicy.setSessionParams(communityProps.getProperty("media.session.video.crypto.params"));
                    String  videocsd = cryptoPolicy.getSecureDescription();
                    buffer.append('"').append(audiocsd).append('"');
                    // For audio description A and a different video description V, the key is
                    // "\"A\"\"V\""; when they match, it is just "\"A\"".
                    if( !videocsd.equals(audiocsd))
                        buffer.append('"').append(videocsd).append('"');

                    props.setProperty("EncryptionKey", buffer.toString());
                } else  if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "addEncryptionKey", new StringBuffer()
                            .append("invalid configuration ")
                            .append("props=").append(props)
                            .append(" communityProps=").append(communityProps)
                            .toString());
                }
            } else {
                String encryptKey = props.getProperty("EncryptionKey");

                if (encryptKey != null) {
                    // StringTokenizer skips empty tokens between adjacent quotes, so "\"A\"\"V\""
                    // yields A then V, while "\"A\"" yields A, which is then used for video too.
                    StringTokenizer st = new StringTokenizer(encryptKey, "\"");
                    String  audiocsd = st.nextToken();
                    String  videocsd = st.hasMoreTokens() ? st.nextToken() : audiocsd;
                    props.setProperty("media.session.audio.crypto.value", audiocsd);
                    props.setProperty("media.session.video.crypto.value", videocsd);
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINE, CNAME, "addEncryptionKey", e.toString(), e);
        }
    }

    private String getCommunityId(Collection<String> communityHosts) {
        String communityId = null;

        // Returns the first host that resolves to a non-empty community ID, or null for a null or
        // empty collection.
        if (communityHosts != null && !communityHosts.isEmpty()) {
            Iterator<String> iter = communityHosts.iterator();
            while (iter.hasNext()) {
                String host = iter.next();
                String id = getCommunityId(host);

                if (id != null && !id.equals("")) {
                    communityId = id;
                    break;
                }
            }
        }

        return communityId;
    }

    private String getCommunityId(String hostOrName) {
        String communityId = null;

        if (hostOrName != null) {
            // Resolution order: by host, then by name, then by loose matching against every
            // community. The first ID of a non-empty lookup result is used.
            String[] communityIds = CommunityUtil.getCommunityIdsByHost(hostOrName);

            if (communityIds != null && communityIds.length > 0) {
                communityId = communityIds[0];
            } else {
                communityIds = CommunityUtil.getCommunityIdsByName(hostOrName);

                if (communityIds != null && communityIds.length > 0) {
                    communityId = communityIds[0];
                } else {
                    List<Community> communities = CommunityUtil.getAllCommunities();

                    for (int i = 0; i < communities.size(); i++) {
                        Community community = communities.get(i);
                        String communityHost = (community.getHost() != null) ? community.getHost() : "";
                        String id = (community.getId() != null) ? community.getId() : "";
                        String serverCommunityId = (community.getServerCommunityId() != null) ? community.getServerCommunityId() : "";

                        // Host, ID and server community ID are each matched as substrings in both
                        // directions; for example, a given host name that contains a community's
                        // host matches. The first matching community in getAllCommunities order is
                        // returned immediately.
                        if (communityHost.contains(hostOrName) || (communityHost.length() > 0 && hostOrName.contains(communityHost))
                                || id.contains(hostOrName) || (id.length() > 0 && hostOrName.contains(id)) || serverCommunityId.contains(hostOrName)
                                || (serverCommunityId.length() > 0 && hostOrName.contains(serverCommunityId))) {
                            return community.getId();
                        }
                    }
                }
            }
        }

        return communityId;
    }

    private String getCommunityId(Properties props) {
        String communityId = null;

        if (props != null) {
            // The communityId property is kept if it names a known community; otherwise it is
            // tried as a host, and null is returned if that fails too.
            communityId = props.getProperty("communityId");

            if (communityId != null) {
                CommunityInternal community = CommunityUtil.getCommunity(communityId);
                if (community == null) {
                    String[] ids = CommunityUtil.getCommunityIdsByHost(communityId);

                    if (ids != null && ids.length > 0) {
                        communityId = ids[0];
                    } else {
                        // Not present
                        communityId = null;
                    }
                }
            }
        }

        return communityId;
    }

    /**
     * Determine whether the given identifier represents the local person.
     *
     * @param identifier The participant identifier.
     * @return True if the participant identifier represents the local person,
     *         false otherwise.
     */
    private boolean isLocalParticipant(String identifier) {
        boolean rc = false;

        try {
            if (identifier != null) {
                List<Properties> services = new ArrayList<Properties>();
                services.addAll(getInternalServiceConfigs().values());
                services.addAll(getExternalServiceConfigs().values());

                for (int i = 0; i < services.size() && !rc; i++) {
                    String communityId = getCommunityId(services.get(i));
                    CommunityInternal community = CommunityUtil.getCommunity(communityId);

                    if (community != null) {
                        String localUserId = CommunityUtil.getLocalUserId(community);

                        if (localUserId != null && localUserId.equalsIgnoreCase(identifier)) {
                            rc = true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "isLocalParticipant", e.toString(), e);
        }

        return rc;
    }

    /**
     * Cleanup TCSPI call entry (if needed).
     */
    private void cleanupCall(final CallId callId) {
        // Cleanup call
        Job job = new Job(new StringBuilder().append("CleanupCallJob-").append(callId.getId()).toString()) {
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    if (shouldEndCall(callId)) {
                        endCall(callId);

                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.logp(Level.FINE, CNAME, "cleanupCall", new StringBuilder().append("callId=").append(callId.getId())
                                    .append(" ended due to cleanup").toString());
                        }
                    }
                } catch (TelephonyServiceException e) {
                    LOGGER.log(Level.FINEST, e.getMessage(), e);
                }

                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

    /**
     * Determine if the given call should be ended.
     *
     * @param callId The TCSPI call identifier.
     * @return True if the call identified by the given callId should be ended, false otherwise.
     */
    private boolean shouldEndCall(CallId callId) {
        // Only calls without a meeting room ID but with a SIP leg can be ended. The result is true
        // when no participant map exists, or when the disconnected remote participants number one
        // less than the non-null participants. Failures give false.
        boolean rc = false;
        String meetingRoomId = null;
        CallId sipCallId = null;
        int disconnectCount = 0;
        int participantCount = 0;
        Map participants = null;

        try {
            Call call = getCall(callId);
            participants = (call != null) ? call.getParticipantsById() : null;
            meetingRoomId = (call != null) ? call.getMeetingRoomId() : null;
            sipCallId = getSIPSoftphoneServiceProvider().getCallId(callId.getConnectionId());

            // Count the disconnected remote participants
            if (meetingRoomId == null && sipCallId != null) {
                if (participants != null) {
                    participantCount = participants.size();
                    Iterator<String> iter = participants.keySet().iterator();
                    while (iter.hasNext()) {
                        String id = iter.next();
                        Participant participant = (Participant) participants.get(id);
                        String conn = (participant != null) ? participant.getProperty("com.ibm.telephony.conferencing.property.Connection") : null;
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.logp(Level.FINE, CNAME, "shouldEndCall", new StringBuilder()
                                    .append("callId=").append(callId.getId())
                                    .append(" participantId=").append(id)
                                    .append(" conn=").append(conn)
                                    .toString());
                        }

                        // Null participant entries are taken out of the count; local participants
                        // are never counted as disconnected.
                        if (participant == null) {
                            participantCount--;
                        } else if (!isLocalParticipant(id) && conn != null
                                && conn.equals("com.ibm.telephony.conferencing.property.Connection.Disconnected")) {
                            disconnectCount++;
                        }
                    }
                }

                // A worked case: three non-null participants, the local one plus two disconnected
                // remote ones, so disconnectCount 2 equals 3 decremented to 2, giving true. With
                // one remote participant still connected, 1 is not 2, giving false.
                rc = (participants == null || disconnectCount == --participantCount);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.FINEST, CNAME, "shouldEndCall", t.toString(), t);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "shouldEndCall", new StringBuilder()
                    .append("callId=").append(callId.getId())
                    .append(" rc=").append(rc)
                    .append(" meetingRoomId=").append(meetingRoomId)
                    .append(" sipCallId=").append(sipCallId != null ? sipCallId.getId() : null)
                    .append(" disconnectedCount=").append(disconnectCount)
                    .append(" participantCount=").append(participantCount)
                    .append(" participants=").append(participants)
                    .toString());
        }

        return rc;
    }

    private String resolveCallId(String connectionId) {
        // Searches a snapshot of the keys for the CallId whose connection ID matches. If several
        // keys match, the first in Hashtable key order, which is unspecified, is returned; null if
        // none matches.
        String cid = null;
        String[] cids = callIds.keySet().toArray(new String[callIds.size()]);
        CallId callId = null;

        for (int i = 0; i < cids.length; i++) {
            String id = cids[i];
            callId = callIds.get(id);
            String conn = (callId != null) ? callId.getConnectionId() : null;

            if (conn != null && conn.equals(connectionId)) {
                cid = id;
                break;
            }
        }

        return cid;
    }

    private void proxyParticipantProperty(CallId callId, String participantId, String propertyName, String propertyValue) {
        // Maps the audio and video source identifiers to the SIP participant keys. Voice level is
        // applied as volume only for local participants. Other names are ignored, and a voice
        // level that is not a number is logged at SEVERE.
        try {
            if (propertyName.equals("com.ibm.telephony.conferencing.property.AudioSourceIdentifier")) {
                getSIPSoftphoneServiceProvider().setParticipantProperty(callId, participantId, "participant.audio.source", propertyValue);
            } else if (propertyName.equals("com.ibm.telephony.conferencing.property.VideoSourceIdentifier")) {
                getSIPSoftphoneServiceProvider().setParticipantProperty(callId, participantId, "participant.video.source", propertyValue);
            } else if (propertyName.equals("com.ibm.telephony.conferencing.property.VoiceLevel") && isLocalParticipant(participantId)) {
                double volume = Double.parseDouble(propertyValue);
                getSIPSoftphoneServiceProvider().setParticipantVolume(callId, participantId, volume);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "proxyParticipantProperty", t.getMessage(), t);
        }
    }

    private void proxyProperties(CallId callId, Properties props) {
        // Forwards every property of every participant through proxyParticipantProperty to the SIP
        // call found by connection ID, so only the names that method knows have an effect.
        try {
            CallId sipCallId = getSIPSoftphoneServiceProvider().getCallId(callId.getConnectionId());
            Map participants = getCall(callId).getParticipantsById();
            String[] ids = (String[]) participants.keySet().toArray(new String[participants.size()]);

            for (int i = 0; i < ids.length; i++) {
                String participantId = ids[i];
                Participant participant = (Participant) participants.get(participantId);
                String[] names = participant.keySet().toArray(new String[participant.size()]);

                for (int j = 0; j < names.length; j++) {
                    String name = names[j];
                    String value = participant.getProperty(name);
                    proxyParticipantProperty(sipCallId, participantId, name, value);
                }
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "proxyProperties", t.toString(), t);
        }
    }

    private String getServiceProviderId(CallId callId) throws TelephonyServiceException {
        // Null when the call cannot be found.
        String serviceProviderId = null;

        Call call = getCall(callId);
        if (call != null) {
            serviceProviderId = call.getServiceProviderId();
        }

        return serviceProviderId;
    }

    private String getRealServiceProviderId(CallId callId) throws TelephonyServiceException {
        // Same lookup as getServiceProviderId but returns the call's real provider ID, used by
        // isInternalAVCall.
        String serviceProviderId = null;

        Call call = getCall(callId);
        if (call != null) {
            serviceProviderId = call.getRealServiceProviderId();
        }

        return serviceProviderId;
    }

    @SuppressWarnings("unchecked")
    private Address checkAddresses(List addresses, String serviceProviderId) {
        Address unsupported = null;

        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                Address addr = (Address) addresses.get(i);
                Properties config = getConfig(serviceProviderId, addr.getCommunityId());
                boolean sipEnabled = (config != null) ? Boolean.parseBoolean(config.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString())) : false;
                boolean telephoneConferenceEnabled = (config != null) ? Boolean.parseBoolean(config.getProperty("TelephoneConferenceEnabled",
                        Boolean.FALSE.toString())) : false;

                // The "sip" prefix test is case-sensitive; for example, a participant ID "sip:x"
                // takes the SIP rule and fails without SIPConferenceEnabled.
                if (addr.getParticipantName().startsWith("sip") || addr.getParticipantId().startsWith("sip")) {
                    if (!sipEnabled) {
                        unsupported = addr;
                        if (LOGGER.isLoggable(Level.FINE)) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("Unsupported SIP addr=").append(addr);
                            msg.append(" serviceProviderId=").append(serviceProviderId);
                            msg.append(" config=").append(LoggingUtil.getPropertiesAsString(config));
                            LOGGER.logp(Level.FINE, CNAME, "checkAddresses", msg.toString());
                        }
                        break;
                    }
                } else {
                    PersonInternal person = PeopleUtil.getPerson(addr.getParticipantId(), addr.getCommunityId());
                    // People who are telephone numbers need TelephoneConferenceEnabled in the
                    // config.
                    if (person != null && person.isTelephoneNumber() && !telephoneConferenceEnabled) {
                        unsupported = addr;
                        if (LOGGER.isLoggable(Level.FINE)) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("Unsupported Telephony addr=").append(addr);
                            msg.append(" serviceProviderId=").append(serviceProviderId);
                            msg.append(" person=").append(person);
                            msg.append(" config=").append(LoggingUtil.getPropertiesAsString(config));
                            LOGGER.logp(Level.FINE, CNAME, "checkAddresses", msg.toString());
                        }
                        break;
                    } else if (config == null && !isCapabilitySupported(person, "com.ibm.st.capSoftphone")) {
                        unsupported = addr;
                        if (LOGGER.isLoggable(Level.FINE)) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("Unsupported Softphone capability for addr=").append(addr);
                            msg.append(" serviceProviderId=").append(serviceProviderId);
                            msg.append(" person=").append(person);
                            msg.append(" config=").append(LoggingUtil.getPropertiesAsString(config));
                            LOGGER.logp(Level.FINE, CNAME, "checkAddresses", msg.toString());
                        }
                        break;
                    }
                }
            }
        }

        return unsupported;
    }

    private boolean isCapabilitySupported(PersonInternal person, String capability) {
        boolean rc = false;

        if (person != null) {
            // Wait for given person to respond with capabilities
            long start = System.currentTimeMillis();
            // The timeout comes from the "person.capability.timeout" system property, defaulting
            // to 1000. With the default, i takes the values 0, 100, ... 900: ten checks, each
            // followed by a 100 ms sleep when it fails, so about a second at most.
            int timeout = Integer.getInteger("person.capability.timeout", 1000).intValue(); // 1.0 second
            int wait = 100;
            for (int i = 0; i < timeout; i += wait) {
                if (person.isCapabilitySupported(capability)) {
                    rc = true;
                    break;
                } else {
                    // Sleep and try again
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is logged and the polling continues.
                        LOGGER.logp(Level.SEVERE, CNAME, "isCapabilitySupported", e.toString(), e);
                    }
                }
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "isCapabilitySupported", new StringBuilder().append("rc=").append(rc).append(" elapsed time=").append(System
                        .currentTimeMillis() - start).append(" for person=").append(person.getContactId()).toString());
            }
        }

        return rc;
    }

    private Properties getConfig(CallId callId) throws TelephonyServiceException {
        // Null when the call is unknown; otherwise the config for the call's provider and
        // community.
        Properties config = null;

        Call call = getCall(callId);
        if (call != null) {
            config = getConfig(call.getServiceProviderId(), call.getCommunityId());
        }

        return config;
    }

    private Properties getConfig(String serviceProviderId, String communityId) {
        Properties props = null;
        // Internal provider IDs are looked up in the internal map, all others in the external map,
        // under the same community and provider key.
        String key = getServiceKey(communityId, serviceProviderId);

        if (isInternalServiceProviderId(serviceProviderId)) {
            props = (Properties) getInternalServiceConfigs().get(key);
        } else {
            props = (Properties) getExternalServiceConfigs().get(key);
        }

        return props;
    }

    private Properties getConfig(Properties props) {
        // Missing props or properties become empty strings, so the lookup uses an empty provider
        // and community rather than failing.
        String serviceProviderId = (props != null) ? props.getProperty("ServiceProviderId", "") : "";
        String communityId = (props != null) ? props.getProperty("communityId", "") : "";

        return getConfig(serviceProviderId, communityId);
    }

    private String getServiceProviderId(String communityId, Properties props) {
        // Returns the ServiceProviderId property, except that the STI service ID becomes null,
        // which handleRegistered and handleUnregistered treat as a service they do not handle.
        String rc = props.getProperty("ServiceProviderId");
        if (rc.equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
            rc = null;
        }

        return rc;
    }

    private void sendServiceErrorEvent(String errorCode, String details, String reason) {
        // The event carries no call ID, so dispatchEvent passes it to the base and finds no
        // tracked call to clean up.
        ServiceErrorEvent event = CallEventFactory.getInstance().createServiceErrorEvent();
        event.setEventType("callServiceError");
        event.setErrorCode(errorCode);
        event.setDetails(details);
        event.setReason(reason);
        event.setSeverity("severe");
        dispatchEvent(event);
    }

    private boolean isSutMessage(String invitationMessage) {
        boolean rc = false;

        // A null message counts as not carrying the STI prefix.
        if (invitationMessage != null && invitationMessage.startsWith(STI_PREFIX)) {
            rc = true;
        }

        return rc;
    }

    /**
     * Create a tcspi proxy listener to proxy events to the tcspi implementation
     */
    protected CallListener createCallListenerProxy(final String sipCallId, final String tcspiCallId) {
        // sipCallId is the SIP cid and tcspiCallId the place ID from handleAlerting. Events for
        // other calls are ignored. A matching event has its call ID rewritten in place and is
        // handed to the base dispatch(Runnable) for handling.
        return new CallListener() {
            public void processCallEvent(CallEvent event) throws TelephonyServiceException {
                String cid = event.getCallId();

                if (cid != null && cid.equals(sipCallId)) {
                    final CallEvent evt = event;
                    final String eventType = evt.getEventType();

                    // Update event callId to TCSPI ID
                    evt.setCallId(tcspiCallId);

                    dispatch(new Runnable() {
                        public void run() {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                // Don't flood logs with talking event messages
                                boolean okToLog = !("participantBeginTalking".equals(eventType) || "participantEndTalking".equals(eventType));
                                if (!okToLog) {
                                    okToLog = LOGGER.isLoggable(Level.FINEST);
                                }

                                if (okToLog) {
                                    String msg = new StringBuffer().append("callId=").append(evt.getCallId()).append(" eventType=").append(eventType)
                                            .append(" sipCallId=").append(sipCallId).append(" tcspiCallId=").append(tcspiCallId).toString();
                                    LOGGER.fine(msg);
                                }
                            }

                            try {
                                if ("callProperties".equals(eventType)) {
                                    // A callProperties event is not passed on; instead the TCSPI
                                    // call's capabilities are recomputed and broadcast.
                                    CallId callId = getCallId(tcspiCallId);
                                    broadcastSupportedCapabilities(callId);
                                } else {
                                    dispatchEvent(evt);
                                }
                            } catch (Throwable t) {
                                // Failures inside the Runnable are logged as warnings and never
                                // reach the SIP side.
                                LOGGER.logp(Level.WARNING, CNAME, "processCallEvent", t.getMessage(), t);
                            }
                        }
                    });
                }
            }
        };
    }

    protected void sendServiceAvailabilityEvent(String serviceType, String communityId, String providerId, boolean available) {
        // The service type is also sent as the provider data, and the event is routed through this
        // class's dispatchEvent.
        ServiceEvent serviceEvent = (available) ? CallEventFactory.getInstance().createServiceAvailableEvent() : CallEventFactory.getInstance()
                .createServiceUnavailableEvent();
        serviceEvent.setServiceType(serviceType);
        serviceEvent.setCommunityId(communityId);
        serviceEvent.setProviderId(providerId);
        serviceEvent.setProviderData(serviceType);
        dispatchEvent(serviceEvent);
    }

}
