/*
 * Builds the telephony objects. Addresses, call options, recording options and endpoint
 * descriptors are created new on each request. The call manager, media event manager and telephone
 * number service are created on first request and then shared, and their getters are synchronized
 * on the factory so that concurrent first calls still yield one instance. The internal create
 * methods build call, call status, participant and participant status implementations for code
 * that works through CallFactoryInternal.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.impl.media.MediaEventManagerImpl;
import com.ibm.collaboration.realtime.telephony.impl.number.TelephoneNumberServiceImpl;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantStatusInternal;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.media.MediaEventManager;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;

import java.util.Date;

/**
 * The package-private constructor keeps construction inside this package, where
 * CallFactoryInternal builds the instance it hands out.
 */
public class CallFactoryImpl extends CallFactoryInternal {

    /**
     * For internal use only, factory should be obtained by calling CallFactory.getInstance().
     * 
     */
    CallFactoryImpl() {

    }

    /**
     * Construct a new Address.
     * 
     */
    public Address createAddress() {
        // Returns a fresh, empty address on each call, and the caller fills in its fields and URI.
        return new AddressImpl();
    }

    /**
     * Returns the shared CallManager, creating it on first use.
     * 
     */
    public synchronized CallManager createCallManager() {
        // The null check runs under the factory's lock, so two threads calling at once cannot both
        // construct a manager. CallOptionsImpl takes its default manager from here, so options
        // objects share this instance unless one is set on them.
        if (_callManager == null) {
            _callManager = new CallManagerImpl();
        }
        return _callManager;
    }
    
    public synchronized CallManager createCallManager(String title) {
        // The title is ignored, and every caller gets the one shared manager.
        return createCallManager();
    }

    /**
     * Construct a new CallOptions.
     * 
     */
    public CallOptions createCallOptions() {
        return new CallOptionsImpl();
    }
    
    public CallRecordingOptions createCallRecordingOptions() {
        return new CallRecordingOptionsImpl();
    }
    
    /**
     * Construct a new EndpointDescriptor.
     * 
     */
    public EndpointDescriptor createEndpointDescriptor() {
        return new EndpointDescriptorImpl();
    }

    /**
     * Construct a new EndpointDescriptor.
     * 
     */
    public EndpointDescriptor createEndpointDescriptor(
            String addressUri) {
        return new EndpointDescriptorImpl(addressUri);
    }

    /**
     * Returns the shared MediaEventManager, creating it on first use.
     * 
     */
    public synchronized MediaEventManager createMediaEventManager() {
        // Follows the same lock-guarded, create-once pattern as the call manager.
        if (_mediaEventManager == null) {
            _mediaEventManager = new MediaEventManagerImpl();
        }
        return _mediaEventManager;
    }

    /**
     * Returns the shared TelephoneNumberService, creating it on first use.
     * 
     */
    public synchronized TelephoneNumberService createTelephoneNumberService() {
        if (_telephoneNumberService == null) {
            _telephoneNumberService = new TelephoneNumberServiceImpl();
        }
        return _telephoneNumberService;
    }

    /**
     * Create/Retrieve a TelephoneNumberService.
     * 
     */
    public synchronized TelephoneNumberService createTelephoneNumberService(
        String serviceName) {
        // Creates the shared number service if needed, then asks it for the named service. The
        // shared instance is the same one the no-argument overload returns.
        if (_telephoneNumberService == null) {
            _telephoneNumberService = new TelephoneNumberServiceImpl();
        }
        return _telephoneNumberService
                .getService(serviceName);
    }
    
    public CallInternal createCallInternal(
            CallId callId, 
            CallServiceProvider callServiceProvider, 
            CallManagerInternal callManager, 
            Date startTime, 
            CallStatusInternal providerData) throws TelephonyServiceException {
        // Passes every argument unchanged to the CallImpl constructor, and any
        // TelephonyServiceException it throws propagates to the caller.
        return new CallImpl(
                callId, 
                callServiceProvider, 
                callManager, 
                startTime, 
                providerData);
    }
    
    public CallStatusInternal createCallStatusInternal() {
        // Unlike the managers, call status and participant objects are created new on each
        // request.
        return new CallStatusImpl();
    }
    
    public ParticipantInternal createParticipantInternal(
            String title, 
            CallInternal call, 
            String id, 
            String properties) {
        return new ParticipantImpl(
                title, 
                call, 
                id, 
                properties);
    }
    
    public ParticipantStatusInternal createParticipantStatusInternal() {
        return new ParticipantStatusImpl();
    }

    /** CallManager instance */
    private CallManager _callManager = null;

    /** MediaEventManager instance */
    private MediaEventManager _mediaEventManager = null;

    /** TelephoneNumberService instance */
    private TelephoneNumberServiceImpl _telephoneNumberService = null;

}
