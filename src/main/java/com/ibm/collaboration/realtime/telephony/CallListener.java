/*
 * A one-method callback for call events; processCallEvent may throw TelephonyServiceException.
 */
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Receives the events of calls and of the call service.
 */
public interface CallListener {
    public void processCallEvent(CallEvent event) throws TelephonyServiceException;
}
