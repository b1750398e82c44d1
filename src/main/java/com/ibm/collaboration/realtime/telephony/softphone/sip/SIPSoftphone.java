/*
 * Implements a SIP user agent on the JAIN SIP API. Public call-control methods build requests with
 * the SIPDispatcher factories, and most of them block in waitForResponse until the final response
 * for their branch arrives. Stack callbacks hand incoming requests and responses to msgExecutor:
 * processRequest routes each request by method, while processResponse stores final responses in
 * responseMap and wakes the waiting sender. The calls map links each Call-ID to its
 * ServerTransaction, ClientTransaction or Dialog, and all media work goes to a MediaManager loaded
 * by class name. init must run before anything else, because it creates the maps, executors, timer
 * and media manager.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.telephony.media.MediaEvent;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.Softphone;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneException;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManagerListener;
import com.ibm.collaboration.realtime.telephony.softphone.security.DigestUtils;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Errors;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Messages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.util.Base64;
import com.ibm.packetswitch.util.protocol.ControlMessage;
import com.ibm.packetswitch.util.protocol.PacketSwitchProtocolFactory;
import com.ibm.packetswitch.util.protocol.PacketSwitchProtocolMessage;
import com.ibm.packetswitch.util.protocol.control.VideoControl;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowEventsHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * Serves three roles at once. As the Softphone it is driven by the client, as the SipListener it
 * receives callbacks from the stack, and as the MediaManagerListener it receives events from its
 * own media manager. Every incoming callback ends in the same listener list through dispatch or
 * dispatchPhoneStatus.
 */
public class SIPSoftphone implements Softphone, SipListener, MediaManagerListener {
    /**
     * The Basic scheme is the default in createAuthorizationHeader when there is no challenge to
     * answer. When there is a challenge, its WWW-Authenticate scheme is compared against this
     * value and against the Digest value below.
     */
    public static final String SIP_AUTHORIZATION_BASIC = "Basic";
    public static final String SIP_AUTHORIZATION_DIGEST = "Digest";
    /**
     * When an authorizationId is supplied, createAuthorizationHeader sends it under this header
     * name instead of an Authorization header. This happens only when the request goes over TLS.
     */
    public static final String COOKIE_HEADER = "Cookie";
    /**
     * The two scheme names are used to add a missing scheme, to pick a Contact scheme, and to turn
     * a sips URI into sip when the transport is not TLS.
     */
    public static final String SIP_SCHEME = "sip";
    public static final String SIPS_SCHEME = "sips";
    private static final String CNAME = SIPSoftphone.class.getName();
    private static final Logger LOGGER = Activator.LOGGER;
    /**
     * A single shared Random supplies the numeric suffix of each Via branch that createViaHeader
     * builds.
     */
    private static final Random RANDOM = new Random();
    /**
     * The type and subtype together make application/sdp. INVITE, re-INVITE and 200 bodies are
     * labelled with it, and hasSDP matches against it.
     */
    private static final String CONTENT_TYPE = "application";
    private static final String CONTENT_SUBTYPE = "sdp";
    /**
     * The value is in milliseconds. waitForResponse polls in 250 ms steps, so the default of 30000
     * allows up to 120 waits before it gives up and returns null.
     */
    private static final int DEFAULT_SIP_RESPONSE_TIMEOUT = 30 * 1000;
    private static final String STCONF_EVENT = "stconf-event";
    private static final String TEXT_XML = "text/xml";
    private static final String PARAM_REG_ID = "reg-id";
    private static final String PARAM_SIP_INSTANCE = "+sip.instance";
    /**
     * Each row pairs an event package with the content type used to subscribe to it.
     * subscribeToEvents only subscribes to packages that appear in the first column.
     */
    private static final String[][] EVENT_AND_CONTENT_TYPES = new String[][] {
        new String[] { STCONF_EVENT, TEXT_XML }
    };
    /**
     * These are the status codes counted as success when a caller passes no list of its own. By
     * default only 200 passes isTransactionSuccesssful.
     */
    private static final int[] DEFAULT_ACCEPTED_RCS = new int[] { 200 };
    /**
     * initInternal joins these methods into the single Allow header that is added to every
     * outgoing request and response.
     */
    private static final List<String> ALLOW_METHODS = Arrays.asList(Request.INVITE, Request.ACK, Request.CANCEL, Request.BYE, Request.NOTIFY, Request.INFO, Request.MESSAGE,
                                                                    Request.UPDATE);
    /**
     * Maps a Call-ID to the current SIP object for that call. An incoming call that is ringing
     * holds its ServerTransaction, a request sent inside a dialog whose call is unknown holds its
     * ClientTransaction, and a confirmed call holds its Dialog. Each method checks the stored type
     * before acting on it.
     */
    private Map<String, Object> calls = null;
    private List<SoftphoneListener> phoneListeners = null;
    private MediaManager mediaMgr = null;
    private UserAgentHeader userAgentHeader = null;
    private AllowHeader allowHeader = null;
    /**
     * This is the configuration passed to init, and the instance is shared with the media manager.
     * initInternal writes the media.session keys into it, and registerProxy may overwrite
     * sip.listening.address in it.
     */
    private Properties config = null;
    private Timer timer = null;
    private List<Registration> registrations = null;
    /**
     * Runs incoming SIP processing, media teardown and subscriptions. It is a cached pool unless
     * sip.message.queue.size is 1 or less, in which case a single thread is used.
     */
    private ExecutorService msgExecutor = null;
    /**
     * A single thread that delivers phone and media events to the listeners one at a time, in the
     * order they were submitted.
     */
    private ExecutorService eventExecutor = null;
    private int sipResponseTimeout = DEFAULT_SIP_RESPONSE_TIMEOUT;
    /**
     * Holds final responses keyed by client transaction branch id until the thread blocked in
     * waitForResponse takes them out. Its monitor also carries the wait and notify between that
     * method and processResponse.
     */
    private Map<String, Response> responseMap = null;

