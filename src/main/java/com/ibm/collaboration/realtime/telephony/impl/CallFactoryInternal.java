/*
 * Adds package-internal creation methods to the public CallFactory and holds the single
 * CallFactoryImpl that serves them. That instance is built when this class initializes and is
 * returned unchanged by getInstanceInternal. As a result, internal code that builds calls and
 * participants goes through one factory and its shared managers.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantStatusInternal;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;

import java.util.Date;

public abstract class CallFactoryInternal extends CallFactory {

    public abstract CallInternal createCallInternal(
            CallId callId, 
            CallServiceProvider callServiceProvider, 
            CallManagerInternal callManager, 
            Date startTime, 
            CallStatusInternal providerData
            ) throws TelephonyServiceException;
    
    public abstract CallStatusInternal createCallStatusInternal();
    
    public abstract ParticipantInternal createParticipantInternal(
            String title, 
            CallInternal call, 
            String id, 
            String properties);
    
    public abstract ParticipantStatusInternal createParticipantStatusInternal();
    
    /**
     * Returns a TelephoneNumberService.
     * 
     */
    public abstract TelephoneNumberService createTelephoneNumberService();

    /**
     * Create/Retrieve a TelephoneNumberService.
     * 
     */
    public abstract TelephoneNumberService createTelephoneNumberService(
        String serviceName);
    
    /**
     * Returns the same instance on every call.
     */
    public static CallFactoryInternal getInstanceInternal() {
        return _callFactory;
    }

    /**
     * Created eagerly when the class initializes, which the JVM does once, so no locking is needed
     * here.
     */
    private static final CallFactoryInternal _callFactory =
        new CallFactoryImpl();
}
