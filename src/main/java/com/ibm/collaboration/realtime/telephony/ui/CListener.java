/*
 * Routes call events by identity. The single instance from getInstance is registered with the call
 * manager, and its processCallEvent goes to processGlobalCallEvent. Every other instance is found
 * through a static map from call id to owner and gets processLocalCallEvent. The three event hooks
 * and initializeCallOptions are empty here, so subclasses such as CallWindowCListener supply the
 * behaviour. The community and endpoint lookups are defaults that ignore their arguments.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.device.DeviceListener;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener of the UI for calls. One instance (getInstance) listens to the call manager and gets
 * every call's events as global events; every other instance owns the calls whose ids it was given
 * (setCallId) and gets their events as local events.
 */
public class CListener implements CallListener, DeviceListener {

    private static final Logger logger = Logger.getLogger(CListener.class.getName());

    /** The listener that owns each call id. */
    private static final Hashtable<String, CListener> s_listeners = new Hashtable<String, CListener>();

    /**
     * Created lazily and only read or set inside the class-locked getInstance, apart from the
     * identity check in processCallEvent.
     */
    private static CListener s_instance;

    /** The last incoming call the global listener saw. */
    protected static IncomingCallEvent lastIncomingCall;

    /**
     * A non-null id is put in the shared map during construction, so other threads can find the
     * instance from then on; a null id leaves the instance unregistered.
     */
    public CListener(String callId) {
        if (callId != null) {
            setCallId(callId);
        }
    }

    /** The global listener; it opens the call windows. */
    public static synchronized CListener getInstance() {
        // The class lock ensures two threads racing here get the same instance; the singleton is
        // always a CallWindowCListener.
        if (s_instance == null) {
            s_instance = new CallWindowCListener();
        }
        return s_instance;
    }

    /** The listener that owns the call, or null. */
    public static CListener getListener(String callId) {
        return callId == null ? null : s_listeners.get(callId);
    }

    /** The listener that owns the call; an incoming call nobody owns yet gets a call window listener. */
    public static CListener getListener(String callId, IncomingCallEvent event) {
        CListener listener = getListener(callId);
        // A new listener is made only when the event and the id are both present; otherwise an
        // unowned id yields null.
        if (listener == null && event != null && callId != null) {
            listener = new CallWindowCListener(callId);
        }
        return listener;
    }

    public static void startListening(CallManager manager) {
        try {
            // Both startListening and stopListening go through getInstance, so even stopListening
            // creates the singleton. A failure is logged and swallowed, and the caller can't tell
            // that it happened.
            manager.addListener(getInstance());
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public static void stopListening(CallManager manager) {
        try {
            manager.removeListener(getInstance());
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public IncomingCallEvent getLastIncomingCall() {
        return lastIncomingCall;
    }

    public void setCallId(String callId) {
        // Hashtable rejects null keys, so a direct caller must not pass a null id; the constructor
        // guards against it.
        s_listeners.put(callId, this);
    }

    public void removeCallId(String callId) {
        // Removes the entry for the id whichever listener owns it, not only when this instance
        // does.
        s_listeners.remove(callId);
    }

    public void processCallEvent(CallEvent event) throws TelephonyServiceException {
        // Compares by identity, so any instance other than the getInstance singleton, even another
        // CallWindowCListener, gets local events.
        if (this == s_instance) {
            processGlobalCallEvent(event);
        } else {
            processLocalCallEvent(event);
        }
    }

    public void processGlobalCallEvent(CallEvent event) throws TelephonyServiceException {
    }

    public void processLocalCallEvent(CallEvent event) throws TelephonyServiceException {
    }

    public void processDeviceEvent(DeviceEvent event) throws TelephonyServiceException {
    }

    /** The community a call with these participants goes through: the telephony service's. */
    protected String getCommunityId(Address[] participants, String callType) {
        return CommunityAdapter.getTelephonyServiceCommunityId();
    }

    /**
     * Ignores the community and returns the endpoint manager's single preference.
     */
    public EndpointDescriptor getPreferredEndpoint(String communityId) {
        return EndpointManager.getPreferredEndpoint();
    }

    /** Adds what the listener knows to new call options; nothing here. */
    public void initializeCallOptions(CallOptions callOptions, String communityId) {
    }
}
