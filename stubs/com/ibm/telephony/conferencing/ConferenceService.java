/*
 * One shared instance keeps, per place id, an insertion-ordered map from user id to properties,
 * and keeps answers keyed "placeId/userId". It calls every listener synchronously on the caller's
 * thread for joins, departures and property changes. join also registers a SIP listener with
 * SIPDispatcher. When that listener sees a BYE from a URI carrying placeid, it starts a thread
 * that waits up to five seconds (250 × 20 ms) for the dialog to end and then calls leave. A
 * conference's entry is dropped once its last participant leaves.
 */
package com.ibm.telephony.conferencing;

import com.ibm.collaboration.realtime.telephony.softphone.sip.SIPDispatcher;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sip.RequestEvent;
import javax.sip.SipListener;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

/**
 * Stand-in for the telephony conferencing server that conference (TCSPI) providers talk to. It
 * runs in-process: it hands out its service configuration, keeps each conference's participants
 * and their properties in memory, records the answers to invitations, and fires participant events
 * to its listeners. It mixes no media. Its SIP side is a SIP tool (sipp) sending from a URI naming
 * the place (placeid); that side's BYE to a user, seen on the program's SIP stack, is the user leaving.
 */
public class ConferenceService {
    /** Receives the server's events. */
    public interface Listener {
        void conferenceEvent(String placeId, String eventType, String participantId, Properties data);
    }

    private static final ConferenceService _instance = new ConferenceService();
    private final CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    private final Map<String, Map<String, Properties>> _conferences = new Hashtable<String, Map<String, Properties>>();
    private final Map<String, Integer> _responses = new Hashtable<String, Integer>();
    private final Properties _config = new Properties();
    /** Hears the server's SIP side end a user's leg: a BYE from the place's URI to the user. */
    private final SipListener _legs = new SipListener() {
        public void processRequest(RequestEvent e) {
            Request r = e.getRequest();
            Object from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI();
            if (Request.BYE.equals(r.getMethod()) && from instanceof SipURI && ((SipURI) from).getParameter("placeid") != null) {
                String place = ((SipURI) from).getParameter("placeid"), user = ((SipURI) ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
                javax.sip.Dialog leg = e.getDialog();
                // the user has left once the program answered the BYE, so the leg is not ended a second time
                new Thread(() -> {
                    for (int i = 0; i < 250 && leg != null && leg.getState() != javax.sip.DialogState.TERMINATED; i++) {
                        try { Thread.sleep(20); } catch (InterruptedException x) { return; }
                    }
                    leave(place, user);
                }, "conference leave").start();
            }
        }
        public void processResponse(javax.sip.ResponseEvent e) { }
        public void processTimeout(javax.sip.TimeoutEvent e) { }
        public void processIOException(javax.sip.IOExceptionEvent e) { }
        public void processTransactionTerminated(javax.sip.TransactionTerminatedEvent e) { }
        public void processDialogTerminated(javax.sip.DialogTerminatedEvent e) { }
    };

    private ConferenceService() {
        _config.setProperty("ServiceProviderId", "com.ibm.telephony.conferencing.InternalAV");
        _config.setProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled", "true");
        _config.setProperty("sip.enabled", "false");
    }
    public static ConferenceService getInstance() {
        return _instance;
    }
    public void addListener(Listener l) {
        _listeners.addIfAbsent(l); // a provider started by several call services listens once
    }
    public void removeListener(Listener l) {
        _listeners.remove(l);
    }
    /** The server's service configurations for a community (a copy each time). */
    public List<Properties> getServiceConfigs(String communityId) {
        List<Properties> rc = new ArrayList<Properties>();
        Properties p = new Properties();
        p.putAll(_config);
        p.setProperty("communityId", String.valueOf(communityId));
        rc.add(p);
        return rc;
    }
    public void setConfigProperty(String name, String value) {
        _config.setProperty(name, value);
    }
    /** Records a client's answer to the invitation to placeId. */
    public void respond(String placeId, String userId, int status) {
        _responses.put(placeId + "/" + userId, status);
    }
    public Integer getResponse(String placeId, String userId) {
        return _responses.get(placeId + "/" + userId);
    }
    public void join(String placeId, String userId) {
        SIPDispatcher.removeSipListener(_legs); // listens once, again after the SIP stack restarted
        SIPDispatcher.addSipListener(_legs);
        participants(placeId).put(userId, new Properties());
        fire(placeId, "participantConnected", userId, null);
    }
    public void leave(String placeId, String userId) {
        if (participants(placeId).remove(userId) != null) {
            fire(placeId, "participantDisconnected", userId, null);
        }
        if (participants(placeId).isEmpty()) {
            _conferences.remove(placeId);
        }
    }
    public void setParticipantProperty(String placeId, String userId, String name, String value) {
        Properties p = participants(placeId).get(userId);
        if (p == null) {
            throw new IllegalArgumentException("not in conference " + placeId + ": " + userId);
        }
        p.setProperty(name, value);
        Properties data = new Properties();
        data.setProperty(name, value);
        fire(placeId, "participantPropertyChange", userId, data);
    }
    /** The participants of a conference and their properties (live view). */
    public synchronized Map<String, Properties> participants(String placeId) {
        return _conferences.computeIfAbsent(placeId, k -> new LinkedHashMap<String, Properties>());
    }
    private void fire(String placeId, String type, String userId, Properties data) {
        for (Listener l : _listeners) {
            l.conferenceEvent(placeId, type, userId, data);
        }
    }
}
