package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import java.util.List;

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
    public void setCallValidationHandler(CallValidationHandler callValidationHandler);
}
