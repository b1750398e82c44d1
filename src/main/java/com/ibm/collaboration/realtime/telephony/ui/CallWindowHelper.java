/*
 * Keeps the ids a call window was told to expect and merges them with the participants its call
 * reports, making a waiting participant for each expected id the call does not know.
 * addParticipantId and removeParticipantId edit the expected list under the object's lock.
 * getParticipants builds a fresh merged snapshot under the same lock every time it is called. All
 * the finder and counting methods run over one such snapshot, so each pays for a full merge and
 * sees the list as it stood at that moment.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.impl.CallFactoryInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The participants of a call window: the call's own participants, and for the ids the window was
 * told about before the call knew them (expected addresses, conference lists) a participant that
 * waits for the call's.
 */
public class CallWindowHelper {

    private static final Logger logger = Logger.getLogger(CallWindowHelper.class.getName());

    private final CallWindow _window;

    /** Ids in the order the window learnt them, with the waiting participant made for each (call events add to it on the provider's thread). */
    private final Map<String, ParticipantInternal> _expected = new LinkedHashMap<String, ParticipantInternal>();

    public CallWindowHelper(CallWindow window) {
        _window = window;
    }

    /**
     * Ignores null, and keeps the first position of an id added twice; the waiting participant for
     * the id is made later, by getParticipants.
     */
    public synchronized void addParticipantId(String id) {
        if (id != null && !_expected.containsKey(id)) {
            _expected.put(id, null);
        }
    }

    /**
     * Also drops any waiting participant already made for the id, so adding the id again later
     * makes a new one.
     */
    public synchronized void removeParticipantId(String id) {
        _expected.remove(id);
    }

    /** The call's participants, those it doesn't know yet first in the order they were expected. */
    public synchronized ParticipantInternal[] getParticipants() {
        // Keyed by id so that a call participant whose id was expected takes that id's place in
        // the order instead of appearing twice.
        Map<String, ParticipantInternal> result = new LinkedHashMap<String, ParticipantInternal>();
        Call call = _window.getCall();
        List<Participant> known = new ArrayList<Participant>();
        if (call != null) {
            // If the call cannot list its participants, the failure is only logged at FINE and the
            // expected ids still come through.
            try {
                known = call.getParticipants();
            } catch (TelephonyServiceException e) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        }
        for (Map.Entry<String, ParticipantInternal> e : _expected.entrySet()) {
            result.put(e.getKey(), null);
        }
        // put on an existing key keeps its first position, so with expected a, b and call
        // participants b, c the order is a, b, c; the call's participants must be
        // ParticipantInternal or the cast fails.
        for (Participant p : known) {
            result.put(p.getId(), (ParticipantInternal) p);
        }
        List<ParticipantInternal> list = new ArrayList<ParticipantInternal>();
        for (Map.Entry<String, ParticipantInternal> e : result.entrySet()) {
            ParticipantInternal p = e.getValue();
            // Only an expected id the call does not report reaches here with null; when the call
            // is null or not a CallInternal, such ids are left out of the result.
            if (p == null && call instanceof CallInternal) {
                p = _expected.get(e.getKey());
                if (p == null) {
                    // Stored back into _expected so later snapshots return the same object for
                    // this id instead of a new one each time.
                    p = CallFactoryInternal.getInstanceInternal().createParticipantInternal(e.getKey(), (CallInternal) call, e.getKey(), null);
                    _expected.put(e.getKey(), p);
                }
            }
            if (p != null) {
                list.add(p);
            }
        }
        return list.toArray(new ParticipantInternal[list.size()]);
    }

    public int getParticipantCount() {
        return getParticipants().length;
    }

    /**
     * Matches ignoring case, unlike the case-sensitive merge in getParticipants; a null id matches
     * nothing and gives null.
     */
    public ParticipantInternal getParticipantById(String id) {
        for (ParticipantInternal p : getParticipants()) {
            if (p.getId().equalsIgnoreCase(id)) {
                return p;
            }
        }
        return null;
    }

    public ParticipantInternal getLocalParticipant() {
        for (ParticipantInternal p : getParticipants()) {
            if (p.isLocalUser()) {
                return p;
            }
        }
        return null;
    }

    /** The first participant that is not the local user. */
    public ParticipantInternal getOtherParticipant() {
        // First in merged order, so an expected id the call does not know yet can come before a
        // later call participant.
        for (ParticipantInternal p : getParticipants()) {
            if (!p.isLocalUser()) {
                return p;
            }
        }
        return null;
    }

    public ParticipantInternal getInitiatorParticipant() {
        for (ParticipantInternal p : getParticipants()) {
            if (p.isInitiator()) {
                return p;
            }
        }
        return null;
    }

    public int getConnectedParticipantCount() {
        int count = 0;
        for (ParticipantInternal p : getParticipants()) {
            if (p.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /** The people behind the connected participants. */
    public Person[] getConnectedPeople() {
        // Connected participants with no person are skipped, so the array can be shorter than
        // getConnectedParticipantCount.
        List<Person> people = new ArrayList<Person>();
        for (ParticipantInternal p : getParticipants()) {
            if (p.isConnected() && p.getPerson() != null) {
                people.add(p.getPerson());
            }
        }
        return people.toArray(new Person[people.size()]);
    }
}
