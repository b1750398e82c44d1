/*
 * An immutable record of one validation failure; toString joins the title and the message.
 */
package com.ibm.collaboration.realtime.telephony.internal;

/**
 * Why a call or a callee failed validation: a type (1 error, 2 information, 4 warning), a title
 * and the message shown to the user.
 */
public class CallValidationError {
    /**
     * One of 1, 2 or 4 as listed above; nothing here checks the value.
     */
    private final int _type;
    private final String _title;
    private final String _message;

    public CallValidationError(int type, String title, String message) {
        _type = type;
        _title = title;
        _message = message;
    }

    public int getType() {
        return _type;
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    public String toString() {
        // A title "Busy" and message "Cannot be reached" give "Busy: Cannot be reached"; a null
        // part prints as "null".
        return _title + ": " + _message; //$NON-NLS-1$
    }
}
