/*
 * Validators report to the handler, and each boolean it returns decides whether the call goes on.
 * The defaults let every call proceed, ignore messages and never change the preferred endpoint, so
 * an implementation without a user interface only has to supply getCallValidators.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supplies the validators a call must pass before it is placed, and asks the user what the
 * validators need to know. Without a user to ask (the defaults), the call goes on unchanged.
 */
public interface CallValidationHandler {
    /**
     * The validators run for the call.
     */
    public List<CallValidator> getCallValidators();
    /** Shows who can't be called and why; false cancels the call. */
    default boolean handleNotCallablePeople(Map<Person, CallValidationError> notCallable, Set<Person> callablePeople) {
        // Returning true places the call with only the callable people.
        return true;
    }
    /**
     * Shows a validation message; the default shows nothing.
     */
    default void handleValidationMessageError(CallValidationError err) {
    }
    /** Lets the user pick another device; false cancels the call. */
    default boolean handleEndpointValidationDialog(CallOptionsInternal callOptions, Map<String, EndpointDescriptor> endpoints) {
        // True by default, so the call keeps the device it already has.
        return true;
    }
    /** Asks for the missing telephone numbers of a call of the type. */
    default void handleInviteDialog(String callType) {
    }
    /**
     * Same as the single-argument form, for a call to the given composite callees.
     */
    default void handleInviteDialog(Person[] compositeCallees, String callType) {
    }
    /** Warns that the callee is away, busy or in a meeting; false cancels the call. */
    default boolean handleWarningStatus(Person callee, String callType) {
        // True by default, so the warning never stops the call.
        return true;
    }
    /** Asks whether to make the endpoint the preferred one; true when it was. */
    default boolean handleUpdateEndpoint(EndpointDescriptor desiredEndpoint) {
        // False by default: the endpoint is not made the preferred one.
        return false;
    }
}
