/*
 * Each validator is given the handler, is asked whether it applies to the call, and then checks
 * the call. The not-callable people it found are read afterwards, since they describe its last
 * validateCall.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks a call before it is placed. Contributed through the extension point
 * com.ibm.collaboration.realtime.telephony.core.callValidator.
 */
public interface CallValidator {
    /** True when this validator applies to the call. */
    public boolean isValid(CallOptionsInternal callOptions);
    /** False stops the call. */
    public boolean validateCall(CallOptionsInternal callOptions);
    /** The callees found not callable by the last validateCall; they are left out of the call. */
    public List<Person> getNotCallablePeople();
    /**
     * The handler the validator asks the user through.
     */
    public void setCallValidationHandler(CallValidationHandler callValidationHandler);
    /** The not-callable callees of the last validateCall, each with the reason shown to the user. */
    default Map<Person, CallValidationError> getNotCallablePeopleWithReasons() {
        // An empty, unmodifiable map, so a validator that does not override this reports its
        // not-callable people without reasons.
        return Collections.emptyMap();
    }
}
