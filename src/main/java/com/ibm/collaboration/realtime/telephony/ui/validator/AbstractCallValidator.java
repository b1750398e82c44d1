/*
 * Holds the state that call validators share: an optional CallValidationHandler and an ordered map
 * of callees found not callable, with their reasons. Subclasses record people through
 * setNotCallableWithReason, get the remaining callees from getCallablePeople, and ask the user
 * questions through the handle methods. When no handler is set, the questions that return a result
 * answer true so validation goes on. The exception is handleUpdateEndpoint, which answers false,
 * and the void handle methods then do nothing.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationHandler;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;

/**
 * Base of the telephony UI's validators: keeps the callees found not callable with their reasons,
 * and hands the questions for the user to the validation handler.
 */
public abstract class AbstractCallValidator implements CallValidator {

    private CallValidationHandler _handler;
    /**
     * Keeps insertion order. Entries are only ever added here, so they build up over the
     * validator's lifetime. A repeated person keeps its first position but takes the latest
     * reason.
     */
    private final Map<Person, CallValidationError> _notCallable = new LinkedHashMap<Person, CallValidationError>();

    public CallValidationHandler getCallValidationHandler() {
        return _handler;
    }

    public void setCallValidationHandler(CallValidationHandler callValidationHandler) {
        _handler = callValidationHandler;
    }

    protected void setNotCallableWithReason(Person person, CallValidationError reason) {
        _notCallable.put(person, reason);
    }

    protected void setNotCallableWithReason(Map<Person, CallValidationError> notCallable) {
        // Entries in the given map replace existing reasons for the same people.
        _notCallable.putAll(notCallable);
    }

    public List<Person> getNotCallablePeople() {
        // Returns a copy of the keys, so callers may change it freely.
        return new ArrayList<Person>(_notCallable.keySet());
    }

    public Map<Person, CallValidationError> getNotCallablePeopleWithReasons() {
        // Returns the live map, not a copy, so changes made through it change this validator's
        // state.
        return _notCallable;
    }

    /** The callees that are not among the not callable ones. */
    protected Set<Person> getCallablePeople(Person[] callees) {
        // Keeps the callees' order and drops duplicates; for example, callees [A, B, A] with B not
        // callable give {A}.
        Set<Person> callable = new LinkedHashSet<Person>();
        for (Person p : callees) {
            if (!_notCallable.containsKey(p)) {
                callable.add(p);
            }
        }
        return callable;
    }

    protected boolean handleNotCallablePeople(Map<Person, CallValidationError> notCallable, Set<Person> callablePeople) {
        return _handler == null || _handler.handleNotCallablePeople(notCallable, callablePeople);
    }

    protected void handleValidationMessageError(CallValidationError err) {
        if (_handler != null) {
            _handler.handleValidationMessageError(err);
        }
    }

    protected boolean handleEndpointValidationDialog(CallOptionsInternal callOptions, Map<String, EndpointDescriptor> endpoints) {
        return _handler == null || _handler.handleEndpointValidationDialog(callOptions, endpoints);
    }

    protected void handleInviteDialog(String callType) {
        if (_handler != null) {
            _handler.handleInviteDialog(callType);
        }
    }

    protected void handleInviteDialog(Person[] compositeCallees, String callType) {
        if (_handler != null) {
            _handler.handleInviteDialog(compositeCallees, callType);
        }
    }

    protected boolean handleWarningStatus(Person callee, String callType) {
        return _handler == null || _handler.handleWarningStatus(callee, callType);
    }

    protected boolean handleUpdateEndpoint(EndpointDescriptor desiredEndpoint) {
        return _handler != null && _handler.handleUpdateEndpoint(desiredEndpoint);
    }
}