    /**
     * Sends a MESSAGE outside any dialog, with a fresh Call-ID and CSeq 1. Any response other than
     * 200, including no response within sipResponseTimeout, is raised from waitForSucessResponse
     * and reaches the caller as a SoftphoneException.
     */
    public String message(String toURI, String toAddress, String fromAddress, String msg, String mimeType) throws SoftphoneException {
        Response response = null;
        try {
            response = sendRequest(Request.MESSAGE, null, toURI, toAddress, fromAddress, msg, mimeType);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "message", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return response != null ? response.toString() : null;
    }

    /**
     * Blocks until the INVITE has a 200 response. processResponse handles that 200, which includes
     * sending the ACK and storing the dialog, before it wakes this thread. The Call-ID returned is
     * the given callId when one was passed, and otherwise the one the provider generated.
     */
    public String connect(String callId, String address, String toAddress, String fromAddress) throws SoftphoneException {
        Request request = null;
        try {
            request = sendInvite(callId, address, toAddress, fromAddress);
            return getCallId(request);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "connect", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
    }

    /**
     * Acts only on a call that is still ringing, meaning the map holds its ServerTransaction. For
     * an unknown id, a null id or a call that is already confirmed it returns false and sends
     * nothing.
     */
    public boolean answer(String callId) throws SoftphoneException {
        boolean answered = false;
        try {
            final Object call = callId != null ? calls.get(callId) : null;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "answer", "callId=" + callId + " call=" + call);
            }
            if (call != null && call instanceof ServerTransaction) {
                final ServerTransaction tx = (ServerTransaction) call;
                final Request request = tx.getRequest();
                byte[] sdp = null;
                try {
                    // With confirm false the media manager produces an answer to the offer in the
                    // INVITE. A null result means no acceptable media, and the call is then
                    // refused with 488 and a Warning header.
                    sdp = negotiateMedia(request, false);
                    if (sdp != null) {
                        sendMediaResponse(tx, Response.OK, sdp);
                    } else {
                        LOGGER.logp(Level.WARNING, CNAME, "answer", NLS.bind(LogMessages.unable_negotiate_media, request));
                        Response response = SIPDispatcher.getMessageFactory().createResponse(Response.NOT_ACCEPTABLE_HERE, request);
                        response.addHeader(SIPDispatcher.getHeaderFactory().createWarningHeader(userAgentHeader.getName(), response.getStatusCode(),
                                                                                                Messages.unable_negotiate_media));
                        sendResponse(response, tx);
                    }
                    // This is set after a 488 as well, so true means a final response was sent,
                    // not that the call connected.
                    answered = true;
                } catch (Throwable e) {
                    LOGGER.logp(Level.SEVERE, CNAME, "answer", e.getMessage(), e);
                    // negotiateMedia catches its own errors, so reaching this point with sdp still
                    // null means the failure happened before any body existed and a 488 can still
                    // be sent. If sending the 200 failed, no second final response is tried.
                    if (sdp == null) {
                        LOGGER.logp(Level.WARNING, CNAME, "answer", NLS.bind(LogMessages.unable_negotiate_media, request));
                        Response response = SIPDispatcher.getMessageFactory().createResponse(Response.NOT_ACCEPTABLE_HERE, request);
                        response.addHeader(SIPDispatcher.getHeaderFactory().createWarningHeader(userAgentHeader.getName(), response.getStatusCode(),
                                                                                                Messages.unable_negotiate_media));
                        sendResponse(response, tx);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "answer", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return answered;
    }

    /**
     * Rejects a ringing call with 603 Decline, then reports the status and a CALL_DECLINED event.
     * It returns false when the call is unknown or no longer held as a ServerTransaction.
     */
    public boolean decline(String callId) throws SoftphoneException {
        boolean declined = false;
        try {
            final Object call = callId != null ? calls.get(callId) : null;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "decline", "callId=" + callId + " call=" + call);
            }

            if (call != null && call instanceof ServerTransaction) {
                final ServerTransaction tx = (ServerTransaction) call;
                final Request request = tx.getRequest();
                Response response = SIPDispatcher.getMessageFactory().createResponse(Response.DECLINE, request);
                sendResponse(response, tx);
                dispatchPhoneStatus(NLS.bind(Messages.declining_incoming_call, callId));
                dispatchPhoneEvent(response, SoftphoneEvent.CALL_DECLINED);
                declined = true;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "decline", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return declined;
    }

    /**
     * It is synchronized, so two hang-ups cannot interleave. The BYE is built from the stored
     * Dialog, so only a confirmed or early dialog can be ended this way.
     */
    public synchronized boolean disconnect(String callId) throws SoftphoneException {
        boolean disconnected = false;
        try {
            final Object call = callId != null ? calls.get(callId) : null;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "disconnect", "callId=" + callId + " call=" + call);
            }
            if (call != null && call instanceof Dialog) {
                final Dialog dialog = (Dialog) call;
                final Request request = dialog.createRequest(Request.BYE);
                // Every Via host is replaced with the configured listening address, so replies
                // come back to that address and not to whatever host the dialog recorded.
                final ListIterator via = request.getHeaders(ViaHeader.NAME);
                while (via.hasNext()) {
                    ((ViaHeader) via.next()).setHost(config.getProperty("sip.listening.address"));
                }
                // getDialog stored the provider in the dialog's application data when the dialog
                // was first seen. That is why it can be read back here and used to build the
                // Contact.
                final SipProvider provider = (SipProvider) dialog.getApplicationData();
                request.setHeader(createContactHeader(request, provider));
                dispatchPhoneStatus(NLS.bind(Messages.ending_call_waiting_ack, callId));
                // The response code is not checked. A timeout returns null, and the method still
                // reports true once the BYE has been sent.
                waitForResponse(provider, dialog, request);
                disconnected = true;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.FINEST, CNAME, "disconnect", e.getMessage(), e);
            throw new SoftphoneException(e);
        } finally {
            // The entry is removed in every case, even when sending failed or the id was unknown.
            // removeCall also queues the release of the call's media session.
            removeCall(callId);
        }
        return disconnected;
    }

    /**
     * Ends a call that has not yet been answered. A pending ClientTransaction gets a CANCEL built
     * from that transaction, and a dialog that is not yet CONFIRMED gets one built from the
     * dialog. A confirmed call gets no request and the method returns false. A null callId reaches
     * Hashtable.get, which throws, and this surfaces as SoftphoneException.
     */
    public boolean cancel(String callId) throws SoftphoneException {
        boolean cancelled = false;
        try {
            Request request = null;
            final Object call = calls.get(callId);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "cancel", "callId=" + callId + " call=" + call);
            }
            if (call != null && call instanceof ClientTransaction) {
                request = ((ClientTransaction) call).createCancel();
            } else if (call != null && call instanceof Dialog) {
                final Dialog dialog = (Dialog) call;
                if (dialog.getState() != DialogState.CONFIRMED) {
                    request = dialog.createRequest(Request.CANCEL);
                    final ListIterator via = request.getHeaders(ViaHeader.NAME);
                    while (via.hasNext()) {
                        ((ViaHeader) via.next()).setHost(config.getProperty("sip.listening.address"));
                    }
                }
            }
            if (request != null) {
                // The CANCEL goes out on a new client transaction without waiting for a reply. The
                // later 200 passes through processResponse, which reports CALL_DISCONNECTED.
                final ClientTransaction tx =
                    SIPDispatcher.getSipProvider(request.getRequestURI()).getNewClientTransaction(request);
                tx.sendRequest();
                SIPDispatcher.logMessage(true, request);
                dispatchPhoneStatus(NLS.bind(Messages.cancelling_call, callId));
                dispatchPhoneEvent(request, SoftphoneEvent.CALL_CANCELLED);
                cancelled = true;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "cancel", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return cancelled;
    }

    /**
     * To pause, video is stopped first, then the media manager is paused, then a re-INVITE carries
     * the new session description. The video state is read before stopVideo, so the re-INVITE
     * offer keeps or drops video as it was before the pause. A failure to stop video is only
     * logged.
     */
    public boolean pause(String callId, boolean pause) throws SoftphoneException {
        boolean paused = false;
        try {
            final Object call = callId != null ? calls.get(callId) : null;
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "pause", "callId=" + callId + " pause=" + pause + " call=" + call);
            }
            if (call != null && call instanceof Dialog) {
                final boolean pauseVideo = hasVideo(callId);
                if (pause) {
                    try {
                        mediaMgr.stopVideo(callId);
                    } catch (Throwable e) {
                        LOGGER.logp(Level.SEVERE, CNAME, "pause", e.getMessage(), e);
                    }
                }
                mediaMgr.pause(callId, pause);
                sendReInvite(callId, DEFAULT_ACCEPTED_RCS, pauseVideo);
                paused = true;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "pause", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return paused;
    }

    /**
     * Refreshes the session with a re-INVITE that keeps the current video state and accepts only
     * 200. It throws when the call is not held as a Dialog.
     */
    public boolean sendReInvite(String callId) throws SoftphoneException {
        try {
            boolean pauseVideo = hasVideo(callId);
            sendReInvite(callId, DEFAULT_ACCEPTED_RCS, pauseVideo);
            return true;
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "sendReinvite", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
    }

    /**
     * Returns false for a null or unknown id without asking the media manager, so ids of calls
     * already removed never reach it.
     */
    public boolean hasAudio(String callId) throws SoftphoneException {
        boolean active = false;
        try {
            if (callId != null && calls.containsKey(callId)) {
                active = mediaMgr.hasAudio(callId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "hasAudio", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return active;
    }

    public boolean hasVideo(String callId) throws SoftphoneException {
        boolean hasVideo = false;
        try {
            if (callId != null && calls.containsKey(callId)) {
                hasVideo = mediaMgr.hasVideo(callId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "hasVideo", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return hasVideo;
    }

    public boolean hasDTMF(String callId) throws SoftphoneException {
        boolean hasDTMF = false;
        try {
            if (callId != null && calls.containsKey(callId)) {
                hasDTMF = mediaMgr.hasDTMF(callId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "hasDTMF", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return hasDTMF;
    }

    /**
     * Only a stored Dialog that is not TERMINATED counts as valid. A call that is still ringing,
     * and so held as a ServerTransaction, is reported as not valid.
     */
    public boolean isValid(String callId) {
        boolean active = false;
        final Object call = callId != null ? calls.get(callId) : null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "isValid", "callId=" + callId + " call=" + call);
        }
        if (call != null && call instanceof Dialog && ((Dialog) call).getState() != DialogState.TERMINATED) {
            active = true;
        }
        return active;
    }

    /**
     * This is stricter than isValid: only the CONFIRMED dialog state counts, so early dialogs and
     * ringing calls report false.
     */
    public boolean isEstablished(String callId) throws SoftphoneException {
        boolean established = false;
        final Object call = callId != null ? calls.get(callId) : null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "isEstablished", "callId=" + callId + " call=" + call);
        }
        if (call != null && call instanceof Dialog && ((Dialog) call).getState() == DialogState.CONFIRMED) {
            established = true;
        }
        return established;
    }

    public void sendDTMF(String callId, int dtmf) throws SoftphoneException {
        try {
            mediaMgr.sendDTMF(callId, dtmf);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "sendDTMF", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
    }

    /**
     * This and the recording methods pass straight to the media manager with no check of the calls
     * map, and a MediaException reaches the caller unwrapped.
     */
    public void startPlayback(String callId, String wavFileName) throws MediaException {
        mediaMgr.startPlayback(callId, wavFileName);
    }

    public void startRecording(String callId, String wavFileName, OutputStream sampleWriter, boolean enableDTMFDetection) throws MediaException {
        mediaMgr.startRecording(callId, wavFileName, sampleWriter, enableDTMFDetection);
    }

    public void stopRecording(String callId) throws MediaException {
        mediaMgr.stopRecording(callId);
    }

    /**
     * The listener list is created here and not in initInternal. A restart triggered by
     * registerProxy therefore keeps the registered listeners, while uninit clears them.
     */
    public void init(Properties configuration) throws SoftphoneException {
        config = configuration;
        phoneListeners = new Vector<SoftphoneListener>(1);
        initInternal();
    }

    public void uninit() throws SoftphoneException {
        phoneListeners.clear();
        uninitInternal();
    }

    /**
     * Replaces any registration for the same user and proxy, both compared without regard to case.
     * An expires of 0 only unregisters. A changed listening address restarts the whole SIP and
     * media stack before the new registration is created.
     */
    public void registerProxy(String authenicationId, String password, String authorizationId, String proxyUserName, String proxyAddress, int expires,
                              int keepAliveTimeout, String routeHeader, String sipListenAddress) throws SoftphoneException {
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                sb.append("authUserName=").append(authenicationId);
                // Each character of the secrets is logged as a star, so a four-character password
                // appears as four stars. Only its length is revealed.
                sb.append(" authPassword=").append(password != null ? password.replaceAll(".", "*") : "");
                sb.append(" authTokens=").append(authorizationId != null ? authorizationId.replaceAll(".", "*") : null);
                sb.append(" proxyUserName=").append(proxyUserName);
                sb.append(" proxyAddress=").append(proxyAddress);
                sb.append(" expires=").append(expires);
                sb.append(" keepAlive=").append(keepAliveTimeout);
                sb.append(" listeningAddress=").append(sipListenAddress);
                LOGGER.logp(Level.FINE, CNAME, "registerProxy", sb.toString());
            }
            // A bare user name is qualified with the proxy, so user u and proxy h give u@h. A name
            // that already contains @ is kept as it is.
            proxyUserName = proxyUserName.indexOf('@') != -1 ? proxyUserName : proxyUserName + '@' + proxyAddress;
            // When the transport override property is set, both values are replaced by URIs
            // carrying the override's port and transport. null means they stay as given.
            final String[] overrides = getTransportOverrides(proxyUserName, proxyAddress);
            if (overrides != null) {
                proxyUserName = overrides[0];
                proxyAddress = overrides[1];
            }
            // expires 0 reports PHONE_UNREGISTERED at once. The matching registration is still
            // cancelled by the loop below, and no new one is created.
            if (expires == 0) {
                final SoftphoneEvent evt = new SoftphoneEvent(SoftphoneEvent.PHONE_UNREGISTERED, "", proxyUserName, proxyAddress, proxyUserName, "");
                dispatch(evt);
            } else if (!config.getProperty("sip.listening.address").equals(sipListenAddress)) {
                uninitInternal();
                config.setProperty("sip.listening.address", sipListenAddress);
                initInternal();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "registerProxy", "restarted, listening address=" + sipListenAddress);
                }
            }
            for (int i = 0; i < registrations.size(); i++) {
                final Registration registration = registrations.get(i);
                if (registration.getProxyUserName().equalsIgnoreCase(proxyUserName) && registration.getProxyAddress().equalsIgnoreCase(proxyAddress)) {
                    registration.cancel();
                    registrations.remove(registration);
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "registerProxy", "registration=" + registration);
                }
            }
            // The new Registration receives this softphone. Its own behaviour is not shown here,
            // but it can call back through sendRegister, sendKeepAlive, getHop and getTimer.
            if (expires != 0) {
                final Registration registration =
                    new Registration(this, authenicationId, password, authorizationId, proxyUserName, proxyAddress, expires, keepAliveTimeout, routeHeader);
                registrations.add(registration);
            }
        } catch (SipException e) {
            // The stack's message text reaches the caller only when the default locale is US
            // English. Elsewhere the message is empty, while the exception is still chained and
            // logged.
            final String message = Locale.getDefault().equals(Locale.US) ? e.getMessage() : "";
            LOGGER.logp(Level.SEVERE, CNAME, "registerProxy", e.getMessage(), e);
            throw new SoftphoneException(message, e);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "registerProxy", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
    }

    /**
     * Blocks until the SUBSCRIBE has a 200. When it returns normally the result is true, and any
     * failure is thrown instead of returning false.
     */
    public boolean subscribe(String callId, String eventType, String contentType) throws SoftphoneException {
        boolean subscribed = false;
        try {
            sendSubscribe(callId, eventType, contentType);
            subscribed = true;
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "subscribe", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return subscribed;
    }

    /**
     * Sends MESSAGE inside the dialog of an existing call. mimeType must contain a slash, because
     * it is split into a type and a subtype.
     */
    public String message(String callId, String msg, String mimeType) throws SoftphoneException {
        Response response = null;
        try {
            response = sendMessage(callId, Request.MESSAGE, msg, mimeType);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "message", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return response != null ? response.toString() : null;
    }

    /**
     * Sends INFO inside the dialog of an existing call, with the same body and content-type rules
     * as the in-dialog MESSAGE.
     */
    public String info(String callId, String msg, String mimeType) throws SoftphoneException {
        Response response = null;
        try {
            response = sendMessage(callId, Request.INFO, msg, mimeType);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "message", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return response != null ? response.toString() : null;
    }

    public void sendAudio(String callId, byte[] data, int offset, int length, int timestamp) throws SoftphoneException {
        try {
            mediaMgr.processAudio(callId, data, offset, length, timestamp);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "sendAudio", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
    }

    public void addSoftphoneListener(SoftphoneListener listener) {
        phoneListeners.add(listener);
    }

    public void removeSoftphoneListener(SoftphoneListener listener) {
        phoneListeners.remove(listener);
    }

    public MediaManager getMediaManager() {
        return mediaMgr;
    }

    /**
     * When the call has no video, video is unpaused and a re-INVITE offers it. 491 is accepted
     * alongside 200 so a request glare does not throw. The method returns true only if the media
     * manager reports video after that.
     */
    public boolean startVideo(String callId, Canvas localScreen, Canvas remoteScreen) throws SoftphoneException {
        boolean started = false;
        try {
            if (!mediaMgr.hasVideo(callId)) {
                mediaMgr.pauseVideo(callId, false);
                sendReInvite(callId, new int[] { 200, 491 }, true);
            }
            if (mediaMgr.hasVideo(callId)) {
                mediaMgr.startVideo(callId, localScreen, remoteScreen);
                started = true;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "startVideo", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return started;
    }

    /**
     * Each of the three steps runs in its own try block, so a failure in one still lets the next
     * run. Errors are only logged, and the result is true only when the final stopVideo succeeds.
     */
    public boolean stopVideo(String callId) throws SoftphoneException {
        boolean stopped = false;
        try {
            mediaMgr.pauseVideo(callId, true);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "stopVideo", e.getMessage(), e);
        }
        try {
            sendReInvite(callId, DEFAULT_ACCEPTED_RCS, true);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "stopVideo", e.getMessage(), e);
        }
        try {
            mediaMgr.stopVideo(callId);
            stopped = true;
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "stopVideo", e.getMessage(), e);
        }
        return stopped;
    }

    /**
     * The layout goes to the media manager as a media event created with a fixed event id. Unless
     * something throws, the result is true.
     */
    public boolean setVideoLayout(final String callId, final Object[] layout) throws SoftphoneException {
        try {
            mediaMgr.processMediaEvent(mediaMgr.createMediaEvent(5, callId, null, layout, -1));
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "setVideoLayout", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        return true;
    }

    /**
     * Order matters here. The maps and executors must exist before the listener is added,
     * SIPDispatcher must be initialised before its header factory builds the User-Agent and Allow
     * headers, and the media.session keys must be in config before mediaMgr.init reads it.
     */
    private void initInternal() throws SoftphoneException {
        LOGGER.entering(CNAME, "initInternal");
        LOGGER.logp(Level.INFO, CNAME, "initInternal", NLS.bind(LogMessages.softphone_configuration, LoggingUtil.getPropertiesAsString(config)));
        try {
            registrations = new Vector<Registration>(3);
            responseMap = new Hashtable<String, Response>(1);
            calls = new Hashtable<String, Object>(1);
            final String USER_AGENT = config.getProperty("sip.user.agent", "Sametime-Softphone");
            // Anything other than a number makes parseInt throw, and init then fails with
            // SoftphoneException. The default of 2 selects the cached thread pool.
            final int queueSize = Integer.parseInt(config.getProperty("sip.message.queue.size", "2"));
            msgExecutor = queueSize > 1 ? Executors.newCachedThreadPool() : Executors.newSingleThreadExecutor();
            eventExecutor = Executors.newSingleThreadExecutor();
            timer = new Timer(USER_AGENT + "-Timer");
            SIPDispatcher.addSipListener(this);
            SIPDispatcher.init(config);
            userAgentHeader = SIPDispatcher.getHeaderFactory().createUserAgentHeader(Arrays.asList(USER_AGENT));
            StringBuffer sb = new StringBuffer();
            // Joins the method list with commas, giving INVITE, ACK, CANCEL, BYE, NOTIFY, INFO,
            // MESSAGE, UPDATE.
            for (int i = 0; i < ALLOW_METHODS.size(); i++) {
                sb.append(ALLOW_METHODS.get(i));
                if (i + 1 < ALLOW_METHODS.size()) {
                    sb.append(", ");
                }
            }
            allowHeader = SIPDispatcher.getHeaderFactory().createAllowHeader(sb.toString());
            sipResponseTimeout =
                config.containsKey("sip.response.timeout") ? Integer.parseInt(config.getProperty("sip.response.timeout")) : DEFAULT_SIP_RESPONSE_TIMEOUT;
            // The class named by media.manager.name must have a public no-argument constructor,
            // because it is created by reflection. A missing property or class aborts init.
            mediaMgr = (MediaManager) Class.forName(config.getProperty("media.manager.name")).newInstance();
            mediaMgr.addListener(SIPSoftphone.this);
            config.put("media.session.address", config.getProperty("sip.listening.address"));
            config.put("media.session.name", USER_AGENT);
            mediaMgr.init(config);
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "initInternal", e.getMessage(), e);
            throw new SoftphoneException(e);
        }
        LOGGER.exiting(CNAME, "initInternal");
    }

    /**
     * Removing the SIP listener comes first, so no new callbacks arrive during teardown. Errors
     * are logged and not thrown, so uninit and the restart in registerProxy carry on past a
     * failing step.
     */
    private void uninitInternal() throws SoftphoneException {
        LOGGER.entering(CNAME, "uninitInternal");
        try {
            SIPDispatcher.removeSipListener(this);
            for (int i = 0; i < registrations.size(); i++) {
                final Registration registration = registrations.get(i);
                registration.cancel();
            }
            registrations.clear();
            // notify wakes one thread blocked in waitForResponse so it re-checks the now empty
            // map. That thread keeps waiting until its own counter runs out.
            synchronized (responseMap) {
                responseMap.clear();
                responseMap.notify();
            }
            timer.cancel();
            calls.clear();
            SIPDispatcher.uninit();
            mediaMgr.uninit();
            // shutdownNow interrupts running tasks, so pending media releases and dispatches
            // queued before this point may not run.
            msgExecutor.shutdownNow();
            eventExecutor.shutdownNow();

        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "uninitInternal", e.getMessage(), e);
        }
        LOGGER.exiting(CNAME, "uninitInternal");
    }

    /**
     * Copies the port and transport of sip.register.transport.override onto both the user URI and
     * the proxy URI. An override without an @ is prefixed with localhost so it still parses, so
     * :5080;transport=tcp becomes localhost:5080;transport=tcp. Any failure, including an override
     * without a transport parameter, makes the result null.
     */
    private String[] getTransportOverrides(final String userAtProxy, final String proxyAddress) {
        String[] values = null;
        try {
            String overrides = config.getProperty("sip.register.transport.override");
            if (overrides != null) {
                values = new String[2];
                overrides = overrides.indexOf('@') != -1 ? overrides : "localhost" + overrides;
                final SipURI sipOverrideURI = createSipURI(overrides);
                final int port = sipOverrideURI.getPort();
                final String transport = sipOverrideURI.getParameter("transport");

                final SipURI sipUserURI = createSipURI(userAtProxy);
                sipUserURI.setPort(port);
                sipUserURI.setParameter("transport", transport);
                String uri = sipUserURI.toString();
                // sips with a non-TLS transport is rewritten to sip by replacing the text before
                // the first colon. For example, sips:u@h with transport tcp and port 5080 becomes
                // sip:u@h:5080;transport=tcp.
                if (sipUserURI.getScheme().equalsIgnoreCase(SIPS_SCHEME) && !transport.equalsIgnoreCase("TLS")) {
                    final String uriWithSipScheme = sipUserURI.toString();
                    final int firstColonIndex = uriWithSipScheme.indexOf(':');
                    uri = SIP_SCHEME + ':' + uriWithSipScheme.substring(firstColonIndex + 1);
                }
                values[0] = uri;

                final SipURI sipProxyURI = createSipURI(proxyAddress);
                sipProxyURI.setPort(port);
                sipProxyURI.setParameter("transport", transport);
                uri = sipProxyURI.toString();
                if (sipProxyURI.getScheme().equalsIgnoreCase(SIPS_SCHEME) && !transport.equalsIgnoreCase("TLS")) {
                    final String uriWithSipScheme = sipProxyURI.toString();
                    final int firstColonIndex = uriWithSipScheme.indexOf(':');
                    uri = SIP_SCHEME + ':' + uriWithSipScheme.substring(firstColonIndex + 1);
                }
                values[1] = uri;
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "getTransportOverrides", e.getMessage(), e);
            values = null;
        }
        return values;
    }

    /**
     * Path validation is off unless sip.validate.message.path is true. When it is on, a request
     * for an unknown call is accepted only if its To user and host, its From user and host, or one
     * of its Via hosts matches a current registration. With no registrations, every such request
     * is rejected.
     */
    private boolean isValid(Message msg) throws SoftphoneException {
        boolean valid = false;

        if (!Boolean.parseBoolean(config.getProperty("sip.validate.message.path"))) {
            valid = true;
        } else {
            try {
                final long start = System.currentTimeMillis();
                final String callId = getCallId(msg);
                /*
                 * Messages that belong to a known call are always accepted.
                 */
                if (!calls.containsKey(callId)) {
                    final FromHeader fromHeader = (FromHeader) msg.getHeader(FromHeader.NAME);
                    final SipURI fromURI = (SipURI) fromHeader.getAddress().getURI();
                    final String fromUser = fromURI.getUser() != null ? fromURI.getUser().toLowerCase() : "";
                    // Host names are resolved through DNS for every unknown request, so validation
                    // can block on name lookups. An unknown To or From host throws, and
                    // processRequest then logs the request without answering it.
                    final String fromHost = InetAddress.getByName(fromURI.getHost()).getHostAddress();

                    final ToHeader toHeader = (ToHeader) msg.getHeader(ToHeader.NAME);
                    final SipURI toURI = (SipURI) toHeader.getAddress().getURI();
                    final String toUser = toURI.getUser() != null ? toURI.getUser().toLowerCase() : "";
                    final String toHost = InetAddress.getByName(toURI.getHost()).getHostAddress();

                    final ListIterator vias = msg.getHeaders(ViaHeader.NAME);
                    final List<String> viaHosts = new ArrayList<String>(3);

                    while (vias.hasNext()) {
                        final ViaHeader viaHeader = (ViaHeader) vias.next();
                        final String host = viaHeader.getHost().toLowerCase();
                        viaHosts.add(host);
                        try {
                            // Each Via host is added both as written and as its resolved address,
                            // so a registration given by address matches either form. A name that
                            // cannot be resolved is kept only in its written form.
                            viaHosts.add(InetAddress.getByName(host).getHostAddress());
                        } catch (UnknownHostException e) {
                            LOGGER.logp(Level.WARNING, CNAME, "isValid", e.getMessage(), e);
                        }
                    }

                    for (int i = 0; i < registrations.size(); i++) {
                        final Registration registration = registrations.get(i);
                        String regUser = registration.getProxyUserName().toLowerCase();
                        // When the registered user is percent-escaped and at least one header user
                        // is not, the registered user is decoded first, so u%40d is compared as
                        // u@d.
                        if (regUser.indexOf('%') != -1 && (toUser.indexOf('%') == -1 || fromUser.indexOf('%') == -1)) {
                            // Registration username is escaped. Try un-escaping it when comparing it to the "To" or "From" header.
                            regUser = URLDecoder.decode(regUser, "UTF-8");
                        }
                        String regHost = registration.getProxyAddress().toLowerCase();
                        // Strips the port and parameters from the registered proxy before
                        // resolving it, so h:5061;transport=tls resolves h.
                        final StringTokenizer st = new StringTokenizer(regHost, ":;");
                        if (st.countTokens() > 0) {
                            regHost = st.nextToken();
                        }
                        final String regHostAddress = InetAddress.getByName(regHost).getHostAddress();
                        // These are substring tests. A registered user u1@h contains a To user u1,
                        // and an empty user part is contained in every string, which leaves only
                        // the host to decide.
                        if (toUser != null && regUser.contains(toUser.toLowerCase()) && regHostAddress.contains(toHost.toLowerCase())) {
                            valid = true;
                            break;
                        } else if (fromUser != null && regUser.contains(fromUser.toLowerCase()) && regHostAddress.contains(fromHost.toLowerCase())) {
                            valid = true;
                            break;
                        } else if (viaHosts.contains(regHostAddress)) {
                            valid = true;
                            break;
                        }
                    }
                } else {
                    valid = true;
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    long elapsed = System.currentTimeMillis() - start;
                    LOGGER.logp(Level.FINE, CNAME, "isValid", "callId=" + callId + " elapsed time=" + elapsed);
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "isValid", e.getMessage(), e);
                throw new SoftphoneException(e);
            }
        }
        return valid;
    }

    /**
     * A Contact is added only when the response has none. The provider comes from the dialog's
     * application data, or from the request URI when the transaction has no dialog. The response
     * is also stored as the transaction's application data.
     */
    private void sendResponse(Response response, ServerTransaction st) throws Exception {
        if (response.getHeader(ContactHeader.NAME) == null) {
            SipProvider provider = null;
            Request request = null;
            Dialog dialog = st.getDialog();
            if (dialog != null) {
                provider = (SipProvider) dialog.getApplicationData();
            } else {
                request = st.getRequest();
                provider = request != null ? SIPDispatcher.getSipProvider(request.getRequestURI()) : null;
            }
            if (provider != null) {
                response.setHeader(createContactHeader(response, provider));
            }
        }
        response.addHeader(allowHeader);
        st.setApplicationData(response);
        st.sendResponse(response);
        SIPDispatcher.logMessage(true, response);
        dispatchPhoneStatus(NLS.bind(Messages.sending_response,
                                     new String[] { String.valueOf(response.getStatusCode()), response.getReasonPhrase(), getCallId(response) }));
    }

    /**
     * Puts the SDP in the body as application/sdp. Only a 200 is reported as progressing, with a
     * status that the ACK is now awaited.
     */
    private void sendMediaResponse(ServerTransaction st, int rc, byte[] sdp) throws Exception {
        final Request request = st.getRequest();
        final Response response = SIPDispatcher.getMessageFactory().createResponse(rc, request);
        final String callId = getCallId(response);
        final ContentTypeHeader contentType =
            SIPDispatcher.getHeaderFactory().createContentTypeHeader(SIPSoftphone.CONTENT_TYPE, SIPSoftphone.CONTENT_SUBTYPE);
        response.setContent(sdp, contentType);
        sendResponse(response, st);
        if (response.getStatusCode() == Response.OK) {
            dispatchPhoneStatus(NLS.bind(Messages.waiting_for_ack, callId));
            dispatchPhoneEvent(response, SoftphoneEvent.CALL_PROGRESSING);
        }
    }

    /**
     * A null message gives null. For any other message the Call-ID header is assumed to be
     * present.
     */
    private String getCallId(final Message msg) {
        String callId = null;
        if (msg != null) {
            final CallIdHeader callIdHeader = (CallIdHeader) msg.getHeader(CallIdHeader.NAME);
            callId = callIdHeader.getCallId();
        }
        return callId;
    }

    /**
     * Uses the given dialog first, then the transaction's own dialog, then a new one from the
     * provider. Whichever is chosen gets the provider as its application data, which the later
     * casts in disconnect, sendReInvite, sendSubscribe and sendMessage depend on.
     */
    private Dialog getDialog(SipProvider provider, Dialog dialog, Request request, Transaction tx) {
        Dialog newDialog = dialog;
        if (newDialog == null) {
            try {
                newDialog = tx.getDialog() != null ? tx.getDialog() : provider.getNewDialog(tx);
            } catch (SipException e) {
                LOGGER.logp(Level.ALL, CNAME, "getDialog", e.getMessage(), e);
            }
        }
        if (newDialog != null) {
            newDialog.setApplicationData(provider);
        }
        return newDialog;
    }

    /*
     * Send client initiated requests other than INVITE.
     */
    private Response sendRequest(String method, String callId, String toURI, String toAddress, String fromAddress, Object content, String contentType) throws Exception {
        // The dialog stays null, so this request never enters the calls map, even when a callId is
        // passed to name its Call-ID.
        Dialog dialog = null;
        final SipURI requestURI = createSipURI(toURI);
        final String remoteHost = requestURI.toString();
        final Address to =
            createAddress(toAddress != null && !toAddress.equals("") ? toAddress : remoteHost);
        final Address from = createFromAddress(fromAddress);
        final FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader(from, null);
        // The From tag is the decimal text of a random double below 10000, such as 1234.567...,
        // and not an integer.
        fromHeader.setTag(String.valueOf(Math.random() * 10000));
        final ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader(to, null);
        final List viaHeaders = createViaHeader(requestURI);
        final MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader(70);
        final CallIdHeader callIdHeader = SIPDispatcher.getSipProvider(requestURI).getNewCallId();
        if (callId != null) {
            callIdHeader.setCallId(callId);
        }
        final CSeqHeader cSeqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader(1L, method);
        final Request request =
            SIPDispatcher.getMessageFactory().createRequest(requestURI, method, callIdHeader, cSeqHeader, fromHeader, toHeader,
                                                            viaHeaders, maxForwards);
        final SipProvider provider = SIPDispatcher.getSipProvider(requestURI);
        final ContactHeader contactHeader = createContactHeader(request, provider);
        request.setHeader(contactHeader);
        request.addHeader(userAgentHeader);
        request.addHeader(allowHeader);
        if (content != null && contentType != null) {
            // contentType must look like type/subtype. text/plain splits into text and plain, and
            // text without a slash throws an index error.
            final String[] values = contentType.split("/");
            final ContentTypeHeader ctHeader = SIPDispatcher.getHeaderFactory().createContentTypeHeader(values[0], values[1]);
            request.setHeader(ctHeader);
            request.setContent(content, ctHeader);
        }
        return waitForSucessResponse(provider, dialog, request);
    }

    /**
     * Builds the initial INVITE with CSeq 1 and the local SDP offer. Video is not kept at this
     * stage, since the offer is requested with keepVideo false.
     */
    private Request sendInvite(String callId, String toURI, String toAddress, String fromAddress) throws Exception {
        final SipURI requestURI = createSipURI(toURI);
        final String remoteHost = requestURI.toString();
        final Address to =
            createAddress(toAddress != null && !toAddress.equals("") ? toAddress : remoteHost);
        final Address from = createFromAddress(fromAddress);
        final FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader(from, null);
        fromHeader.setTag(String.valueOf(Math.random() * 10000));
        final ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader(to, null);
        final List viaHeaders = createViaHeader(requestURI);
        final ContentTypeHeader contentType =
            SIPDispatcher.getHeaderFactory().createContentTypeHeader(SIPSoftphone.CONTENT_TYPE, SIPSoftphone.CONTENT_SUBTYPE);
        final MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader(70);
        final CallIdHeader callIdHeader = SIPDispatcher.getSipProvider(requestURI).getNewCallId();
        if (callId != null) {
            callIdHeader.setCallId(callId);
        }
        final CSeqHeader cSeqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader(1L, Request.INVITE);
        final Request request =
            SIPDispatcher.getMessageFactory().createRequest(requestURI, Request.INVITE, callIdHeader, cSeqHeader, fromHeader, toHeader,
                                                            viaHeaders, maxForwards, contentType, mediaMgr.getLocalSessionDescription(callId, false));
        final SipProvider provider = SIPDispatcher.getSipProvider(requestURI);
        final ContactHeader contactHeader = createContactHeader(request, provider);
        request.setHeader(contactHeader);
        request.addHeader(userAgentHeader);
        request.addHeader(allowHeader);
        // No dialog is passed, so the call is not put into calls here. It first appears there when
        // processInviteOk stores the dialog on the 183 or 200.
        waitForSucessResponse(provider, null, request);
        dispatchPhoneStatus(NLS.bind(Messages.waiting_for_ack, callId));
        dispatchPhoneEvent(request, SoftphoneEvent.CALL_PROGRESSING);
        return request;
    }

    /**
     * Re-INVITEs need an existing Dialog. Any other stored object, or none at all, throws
     * unable_locate_active_call. The response must match one of acceptedRCs, and its ACK and media
     * confirmation happen in processInviteOk.
     */
    private Request sendReInvite(String callId, int[] acceptedRCs, boolean keepVideo) throws Exception {
        final Object call = callId != null ? calls.get(callId) : null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendReInvite", "callId=" + callId + " call=" + call);
        }
        if (call != null && call instanceof Dialog) {
            final Dialog dialog = (Dialog) call;
            final Request request = dialog.createRequest(Request.INVITE);
            final ListIterator via = request.getHeaders(ViaHeader.NAME);
            while (via.hasNext()) {
                ((ViaHeader) via.next()).setHost(config.getProperty("sip.listening.address"));
            }
            final ContentTypeHeader contentType =
                SIPDispatcher.getHeaderFactory().createContentTypeHeader(SIPSoftphone.CONTENT_TYPE, SIPSoftphone.CONTENT_SUBTYPE);
            request.setContent(mediaMgr.getLocalSessionDescription(callId, keepVideo), contentType);
            final SipProvider provider = (SipProvider) dialog.getApplicationData();
            final ContactHeader contactHeader = createContactHeader(request, provider);
            request.setHeader(contactHeader);
            request.addHeader(userAgentHeader);
            request.addHeader(allowHeader);
            final Response response = waitForResponse(provider, dialog, request);
            isTransactionSuccesssful(request, response, acceptedRCs);
            dispatchPhoneStatus(NLS.bind(Messages.waiting_for_ack, callId));
            return request;
        } else {
            throw new SoftphoneException(NLS.bind(Errors.unable_locate_active_call, callId));
        }
    }

    /**
     * The request is built from null text and given an explicit hop through Router. It is then
     * sent through provider.sendRequest, which uses no client transaction, so no response is
     * awaited or matched.
     */
    protected void sendKeepAlive(String remoteURI) throws Exception {
        final Request request = SIPDispatcher.getMessageFactory().createRequest(null);
        Router.setRequestHop(request, getHop(remoteURI));
        final SipURI requestURI = createSipURI(remoteURI);
        final SipProvider provider = SIPDispatcher.getSipProvider(requestURI);
        provider.sendRequest(request);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendKeepAlive", new StringBuffer().append("sending keep-alive sipProxyURI=").append(requestURI).
                append(" request=").append(request).toString());
        }
    }

    /**
     * The first attempt carries a preemptive header when createAuthorizationHeader allows one. A
     * 401 is answered once with credentials built from its challenge. The result is checked
     * against 200 unless the Contact is a wildcard or expires is 0, since unregistering is not
     * validated.
     */
    protected Response sendRegister(String authenicationId, String password, String authorizationId, String fromAddress, String proxyURI, int expires,
                                    String sipListenAddress, String registrationId) throws Exception {
        Response response = null;
        Request request = createRegisterRequest(fromAddress, proxyURI, expires, sipListenAddress, registrationId);
        final Header authHeader = createAuthorizationHeader(request, null, authenicationId, password, authorizationId);
        if (authHeader != null) {
            request.addHeader(authHeader);
        }
        final SipProvider provider = SIPDispatcher.getSipProvider(request.getRequestURI());
        response = waitForResponse(provider, null, request);
        int rc = response != null ? response.getStatusCode() : -1;
        if (rc == Response.UNAUTHORIZED) {
            /*
             * The response carries a WWW-Authenticate challenge; answer it with new credentials.
             */
            if (authHeader != null) {
                request.removeHeader(authHeader.getName());
            }
            final Header header = createAuthorizationHeader(request, response, authenicationId, password, authorizationId);
            if (header != null) {
                // A Digest challenge with qop gets a completely new request, with a new Call-ID,
                // From tag and CSeq 1. Any other challenge reuses the request and raises its CSeq
                // by one, so 1 becomes 2.
                if (header instanceof AuthorizationHeader && ((AuthorizationHeader) header).getQop() != null) {
                    request = createRegisterRequest(fromAddress, proxyURI, expires, sipListenAddress, registrationId);
                } else {
                    final CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
                    cSeqHeader.setSeqNumber(cSeqHeader.getSeqNumber() + 1l);
                }
                request.addHeader(header);
                response = waitForResponse(provider, null, request);
            }
        }
        if (!((ContactHeader) request.getHeader(ContactHeader.NAME)).isWildCard() && expires != 0) {
            isTransactionSuccesssful(request, response, DEFAULT_ACCEPTED_RCS);
        }
        return response;
    }

    /**
     * Uses the stored Dialog, or the dialog of a ringing call's ServerTransaction. contentType
     * must have the form type/subtype, and the SUBSCRIBE must receive a 200 or the method throws.
     */
    private Request sendSubscribe(String callId, String eventPackage, String contentType) throws Exception {
        final Object call = callId != null ? calls.get(callId) : null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendSubscribe", "callId=" + callId + " call=" + call);
        }
        if (call != null) {
            Dialog dialog = null;
            if (call instanceof Dialog) {
                dialog = (Dialog) call;
            } else if (call instanceof ServerTransaction) {
                dialog = ((ServerTransaction) call).getDialog();
            }
            final Request request = dialog.createRequest(Request.SUBSCRIBE);
            final ListIterator via = request.getHeaders(ViaHeader.NAME);
            while (via.hasNext()) {
                ((ViaHeader) via.next()).setHost(config.getProperty("sip.listening.address"));
            }
            final SipProvider sipProvider = (SipProvider) dialog.getApplicationData();
            final String[] values = contentType.split("/");
            final ContentTypeHeader ctHeader =
                SIPDispatcher.getHeaderFactory().createContentTypeHeader(values[0], values[1]);
            request.setHeader(ctHeader);
            request.setHeader(SIPDispatcher.getHeaderFactory().createEventHeader(eventPackage));
            final ContactHeader contactHeader = createContactHeader(request, sipProvider);
            request.setHeader(contactHeader);
            request.addHeader(userAgentHeader);
            request.addHeader(allowHeader);
            waitForSucessResponse(sipProvider, dialog, request);
            return request;
        } else {
            throw new SoftphoneException(NLS.bind(Errors.unable_locate_active_call, callId));
        }
    }

    /**
     * Builds the request from the call's dialog, so CSeq and tags follow that dialog. The body is
     * optional, but the Content-Type header is set even when there is no body.
     */
    private Response sendMessage(String callId, String method, String content, String contentType) throws Exception {
        Response response = null;
        final Object call = callId != null ? calls.get(callId) : null;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendMessage", "callId=" + callId + " call=" + call);
        }
        if (call != null) {
            Dialog dialog = null;
            if (call instanceof Dialog) {
                dialog = (Dialog) call;
            } else if (call instanceof ServerTransaction) {
                dialog = ((ServerTransaction) call).getDialog();
            }
            final Request request = dialog.createRequest(method);
            final ListIterator via = request.getHeaders(ViaHeader.NAME);
            while (via.hasNext()) {
                ((ViaHeader) via.next()).setHost(config.getProperty("sip.listening.address"));
            }
            final SipProvider sipProvider = (SipProvider) dialog.getApplicationData();
            final String[] values = contentType.split("/");
            final ContentTypeHeader ctHeader =
                SIPDispatcher.getHeaderFactory().createContentTypeHeader(values[0], values[1]);
            request.setHeader(ctHeader);
            if (content != null) {
                request.setContent(content, ctHeader);
            }
            final ContactHeader contactHeader = createContactHeader(request, sipProvider);
            request.setHeader(contactHeader);
            request.addHeader(userAgentHeader);
            request.addHeader(allowHeader);
            response = waitForSucessResponse(sipProvider, dialog, request);
        } else {
            throw new SoftphoneException(NLS.bind(Errors.unable_locate_active_call, callId));
        }
        return response;
    }

    /**
     * From and To carry the same address of record, and each call gets a new Call-ID from the
     * provider. sipListenAddress becomes the Contact: * gives the wildcard used to clear bindings,
     * a sip or sips URI is used as it is, and any other value becomes the user part in front of
     * the listening point.
     */
    protected Request createRegisterRequest(String fromURI, String toURI, int expires, String sipListenAddress, String registrationId) throws Exception {
        final Address toFrom = createAddress(fromURI);
        final SipURI toEndpoint = createSipURI(toURI);
        final SipProvider provider = SIPDispatcher.getSipProvider(toEndpoint);
        final FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader(toFrom, null);
        fromHeader.setTag(String.valueOf(Math.random() * 10000));
        final ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader(toFrom, null);
        final List viaHeaders = createViaHeader(toEndpoint);
        final MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader(70);
        final CSeqHeader cSeqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader(1L, Request.REGISTER);
        final Request request = SIPDispatcher.getMessageFactory().createRequest(toEndpoint, Request.REGISTER, provider.getNewCallId(),
                                                                                cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwards);
        final Properties params = new Properties();
        // Properties is a Hashtable, so a null registrationId makes this put throw and no request
        // is built.
        params.put(PARAM_REG_ID, registrationId);
        final ContactHeader contactHeader = createContactHeader(sipListenAddress, params, request, provider);
        request.setHeader(contactHeader);
        request.setHeader(SIPDispatcher.getHeaderFactory().createExpiresHeader(expires));
        request.addHeader(userAgentHeader);
        request.addHeader(allowHeader);
        return request;
    }

    private void startAudio(String callId) throws MediaException {
        mediaMgr.startAudio(callId);
    }

    private void stopAudio(String callId) throws MediaException {
        mediaMgr.stopAudio(callId);
    }

    /**
     * The dialog's local sequence number is raised before it is read, so a dialog whose last CSeq
     * was 4 yields 5.
     */
    private CSeqHeader createCSeqHeader(Dialog dialog, String method) throws ParseException, InvalidArgumentException {
        dialog.incrementLocalSequenceNumber();
        final CSeqHeader cSeqHeader =
            SIPDispatcher.getHeaderFactory().createCSeqHeader(dialog.getLocalSeqNumber(), method);
        return cSeqHeader;
    }

    private ContactHeader createContactHeader(final Message request, final SipProvider provider) throws ParseException, URISyntaxException, SipException {
        return createContactHeader(null, request, provider);
    }

    private ContactHeader createContactHeader(final String localURI, final Message request, final SipProvider provider) throws ParseException, URISyntaxException,
                                                                                                                              SipException {
        return createContactHeader(
                                   /*localURI=*/localURI, /*params=*/null, /*request=*/request, /*provider=*/provider);
    }

    /**
     * With no usable localURI, the Contact is built from the first listening point. A request
     * takes its scheme from From and a response takes it from To, giving for example
     * sips:user@ip:port;transport=tls. createSipURI may then drop a default port or a redundant
     * transport.
     */
    private ContactHeader createContactHeader(final String localURI, final Properties params, final Message msg,
                                              final SipProvider provider) throws ParseException, URISyntaxException, SipException {
        ContactHeader contactHeader = null;
        if (localURI != null && localURI.equals("*")) {
            contactHeader = (ContactHeader) SIPDispatcher.getHeaderFactory().createHeader(ContactHeader.NAME, "*");
        } else if (localURI != null && (localURI.startsWith(SIP_SCHEME) || localURI.startsWith(SIPS_SCHEME))) {
            final SipURI sipURI = createSipURI(localURI);
            final Address address = SIPDispatcher.getAddressFactory().createAddress(sipURI);
            contactHeader = SIPDispatcher.getHeaderFactory().createContactHeader(address);
        } else {
            final ListeningPoint listeningPoint = provider.getListeningPoints()[0];
            final StringBuffer sipURI = new StringBuffer();
            if (msg != null) {
                final FromHeader fromHeader = msg instanceof Request ? (FromHeader) msg.getHeader(FromHeader.NAME) : null;
                final ToHeader toHeader = msg instanceof Response ? (ToHeader) msg.getHeader(ToHeader.NAME) : null;
                if (fromHeader != null) {
                    sipURI.append(((SipURI) fromHeader.getAddress().getURI()).getScheme()).append(':');
                } else if (toHeader != null) {
                    sipURI.append(((SipURI) toHeader.getAddress().getURI()).getScheme()).append(':');
                }
            }
            if (localURI != null && !localURI.equals("")) {
                sipURI.append(localURI);
                sipURI.append('@');
            }
            sipURI.append(listeningPoint.getIPAddress());
            sipURI.append(':').append(listeningPoint.getPort());
            sipURI.append(";transport=".intern()).append(listeningPoint.getTransport());
            final Address address = createAddress(createSipURI(sipURI.toString()).toString());
            contactHeader = SIPDispatcher.getHeaderFactory().createContactHeader(address);
            // sip.register.instance.id is added as a +sip.instance parameter in the form
            // <urn:uuid:id>. The extra parameters, such as reg-id, are added after it.
            if (config.containsKey("sip.register.instance.id")) {
                final String uuid = "<urn:uuid:" + config.getProperty("sip.register.instance.id") + ">";
                contactHeader.setParameter(PARAM_SIP_INSTANCE, uuid);
            }
            if (params != null) {
                for (final Map.Entry entry : params.entrySet()) {
                    contactHeader.setParameter(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        return contactHeader;
    }

    /**
     * Adds one Via per listening point, and all of them share one branch. The z9hG4bK prefix is
     * the RFC 3261 marker for branch ids. The host is the configured listening address rather than
     * the listening point's own address.
     */
    private List createViaHeader(URI requestURI) throws ParseException, InvalidArgumentException, SipException {
        final ArrayList viaHeaders = new ArrayList(2);
        final boolean useTCPContact = Boolean.parseBoolean(config.getProperty("sip.connection.reuse", Boolean.FALSE.toString()));
        final String branch = "z9hG4bK".intern() + RANDOM.nextLong();
        final SipProvider provider = SIPDispatcher.getSipProvider(requestURI);
        if (provider == null) {
            throw new SipException("Unable to locate SIP provider for:" + requestURI);
        }
        final ListeningPoint[] listeningPoints = provider.getListeningPoints();
        for (int i = 0; i < listeningPoints.length; i++) {
            final ListeningPoint listeningPoint = listeningPoints[i];
            final ViaHeader viaHeader =
                SIPDispatcher.getHeaderFactory().createViaHeader(config.getProperty("sip.listening.address"), listeningPoint.getPort(),
                                                                 listeningPoint.getTransport(), branch);
            if (useTCPContact) {
                // With sip.connection.reuse set, the alias parameter asks the next hop to reuse
                // this connection for requests it sends back, as in RFC 5923.
                viaHeader.setParameter("alias", "");
            }
            viaHeaders.add(viaHeader);
        }
        return viaHeaders;
    }

    /**
     * Fills in missing parts from configuration. An empty fromURI uses sip.user.name, a missing
     * host adds @ and the listening address, and a value without any colon gets the listening
     * port. So u becomes u@A:P, while sip:u@h is left unchanged because it already contains a
     * colon.
     */
    private Address createFromAddress(final String fromURI) throws ParseException, URISyntaxException, SipException {
        final StringBuffer from = new StringBuffer();
        if (fromURI != null && !fromURI.equals("")) {
            from.append(fromURI);
        } else {
            from.append(config.getProperty("sip.user.name", ""));
        }
        if (from.indexOf("@") == -1) {
            if (from.length() > 0) {
                from.append('@');
            }
            from.append(config.getProperty("sip.listening.address"));
        }
        if (from.indexOf(":") == -1) {
            from.append(':').append(config.getProperty("sip.listening.port"));
        }
        return createAddress(from.toString());
    }

    /**
     * Text containing <sip and > is parsed as a full name-addr, so a display name is kept.
     * Anything else is parsed as a bare URI, and null falls back to the listening address.
     */
    private Address createAddress(String address) throws ParseException, URISyntaxException, SipException {
        Address addr = null;
        if (address != null && address.indexOf("<sip".intern()) != -1 && address.indexOf(">".intern()) != -1) {
            addr = SIPDispatcher.getAddressFactory().createAddress(address);
        } else {
            address = address != null ? address : config.getProperty("sip.listening.address");
            final SipURI toSipURI = createSipURI(address);
            addr = SIPDispatcher.getAddressFactory().createAddress(toSipURI);
        }
        return addr;
    }

    /**
     * Turns free text into a SipURI matched to the provider that will send it. A missing scheme
     * becomes sips only when the text contains transport=tls and sip.use.secure.uri is not false.
     * The URI then receives transport or secure settings that fit the provider's first listening
     * point.
     */
    private SipURI createSipURI(final String sipURI) throws ParseException, URISyntaxException, SipException {
        String sip = sipURI;
        final boolean useSips = Boolean.parseBoolean(config.getProperty("sip.use.secure.uri", Boolean.TRUE.toString()));
        if (!sip.startsWith(SIP_SCHEME + ":") && !sip.startsWith(SIPS_SCHEME + ":")) {
            sip =
                (sip.toLowerCase().contains("transport=tls".intern()) && useSips) ? SIPS_SCHEME + ':' + sip : SIP_SCHEME + ':' + sip;
        }
        // Percent-escapes illegal characters by placing the text in the fragment of a java.net.URI
        // and taking everything after #, so a space becomes %20. Text that already contains % is
        // skipped so it is not escaped twice.
        if (sip.indexOf('%') == -1) {
            final java.net.URI uri = new java.net.URI(SIP_SCHEME, "localhost", "", sip);
            final String escapedUri = uri.toASCIIString();
            final int index = escapedUri.indexOf('#');
            sip = escapedUri.substring(index + 1);
        }
        final SipURI uri = (SipURI) SIPDispatcher.getAddressFactory().createURI(sip);
        final SipProvider provider = SIPDispatcher.getSipProvider(uri);
        if (provider == null) {
            throw new SipException("Unable to locate SIP provider for:" + sip);
        }
        final String transport = provider.getListeningPoints()[0].getTransport();
        final String scheme = uri.getScheme();
        // A sip URI sent through a TCP provider gets transport=tcp. A sip URI sent through a TLS
        // provider becomes sips when secure URIs are enabled. Otherwise only a redundant transport
        // is removed: udp on sip, or tls on sips.
        if (scheme.equals(SIP_SCHEME) && transport.equalsIgnoreCase("TCP")) {
            uri.setTransportParam(transport);
        } else if (scheme.equals(SIP_SCHEME) && transport.equalsIgnoreCase("TLS") && useSips) {
            uri.setSecure(true);
        } else {
            final String uriTransport = uri.getTransportParam();
            if (uriTransport != null && ((scheme.equals(SIP_SCHEME) && uriTransport.equalsIgnoreCase("UDP")) || (scheme.equals(SIPS_SCHEME) &&
                uriTransport.equalsIgnoreCase("TLS")))) {
                uri.removeParameter("transport".intern());
            }
        }
        final int port = uri.getPort();
        // Default ports are dropped, 5060 for sip and 5061 for sips, so sip:h:5060 becomes sip:h.
        // getHop adds the defaults back later.
        if ((scheme.equals(SIP_SCHEME) && port == 5060) || (scheme.equals(SIPS_SCHEME) && port == 5061)) {
            uri.removePort();
        }
        return uri;
    }

    /**
     * Returns the header to send, or null. Without a challenge it builds Basic credentials from
     * authenicationId and password. With a challenge it follows the challenge's scheme, and Digest
     * is computed by DigestUtils. A scheme other than Basic or Digest leaves the header without
     * credentials.
     */
    private Header createAuthorizationHeader(Request request, Response response, String authenicationId, String password, String authorizationId) throws ParseException,
                                                                                                                                                        NoSuchAlgorithmException,
                                                                                                                                                        UnsupportedEncodingException {
        Header authHeader = null;
        AuthorizationHeader authorization = null;
        WWWAuthenticateHeader wwwAuthenticate = null;
        String scheme = SIP_AUTHORIZATION_BASIC;
        if (response != null) {
            wwwAuthenticate = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);
            scheme = wwwAuthenticate.getScheme();
        }
        if (authenicationId != null && password != null) {
            authorization = SIPDispatcher.getHeaderFactory().createAuthorizationHeader(scheme);
            if (scheme.equals(SIP_AUTHORIZATION_BASIC)) {
                final StringBuffer sb = new StringBuffer();
                sb.append(authenicationId).append(':').append(password);
                // The credential is authenicationId:password in UTF-8, Base64-encoded and wrapped
                // in double quotes, so id:pw becomes the quoted Base64 of those bytes.
                final byte[] credBytes = sb.toString().getBytes("UTF-8");
                sb.setLength(0);
                sb.append('"').append(Base64.encode(credBytes)).append('"');
                authorization.setParameter("cred", sb.toString());
            } else if (scheme.equals(SIP_AUTHORIZATION_DIGEST)) {
                /*
                 * Create the digest response.
                 */
                final String algorithm = wwwAuthenticate.getAlgorithm();
                final String realm = wwwAuthenticate.getRealm();
                final String nonce = wwwAuthenticate.getNonce();
                final String qop = wwwAuthenticate.getQop();
                final URI uri = request.getRequestURI();
                // The nonce count is fixed at 00000001 and the cnonce at 0. The response body is
                // passed as the entity for the digest, and the count becomes the integer 1 when
                // set on the header.
                final String nonceCount = "00000001";
                final String cnonce = "0";
                final String digestResponse =
                    DigestUtils.createResponse(authenicationId, password, algorithm, realm, nonce, qop, nonceCount, cnonce, uri.toString(), request.getMethod(),
                                               (byte[]) response.getContent());
                /*
                 * Create the digest authorization header.
                 */
                authorization.setUsername(authenicationId);
                authorization.setRealm(realm);
                authorization.setNonce(nonce);
                authorization.setURI(request.getRequestURI());
                // qop, cnonce and nonce count are set only when the challenge offered qop, which
                // matches the two branches in sendRegister.
                if (qop != null) {
                    authorization.setQop(qop);
                    authorization.setCNonce(cnonce);
                    authorization.setNonceCount(Integer.parseInt(nonceCount));
                }
                authorization.setResponse(digestResponse);
                authorization.setAlgorithm(algorithm);
            }
        }
        final SipURI sipURI = (SipURI) request.getRequestURI();
        // TLS means a sips URI or an explicit transport=tls. Without it the method returns null,
        // and sendRegister then sends its REGISTER without credentials.
        final boolean isTls = sipURI.isSecure() || ListeningPoint.TLS.equalsIgnoreCase(sipURI.getTransportParam());
        // Credentials are only sent over TLS.
        if (isTls) {
            // An authorizationId takes precedence. It is sent as a raw Cookie header, and the
            // Basic or Digest header built above is dropped.
            if (authorizationId != null) {
                authHeader = SIPDispatcher.getHeaderFactory().createHeader(COOKIE_HEADER, authorizationId);
            } else if (authorization != null) {
                final String sipScheme = authorization.getScheme();
                if (sipScheme.equals(SIP_AUTHORIZATION_BASIC) && authorization.toString().contains("cred=\"\\\"")) {
                    // Rebuild the Basic header so the credentials are not written with escaped quotes.
                    final StringBuffer sb = new StringBuffer();
                    sb.append(sipScheme).append(' ').append("cred=").append(authorization.getParameter("cred"));
                    authHeader = SIPDispatcher.getHeaderFactory().createHeader(AuthorizationHeader.NAME, sb.toString());
                } else {
                    authHeader = authorization;
                }
            }
        }
        return authHeader;
    }

    /**
     * Reads the Allow-Events value of a message and splits it on whitespace. Each package found in
     * EVENT_AND_CONTENT_TYPES is subscribed on msgExecutor, because subscribe blocks until its
     * response arrives. Failures are logged inside the task.
     */
    private void subscribeToEvents(final Message response) {
        final AllowEventsHeader eventsHeader = (AllowEventsHeader) response.getHeader(AllowEventsHeader.NAME);
        if (eventsHeader != null) {
            final String callId = getCallId(response);
            final String events = eventsHeader.getEventType();
            final StringTokenizer st = new StringTokenizer(events);
            while (st.hasMoreTokens()) {
                final String eventType = st.nextToken();
                for (int i = 0; i < EVENT_AND_CONTENT_TYPES.length; i++) {
                    if (EVENT_AND_CONTENT_TYPES[i][0].equalsIgnoreCase(eventType)) {
                        final String evtType = EVENT_AND_CONTENT_TYPES[i][0];
                        final String contentType = EVENT_AND_CONTENT_TYPES[i][1];
                        msgExecutor.submit(new Runnable() {
                            public void run() {
                                try {
                                    subscribe(callId, evtType, contentType);
                                } catch (Throwable e) {
                                    LOGGER.logp(Level.SEVERE, CNAME, "subscribeToEvents", e.getMessage(), e);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A body counts as SDP only when its Content-Length is non-zero and its type is
     * application/sdp, compared without regard to case.
     */
    private boolean hasSDP(final Message request) {
        boolean hasSDP = false;
        final ContentTypeHeader contentType = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        if (contentType != null) {
            final String type = contentType.getContentType().toLowerCase();
            final String subType = contentType.getContentSubType().toLowerCase();
            if (request.getContentLength().getContentLength() != 0 && type.equals(SIPSoftphone.CONTENT_TYPE) && subType.equals(SIPSoftphone.CONTENT_SUBTYPE)) {
                hasSDP = true;
            }
        }
        return hasSDP;
    }

    /**
     * Validates the path first and answers an invalid one with 403. Methods outside the handled
     * list get no response from this method. Errors from the handlers are only logged.
     */
    private void processRequest(Dialog dialog, Request request, ServerTransaction st) {
        try {
            if (isValid(request)) {
                final String method = request.getMethod();
                if (method.equalsIgnoreCase(Request.BYE)) {
                    processBye(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.INVITE)) {
                    processInvite(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.ACK)) {
                    processAck(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.NOTIFY)) {
                    processNotify(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.INFO)) {
                    processInfo(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.MESSAGE)) {
                    processMessage(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.UPDATE)) {
                    processUpdate(dialog, request, st);
                } else if (method.equalsIgnoreCase(Request.CANCEL)) {
                    processCancel(dialog, request, st);
                }
            } else {
                LOGGER.logp(Level.WARNING, CNAME, "processRequest", NLS.bind(LogMessages.unable_validate_sip_path, request));
                sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.FORBIDDEN, request), st);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processRequest", e.getMessage(), e);
        }
    }

    /**
     * 100 and 180 responses to an INVITE are only shown as status. 183 and 200 both go to
     * processInviteOk, which sends the ACK and confirms media. A 200 to BYE or CANCEL reports the
     * call as disconnected.
     */
    private void processResponse(Dialog dialog, Response response, Request request, String tid) {
        try {
            final String callId = getCallId(response);
            final int rc = response.getStatusCode();
            final String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
            if (method.equalsIgnoreCase(Request.INVITE)) {
                switch (rc) {
                    case Response.TRYING:
                        dispatchPhoneStatus(NLS.bind(Messages.received_response,
                                                     new String[] { String.valueOf(response.getStatusCode()), response.getReasonPhrase(), callId }));
                        break;
                    case Response.RINGING:
                        dispatchPhoneStatus(NLS.bind(Messages.received_response,
                                                     new String[] { String.valueOf(response.getStatusCode()), response.getReasonPhrase(), callId }));
                        break;
                    case Response.SESSION_PROGRESS:
                        processInviteOk(dialog, response);
                        break;
                    case Response.OK:
                        processInviteOk(dialog, response);
                        break;
                    default:
                        break;
                }
            } else if (method.equalsIgnoreCase(Request.BYE) || method.equalsIgnoreCase(Request.CANCEL)) {
                if (rc == Response.OK) {
                    dispatchPhoneStatus(Messages.call_ended_local + callId);
                    dispatchPhoneEvent(response, SoftphoneEvent.CALL_DISCONNECTED);
                }
            }
            // The response is stored only after the handling above has finished, so a caller woken
            // in waitForResponse already sees its ACK sent and its call stored. Provisional
            // responses are not stored, which keeps the caller waiting.
            if (isFinalResponse(response)) {
                synchronized (responseMap) {
                    responseMap.put(tid, response);
                    // notify wakes a single waiter. Waiters for other branches still notice their
                    // own response within one 250 ms poll.
                    responseMap.notify();
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processResponse", e.getMessage(), e);
        }
    }

    /**
     * The incoming call is now confirmed, so the Dialog replaces the ringing ServerTransaction in
     * calls. The ACK body is then used to confirm media. A negotiation failure is only logged, and
     * the call is still reported as connected.
     */
    private void processAck(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        final String callId = dialog.getCallId().getCallId();
        calls.put(callId, dialog);
        final byte[] neg = negotiateMedia(request, true);
        if (neg == null) {
            LOGGER.logp(Level.WARNING, CNAME, "processAck", NLS.bind(LogMessages.unable_negotiate_media, request));
        }
        dispatchPhoneStatus(NLS.bind(Messages.call_established, callId));
        // The event is built from the original INVITE when the transaction is known, otherwise
        // from the ACK, so the To and From values follow the request that opened the call.
        dispatchPhoneEvent(st != null ? st.getRequest() : request, SoftphoneEvent.CALL_CONNECTED);
    }

    /**
     * The 200 goes out first, then the disconnect is reported, and last the call is removed and
     * its media released on msgExecutor.
     */
    private void processBye(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        final Response response = SIPDispatcher.getMessageFactory().createResponse(Response.OK, request);
        sendResponse(response, st);
        final String callId = dialog.getCallId().getCallId();
        dispatchPhoneStatus(NLS.bind(Messages.call_ended_remote, callId));
        dispatchPhoneEvent(response, SoftphoneEvent.CALL_DISCONNECTED);
        removeCall(callId);
    }

    /**
     * The CANCEL itself always gets a 200. Only a call still ringing, held as a ServerTransaction,
     * is also ended: its INVITE gets 487 Request Terminated and the call is removed. An answered
     * call, held as a Dialog, is left alone.
     */
    private void processCancel(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.OK, request), st);
        final Object call = calls.get(getCallId(request));
        if (call instanceof ServerTransaction) {
            // the caller gave up while this side rings: end the INVITE and the call
            synchronized (call) {
                final Response response = SIPDispatcher.getMessageFactory().createResponse(Response.REQUEST_TERMINATED, ((ServerTransaction) call).getRequest());
                sendResponse(response, (ServerTransaction) call);
                dispatchPhoneEvent(response, SoftphoneEvent.CALL_DISCONNECTED);
                removeCall(getCallId(request));
            }
        }
    }

    /**
     * Errors here are only logged, so a failed INVITE may end without a final response from this
     * method.
     */
    private void processInvite(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        try {
            final String callId = dialog.getCallId().getCallId();
            dispatchPhoneStatus(NLS.bind(Messages.received_request, request.getMethod(), callId));
            /*
             * An INVITE on a confirmed dialog renegotiates the media of the existing call.
             */
            if (dialog.getState() == DialogState.CONFIRMED) {
                // A re-INVITE on a confirmed call is answered at once with the negotiated SDP or
                // with 488. Listeners are not asked first.
                byte[] sdp = negotiateMedia(request, false);
                if (sdp != null) {
                    sendMediaResponse(st, Response.OK, sdp);
                } else {
                    LOGGER.logp(Level.WARNING, CNAME, "processInvite", NLS.bind(LogMessages.unable_negotiate_media, request));
                    Response response = SIPDispatcher.getMessageFactory().createResponse(Response.NOT_ACCEPTABLE_HERE, request);
                    response.addHeader(SIPDispatcher.getHeaderFactory().createWarningHeader(userAgentHeader.getName(), response.getStatusCode(),
                                                                                            Messages.unable_negotiate_media));
                    sendResponse(response, st);
                }
            } else {
                // The call is stored before the 180, so a CANCEL answering it finds the call, and the
                // 180 goes before the alerting, so no answer overtakes it. processCancel waits on the
                // transaction until the alerting has been dispatched.
                synchronized (st) {
                    calls.put(callId, st);
                    sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.RINGING, request), st);
                    dispatchPhoneEvent(request, SoftphoneEvent.CALL_ALERTING);
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processInvite", e.getMessage(), e);
        }
    }

    /**
     * Every NOTIFY is accepted with 200 before listeners see it, and the event carries the whole
     * request text.
     */
    private void processNotify(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.OK, request), st);
        dispatchPhoneEvent(request, SoftphoneEvent.CALL_EVENT);
    }

    /**
     * Every MESSAGE is accepted with 200 and then passed to the listeners as CALL_MESSAGE, with
     * the request text as the payload.
     */
    private void processMessage(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.OK, request), st);
        dispatchPhoneEvent(request, SoftphoneEvent.CALL_MESSAGE);
    }

    /**
     * The 200 is sent before negotiation, so a failed media change in an UPDATE is only logged.
     * Only a body that is SDP is negotiated, and it is confirmed directly.
     */
    private void processUpdate(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.OK, request), st);
        if (hasSDP(request) && negotiateMedia(request, true) == null) {
            LOGGER.logp(Level.WARNING, CNAME, "processUpdate", NLS.bind(LogMessages.unable_negotiate_media, request));
        }
    }

    /**
     * Every INFO gets 200 first. Only a content type of exactly text/xml, compared with case, is
     * parsed further. new String(content) uses the platform's default charset.
     */
    private void processInfo(Dialog dialog, Request request, ServerTransaction st) throws Exception {
        sendResponse(SIPDispatcher.getMessageFactory().createResponse(Response.OK, request), st);
        final ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        final String contentType = contentTypeHeader != null ?
            contentTypeHeader.getContentType() + '/' + contentTypeHeader.getContentSubType() : null;
        byte[] content = (byte[]) request.getContent();
        if (contentType != null && contentType.equals(TEXT_XML) && content != null) {
            try {
                final String callId = dialog.getCallId().getCallId();
                final PacketSwitchProtocolMessage msg = PacketSwitchProtocolFactory.parseMessage(new String(content));
                // Only control messages named videoControl are handled. The media event id is
                // chosen by whether the remote is sending a video stream, and a key-frame request
                // adds a further event. Parse or media errors are logged, since the 200 has
                // already been sent.
                if (msg != null && msg.getMessageType() == 3) {
                    ControlMessage controlMsg = (ControlMessage) msg;
                    String controlName = controlMsg.getControlCommandName();
                    if (controlName.equals("videoControl")) {
                        VideoControl videoControl = new VideoControl(controlMsg);
                        final int eventId = videoControl.isSendingVideoStream() ? 2 : 3;
                        mediaMgr.processMediaEvent(mediaMgr.createMediaEvent(eventId, callId, null, msg, -1));
                        if (videoControl.isSendingVideoStream() && videoControl.getSendKeyFrameValue()) {
                            mediaMgr.processMediaEvent(mediaMgr.createMediaEvent(4, callId, null, msg, -1));
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.logp(Level.SEVERE, CNAME, "processInfo", e.getMessage(), e);
            }
        }
    }

    /**
     * With confirm false the media manager produces an answer to send back. With true it applies
     * the final session after an ACK, a 200 or an UPDATE. Audio starts only when negotiation
     * succeeds and the call reports audio. Errors give null instead of being thrown.
     */
    private byte[] negotiateMedia(final Message message, boolean confirm) {
        byte[] negotiatedMedia = null;
        try {
            final String callId = getCallId(message);
            final byte[] sdp = (byte[]) message.getContent();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "negotiateMedia", "callId=" + callId + " confirm=" + confirm + " sdp=" + (sdp != null ? new String(sdp) : null));
            }
            final long start = System.currentTimeMillis();
            negotiatedMedia = mediaMgr.negotiateMedia(callId, sdp, confirm);
            if (LOGGER.isLoggable(Level.FINE)) {
                long elapsed = System.currentTimeMillis() - start;
                LOGGER.logp(Level.FINE, CNAME, "negotiateMedia",
                            "callId=" + callId + " elapsed time=" + elapsed + " negotiatedMedia=" + (negotiatedMedia != null ? new String(negotiatedMedia) : null));
            }
            if (negotiatedMedia != null && hasAudio(callId)) {
                startAudio(callId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "negotiateMedia", e.getMessage(), e);
        }
        return negotiatedMedia;
    }

    /**
     * Status text is delivered on the calling thread, unlike dispatch. A listener that throws
     * stops the loop and passes its error to the caller.
     */
    protected void dispatchPhoneStatus(String status) {
        if (phoneListeners != null) {
            for (int i = 0; i < phoneListeners.size(); i++) {
                SoftphoneListener listener = phoneListeners.get(i);
                listener.phoneStatusReceived(status);
            }
        }
    }

    /**
     * A message counts as sent locally when its top Via host is the configured listening address.
     * A response copies its Vias from the request, so a response to a remote request counts as
     * received. The target ends up as the From address in both cases.
     */
    private void dispatchPhoneEvent(Message request, int evtCode) {
        final Address to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
        final Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        boolean sentLocally = false;
        final ViaHeader via = (ViaHeader) request.getHeaders(ViaHeader.NAME).next();
        if (via.getHost().equals(config.getProperty("sip.listening.address"))) {
            sentLocally = true;
        }
        final String contact = sentLocally ? from.toString() : to.toString();
        final String source = sentLocally ? to.toString() : from.toString();
        final String target = sentLocally ? contact : source;
        final SoftphoneEvent evt = new SoftphoneEvent(evtCode, getCallId(request), contact, source, target, request.toString());
        dispatch(evt);
    }

    /**
     * Also runs for 183, as well as for 200 to an INVITE or re-INVITE. The ACK uses the response's
     * CSeq number, and the dialog is stored only after the ACK has been sent. Media is confirmed
     * from the response body.
     */
    private void processInviteOk(Dialog dialog, Response response) throws Exception {
        final String callId = dialog.getCallId().getCallId();
        dispatchPhoneStatus(NLS.bind(Messages.received_response,
                                     new String[] { String.valueOf(response.getStatusCode()), response.getReasonPhrase(), callId }));
        try {
            final Request ack = dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
            dialog.sendAck(ack);
            calls.put(callId, dialog);
            SIPDispatcher.logMessage(true, ack);
            dispatchPhoneStatus(NLS.bind(Messages.call_established, callId));
            dispatchPhoneEvent(ack, SoftphoneEvent.CALL_CONNECTED);
            final byte[] neg = negotiateMedia(response, true);
            if (neg == null) {
                LOGGER.logp(Level.WARNING, CNAME, "processInviteOk", NLS.bind(LogMessages.unable_negotiate_media, response));
                // Right after the put, the dialog is held in calls, so disconnect runs only when
                // the dialog has already reached TERMINATED.
                if (!isValid(callId)) {
                    disconnect(callId);
                }
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processInviteOk", e.getMessage(), e);
        }
    }

    /**
     * A missing response counts as code -1 and fails. With sip.validate.response.received true,
     * which listeners can override through getProperty, a matching code also needs the top Via
     * received value to equal the Contact host. For example, with acceptedRCs {200, 491} and a 491
     * that has no received parameter, the result is true.
     */
    private boolean isTransactionSuccesssful(Request request, Response response, int[] acceptedRCs) throws SoftphoneException {
        boolean isSuccessful = false;
        String rcvParamVal = null;
        int rc = response != null ? response.getStatusCode() : -1;
        final boolean validateReceivedParameter = Boolean.parseBoolean(getProperty("sip.validate.response.received"));
        for (int i = 0; i < acceptedRCs.length; i++) {
            if (rc == acceptedRCs[i]) {
                final ViaHeader viaHeader = (ViaHeader) response.getHeader(ViaHeader.NAME);
                rcvParamVal = viaHeader.getParameter("received");
                if (validateReceivedParameter && rcvParamVal != null) {
                    final ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);
                    final String contactVal = ((SipURI) contactHeader.getAddress().getURI()).getHost();
                    isSuccessful = rcvParamVal.equals(contactVal);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "isTransactionSuccessful", "rcvdParamVal=" + rcvParamVal + (isSuccessful ? " is equal to contactVal="
                            : " is not equal to contactVal=") + contactVal);
                    }
                } else {
                    isSuccessful = true;
                }
                break;
            }
        }
        if (!isSuccessful) {
            // The Authorization header is removed before the request is written to the log and to
            // the exception text, so credentials do not appear there.
            request.removeHeader(AuthorizationHeader.NAME);
            LOGGER.logp(Level.WARNING, CNAME, "isTransactionSuccessful", NLS.bind(LogMessages.sip_unsucessful_response, response, request));
            String message = rcvParamVal != null ? NLS.bind(Errors.unable_connect_error, rcvParamVal)
                : NLS.bind(Errors.unsuccessful_response, response, request);
            throw new SoftphoneException(message);
        }
        return isSuccessful;
    }

    private boolean isFinalResponse(final Response response) {
        boolean isFinalResponse = false;
        if (response != null) {
            final int rc = response.getStatusCode();
            // Final responses are the codes from 200 to 699, so 100 to 199 are treated as
            // provisional.
            isFinalResponse = rc >= 200 && rc < 700;
        }
        return isFinalResponse;
    }

    private Response waitForSucessResponse(SipProvider provider, Dialog dialog, Request request) throws Exception {
        final Response response = waitForResponse(provider, dialog, request);
        isTransactionSuccesssful(request, response, DEFAULT_ACCEPTED_RCS);
        return response;
    }

    /**
     * The request is sent while the lock on responseMap is held, so processResponse cannot store
     * the reply before this thread starts waiting. The loop counts wait calls, not measured time:
     * each wakeup adds 250 ms to the counter even when it came early for another branch. The
     * result is null on timeout.
     */
    private Response waitForResponse(SipProvider provider, Dialog dialog, Request request) throws Exception {
        Response response = null;
        final long start = System.currentTimeMillis();
        synchronized (responseMap) {
            String tid = sendRequest(provider, dialog, request);
            for (int i = 0; i < sipResponseTimeout && !responseMap.containsKey(tid); i += 250) {
                responseMap.wait(250);
            }
            response = responseMap.remove(tid);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            long elapsed = System.currentTimeMillis() - start;
            LOGGER.logp(Level.FINE, CNAME, "waitForResponse", "elapsed time=" + elapsed + " request=" + request + " response=" + response);
        }
        return response;
    }

    /**
     * The branch id is interned and used as the responseMap key. The ClientTransaction is put into
     * calls only for a request inside a dialog whose Call-ID is not yet known. A request with a
     * dialog is sent through that dialog, and one without through the transaction alone.
     */
    private String sendRequest(SipProvider provider, Dialog dialog, Request request) throws Exception {
        final ClientTransaction tx = provider.getNewClientTransaction(request);
        final String tid = tx.getBranchId().intern();
        final String callId = dialog != null ? getCallId(request) : null;
        if (callId != null && !calls.containsKey(callId)) {
            calls.put(callId, tx);
        }
        tx.setApplicationData(request);
        final Dialog activeDialog = getDialog(provider, dialog, request, tx);
        if (activeDialog != null) {
            activeDialog.setApplicationData(provider);
            activeDialog.sendRequest(tx);
        } else {
            tx.sendRequest();
        }
        SIPDispatcher.logMessage(true, request);
        return tid;
    }

    /**
     * The map entry is removed at once, while stopping audio and releasing the media session are
     * queued on msgExecutor. A null id does nothing, and an unknown id still queues the release.
     */
    private void removeCall(final String callId) {
        if (callId != null) {
            final Object call = calls.remove(callId);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "removeCall", "callId=" + callId + " call=" + call);
            }
            msgExecutor.submit(new Runnable() {
                public void run() {
                    try {
                        stopAudio(callId);
                        mediaMgr.releaseSession(callId);
                    } catch (Throwable e) {
                        LOGGER.logp(Level.SEVERE, CNAME, "removeCall", e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Runs on the single event thread, so listeners see events in submission order. A failing
     * listener does not stop the others. Any event that is not a MediaEvent is cast to
     * SoftphoneEvent.
     */
    protected void dispatch(final EventObject evt) {
        eventExecutor.submit(new Runnable() {
            public void run() {
                if (phoneListeners != null) {
                    for (int i = 0; i < phoneListeners.size(); i++) {
                        SoftphoneListener listener = phoneListeners.get(i);
                        try {
                            if (evt instanceof MediaEvent) {
                                listener.mediaEventReceived((MediaEvent) evt);
                            } else {
                                listener.phoneEventReceived((SoftphoneEvent) evt);
                            }
                        } catch (Throwable e) {
                            LOGGER.logp(Level.SEVERE, CNAME, "dispatch", e.getMessage(), e);
                        }
                    }
                }
            }
        });
    }

    /**
     * getProperties starts from config and lays listener values over it. The result is therefore
     * the last listener's value for the key when any listener sets it, and the config value
     * otherwise.
     */
    private String getProperty(final String key) {
        String value = config.getProperty(key);
        final Properties properties = getProperties(null);
        if (properties != null && properties.containsKey(key)) {
            String eval = properties.getProperty(key);
            value = eval != null && !eval.equals(value) ? eval : value;
        }
        return value;
    }

    protected Timer getTimer() {
        return timer;
    }

    /**
     * The returned Hop re-reads the URI on every call. getHost resolves the name each time, and
     * falls back to the plain host name when resolution fails.
     */
    protected Hop getHop(final String remoteURI) throws Exception {
        final SipURI sipProxyURI = createSipURI(remoteURI);
        Hop hop = new Hop() {

            public String getHost() {
                String host = sipProxyURI.getHost();
                try {
                    host = InetAddress.getByName(host).getHostAddress();
                } catch (UnknownHostException e) {
                    LOGGER.logp(Level.SEVERE, CNAME, "getHost", e.toString(), e);
                }
                return host;
            }

            // An explicit port wins. Otherwise TLS gives 5061 and anything else gives 5060, which
            // restores the defaults that createSipURI removed.
            public int getPort() {
                int port = 5060;
                if (sipProxyURI.getPort() > 0) {
                    port = sipProxyURI.getPort();
                } else {
                    if (getTransport().equals(ListeningPoint.TLS)) {
                        port = 5061;
                    }
                }
                return port;
            }

            // An explicit transport parameter wins. Otherwise a sips URI gives TLS and anything
            // else gives UDP, so sips:h resolves to TLS on port 5061.
            public String getTransport() {
                String transport = "UDP";
                if (sipProxyURI.getTransportParam() != null) {
                    transport = sipProxyURI.getTransportParam();
                } else if (sipProxyURI.isSecure()) {
                    transport = ListeningPoint.TLS;
                }
                return transport;
            }
        };
        return hop;
    }

    // SipListener interface implementation

    public void processRequest(final RequestEvent evt) {
        // The work runs on msgExecutor so the stack's thread is not held. Requests that arrive
        // without a server transaction get one, except ACK, which is never answered.
        msgExecutor.submit(new Runnable() {
            public void run() {
                try {
                    final SipProvider provider = (SipProvider) evt.getSource();
                    final Request request = evt.getRequest();
                    ServerTransaction st = evt.getServerTransaction();
                    if (st == null && !Request.ACK.equalsIgnoreCase(request.getMethod())) {
                        st = provider.getNewServerTransaction(request);
                    }
                    final Dialog dialog = getDialog(provider, evt.getDialog(), request, st);
                    processRequest(dialog, request, st);
                } catch (Throwable e) {
                    LOGGER.logp(Level.SEVERE, CNAME, "processRequest", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The response and request are cloned, and the branch id and dialog are read on the stack's
     * thread. The work queued for later then uses stable copies, and the provider is already
     * stamped on the dialog.
     */
    public void processResponse(ResponseEvent evt) {
        final SipProvider provider = (SipProvider) evt.getSource();
        final Response response = (Response) evt.getResponse().clone();
        final ClientTransaction tx = evt.getClientTransaction();
        final String tid = tx.getBranchId();
        final Request request = (Request) tx.getRequest().clone();
        final Dialog dialog = getDialog(provider, evt.getDialog(), request, tx);
        msgExecutor.submit(new Runnable() {
            public void run() {
                try {
                    processResponse(dialog, response, request, tid);
                } catch (Throwable e) {
                    LOGGER.logp(Level.SEVERE, CNAME, "processResponse", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Timeouts are only logged, and no waiter is woken, so waitForResponse runs until its own
     * counter ends and then sees null. The Authorization header is removed before the request is
     * logged.
     */
    public void processTimeout(TimeoutEvent evt) {
        try {
            Dialog dialog = null;
            Object tx = null;
            Request request = null;
            if (evt.isServerTransaction()) {
                tx = evt.getServerTransaction();
                if (tx != null) {
                    request = evt.getServerTransaction().getRequest();
                    dialog = ((ServerTransaction) tx).getDialog();
                }
            } else {
                tx = evt.getClientTransaction();
                if (tx != null) {
                    request = evt.getClientTransaction().getRequest();
                    dialog = ((ClientTransaction) tx).getDialog();
                }
            }
            if (dialog != null) {
                dialog.setApplicationData((SipProvider) evt.getSource());
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processTimeout", "tid=" + tx + " request=" + request);
            }
            if (request != null) {
                request.removeHeader(AuthorizationHeader.NAME);
            }
            LOGGER.logp(Level.WARNING, CNAME, "processTimeout", NLS.bind(LogMessages.sip_timeout_event, tx, request));
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processTimeout", e.getMessage(), e);
        }
    }

    /**
     * Removing the call also queues the release of its media session, so a dialog ended by the
     * stack frees its media even when no BYE went through this class.
     */
    public void processDialogTerminated(DialogTerminatedEvent evt) {
        try {
            final String callId = evt.getDialog().getCallId().getCallId();
            removeCall(callId);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processDialogTerminated", "callId=" + callId);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processDialogTerminated", e.getMessage(), e);
        }
    }

    /**
     * The source can be the provider, a dialog or a transaction, and only a transaction source
     * gives request details. Every registration whose proxy resolves to the failing host is then
     * told about the error on msgExecutor. The match compares the resolved address with the event
     * host as plain strings.
     */
    public void processIOException(final IOExceptionEvent evt) {
        try {
            final Object source = evt.getSource();
            SipProvider provider = null;
            Dialog dialog = null;
            Object dialogData = null;
            Transaction tx = null;
            Object txData = null;
            Request request = null;
            String tid = null;
            if (source != null && source instanceof SipProvider) {
                provider = (SipProvider) source;
            } else if (source != null && source instanceof Dialog) {
                dialog = (Dialog) source;
                dialogData = ((Dialog) source).getApplicationData();
            } else if (source != null && source instanceof Transaction) {
                tx = (Transaction) source;
                txData = tx.getApplicationData();
                dialog = tx.getDialog();
                dialogData = dialog != null ? dialog.getApplicationData() : null;
                request = tx.getRequest();
                tid = tx.getBranchId();
                LOGGER.logp(Level.WARNING, CNAME, "processIOException", NLS.bind(LogMessages.warn_sip_ioexception_event, tx, request));
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                final StringBuffer sb = new StringBuffer();
                sb.append("evt=").append(evt);
                sb.append(" source=").append(evt.getSource());
                sb.append(" host=").append(evt.getHost());
                sb.append(" port=").append(evt.getPort());
                sb.append(" transport=").append(evt.getTransport());
                sb.append(" provider=").append(provider);
                sb.append(" dialog=").append(dialog);
                sb.append(" dialogData=").append(dialogData);
                sb.append(" transaction=").append(tx);
                sb.append(" transactionData=").append(txData);
                sb.append(" request=").append(request);
                sb.append(" branchId=").append(tid);
                LOGGER.logp(Level.FINE, CNAME, "processIOException", sb.toString());
            }
            msgExecutor.submit(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < registrations.size(); i++) {
                            Registration reg = registrations.get(i);
                            Hop hop = getHop(reg.getProxyAddress());
                            if (hop.getHost().equals(evt.getHost())) {
                                reg.processIOException();
                            }
                        }
                    } catch (Throwable e) {
                        LOGGER.logp(Level.SEVERE, CNAME, "processIOException", e.getMessage(), e);
                    }
                }
            });
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processIOException", e.getMessage(), e);
        }
    }

    /**
     * Re-stamps the provider on the dialog, as the other callbacks do, and logs the event. The
     * calls map is not changed here.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
        try {
            Object tx = null;
            Request request = null;
            Dialog dialog = null;
            if (evt.isServerTransaction()) {
                tx = evt.getServerTransaction();
                request = evt.getServerTransaction().getRequest();
                dialog = ((ServerTransaction) tx).getDialog();
            } else {
                tx = evt.getClientTransaction();
                request = evt.getClientTransaction().getRequest();
                dialog = ((ClientTransaction) tx).getDialog();
            }
            if (dialog != null) {
                dialog.setApplicationData((SipProvider) evt.getSource());
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processTransactionTerminated",
                            "callId=" + getCallId(request) + " tid=" + tx + " transaction terminated request=" + request);
            }
        } catch (Throwable e) {
            LOGGER.logp(Level.SEVERE, CNAME, "processTransactionTerminated", e.getMessage(), e);
        }
    }

    // MediaManagerListener implementation

    public void mediaEventReceived(MediaEvent evt) {
        // Media events share the single event thread with phone events, so listeners receive both
        // kinds in one order.
        dispatch((EventObject) evt);
    }

    /**
     * Each call builds a new Properties object filled from config. Each listener's values for the
     * call are then laid over it in list order, so later listeners win, and a null result from a
     * listener is ignored.
     */
    public Properties getProperties(String callId) {
        Properties properties = new Properties();
        properties.putAll(config);
        if (phoneListeners != null) {
            for (int i = 0; i < phoneListeners.size(); i++) {
                SoftphoneListener listener = phoneListeners.get(i);
                Properties props = listener.getProperties(callId);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "getProperties",
                                "callId=" + callId + " listener=" + listener + " properties=" + LoggingUtil.getPropertiesAsString(props));
                }
                if (props != null) {
                    properties.putAll(props);
                }
            }
        }
        return properties;
    }
}
