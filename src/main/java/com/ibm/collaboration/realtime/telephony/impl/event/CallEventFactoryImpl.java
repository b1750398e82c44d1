package com.ibm.collaboration.realtime.telephony.impl.event;

import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.event.IncomingCallEventInternal;

/**
 * Builds the event beans, whose constructors are package-private.
 */
public class CallEventFactoryImpl extends CallEventFactory {
    @Override
    public CallEventInternal createCallEvent() {
        return new CallEventImpl();
    }
    @Override
    public IncomingCallEventInternal createIncomingCallEvent() {
        return new IncomingCallEventImpl();
    }
}
