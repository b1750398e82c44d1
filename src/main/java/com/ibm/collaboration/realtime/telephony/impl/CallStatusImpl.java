/*
 * Keeps a call's status as one string that starts as "created" and is replaced whole by setStatus.
 */
package com.ibm.collaboration.realtime.telephony.impl;

/**
 * A call's status; a new call is "created".
 */
public class CallStatusImpl implements CallStatusInternal {
    /**
     * Volatile, so a status set on one thread is seen by readers on another without locking.
     */
    private volatile String _status = "created"; //$NON-NLS-1$

    CallStatusImpl() {
    }
    public String getStatus() {
        return _status;
    }
    public void setStatus(String status) {
        _status = status;
    }
    public String toString() {
        return _status;
    }
}
