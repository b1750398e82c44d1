/*
 * Provides static helpers the UI uses to read calls by id through TelephonyCallHandler's call
 * manager, asking the manager again on every lookup instead of caching Call objects. Two pieces of
 * state live here. One is the set of ids marked ready through setCallReady. The other is a flag
 * that records whether the last accepted invitation started from a call that was not a conference.
 * The active call is found by scanning the open call windows rather than by asking the manager.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The calls the UI shows, read through the call manager: lookup, the active call, call type and
 * community, readiness (set on callReady) and invitations that turn a two-party call into an
 * n-way call.
 */
public class CallHandler {

    private static final Logger logger = Logger.getLogger(CallHandler.class.getName());

    /**
     * Entries stay until setCallReady(id, false) removes them; nothing else in this class changes
     * the set.
     */
    private static final Set<String> s_readyCalls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Written only by addParticipants and read by localUserConvertedCallToNWay.
     */
    private static boolean s_convertedToNWay = false;

    public static Call getCall(String callId) {
        // A null id returns null without asking the call manager.
        return callId == null ? null : TelephonyCallHandler.getCallManager().getCall(callId);
    }

    /** The first active call of an open call window that is not on hold, else the first active one. */
    public static Call getActiveCall() {
        // Example: window A holds an active paused call and window B an active running one, so B
        // is returned; with only A, A is returned. Ties follow the iteration order of the window
        // map's values.
        Call active = null;
        for (CallWindow cw : CallWindowHandler.getAllOpenCallWindows().values()) {
            Call call = cw.getCall();
            if (call != null && call.isActive()) {
                if (!call.isPaused()) {
                    return call;
                }
                if (active == null) {
                    active = call;
                }
            }
        }
        return active;
    }

    /** "video", "c2c" (telephone) or "voiceChat". */
    public static String getCallType(String callId) {
        Call call = getCall(callId);
        // Video is tested first, so a video telephone call reports "video"; an unknown id reports
        // "voiceChat".
        if (call != null && call.isVideoCall()) {
            return "video";
        }
        if (call != null && call.isTelephoneCall()) {
            return "c2c";
        }
        return "voiceChat";
    }

    public static String getCommunityIdFromCallId(String callId) {
        Call call = getCall(callId);
        // instanceof is false for null, so an unknown id also gives null.
        return call instanceof CallInternal ? ((CallInternal) call).getCommunityId() : null;
    }

    public static boolean isCallActive(String callId) {
        Call call = getCall(callId);
        return call != null && call.isActive();
    }

    public static void setCallReady(String callId, boolean ready) {
        if (ready) {
            s_readyCalls.add(callId);
        } else {
            s_readyCalls.remove(callId);
        }
    }

    public static boolean isCallReady(String callId) {
        return s_readyCalls.contains(callId);
    }

    public static boolean canStartVideo(String callId) {
        Call call = getCall(callId);
        return call != null && call.canStartVideo();
    }

    /** Whether the local user's last invitation turned a two-party call into an n-way call. */
    public static boolean localUserConvertedCallToNWay() {
        return s_convertedToNWay;
    }

    /** Invites the addresses to the call (the call holds them until it is ready). */
    public static void addParticipants(String callId, List<Address> addresses, String message) {
        Call call = getCall(callId);
        if (call == null || addresses == null || addresses.isEmpty()) {
            return;
        }
        try {
            // The flag is set before addParticipants runs, so it changes even when the invitation
            // throws. An early return above leaves it as it was.
            s_convertedToNWay = !call.isConferenceCall();
            call.addParticipants(addresses);
        } catch (TelephonyServiceException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }
}
