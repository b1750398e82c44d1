/*
 * Collects the settings for placing a call: the people being called, the video and telephone
 * flags, the endpoint, listeners, validators, a call manager and a Properties bag. Callee
 * addresses are derived when the callees are set. The caller and the caller address are rebuilt on
 * each request from the local person of the community named in the properties, and
 * getExpectedAddresses joins caller and callees into one participant list. Properties must be set
 * before the caller is read or a non-null endpoint is set, because those paths read and write the
 * bag directly.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationHandler;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallOptionsImpl implements CallOptionsInternal {
    
    private Logger _logger = Logger.getLogger(CallOptionsImpl.class.getName());
    
    
    private static final long serialVersionUID = 1L;
    
    private int _maxBitRate = 0;
    
    private boolean _isVideoCall;
    
    private boolean _isTelephoneCall;
    
    private Person[] _callees;
    
    private Address[] _calleesAddresses;

    private List<CallValidator> _callValidators;
    
    /**
     * Each new options object starts with the factory's shared call manager, which this creates if
     * it does not exist yet.
     */
    private CallManager _callManager = CallFactory.getInstance().createCallManager();
    
    private EndpointDescriptor _endpointDescriptor;
    
    private CallListener _callListener;
    
    private CallValidationHandler _callValidationHandler;
    
    private String _serviceProviderId;
    
    private Properties _properties;
    
    /**
     * For internal use, an instance should be obtained from CallFactory
     * 
     */
    CallOptionsImpl() {
        super();
    }
    
    public Properties getProperties() {
        return _properties;
    }
    
    public boolean isVideoCall() {
        return _isVideoCall;
    }

    public void setProperties(final Properties properties) {
        this._properties = properties;
    }
    
    public void setVideoCall(boolean isVideoCall) {
        this._isVideoCall = isVideoCall;
    }
    
    public int getMaximumVideoBitRate() {
        return _maxBitRate;
    }
    
    public void setMaximumVideoBitRate(int maxBitRate) {
        this._maxBitRate = maxBitRate;
    }
    
    public Person[] getCallees() {
        return _callees;
    }

    public Address[] getCalleesAddresses() {
        return _calleesAddresses;
    }

    public Person getCaller() {
        // Reads the communityId entry from the properties, so setProperties must have been called
        // first. The person is looked up through PeopleUtil on each call rather than cached.
        return PeopleUtil.getLocalPerson(_properties.getProperty("communityId"));
    }

    public Address getCallerAddress() {
        // The caller's URI comes from the endpoint descriptor when one is set; otherwise the
        // caller address has no URI.
        String aurUri = (_endpointDescriptor != null) ? _endpointDescriptor.getAddressUri() : null;
        return createAddressFromPerson(getCaller(), aurUri);
    }
    
    public CallListener getCallListener() {
        return _callListener;
    }
    
    public String getServiceProviderId() {
        // Falls back to the ServiceProviderId property and caches the value once one is found.
        // After that, later changes to the properties are not seen, but setServiceProviderId still
        // overrides the cached value.
        if (_serviceProviderId == null) {
            Properties p =  getProperties();
            if (p != null) {
                _serviceProviderId = p.getProperty("ServiceProviderId");
            }
        }
        return _serviceProviderId;
    }
    

    public CallManager getCallManager() {
        return _callManager;
    }
    
    public List<CallValidator> getCallValidators() {
        return _callValidators;
    }
    
    public EndpointDescriptor getEndpointDescriptor() {
        return _endpointDescriptor;
    }
    
    public void setServiceProviderId(String serviceProviderId) {
        this._serviceProviderId = serviceProviderId;
    }
    
    public void setCallees(Person[] callees) {
        this._callees = callees;
        // The addresses are computed here using the telephone-call flag as it stands now, so
        // setTelephoneCall must come before setCallees for the phone-number path to apply. A null
        // array clears the addresses.
        _calleesAddresses = createAddressesFromPeople(getCallees());
    }

    public void setCallListener(CallListener callListener) {
        this._callListener = callListener;
    }
    
    public void setCallManager(CallManager callManager) {
        this._callManager = callManager;
    }

    public void setCallValidators(List<CallValidator> callValidators) {
        this._callValidators = callValidators;
    }
    
    public void setEndpointDescriptor(EndpointDescriptor endpointDescriptor) {
        this._endpointDescriptor = endpointDescriptor;
        // Copies the descriptor's URI into the properties under addressUri, which requires the
        // properties to be set already. A null descriptor leaves any earlier addressUri entry in
        // place.
        if (endpointDescriptor != null) {
            _properties.setProperty("addressUri", endpointDescriptor.getAddressUri());
        }
    }
    
    public boolean isTelephoneCall() {
        return _isTelephoneCall;
    }
    
    public void setTelephoneCall(boolean isTelephoneCall) {
        this._isTelephoneCall = isTelephoneCall;
    }
    
    public CallValidationHandler getCallValidationHandler() {
        return _callValidationHandler;
    }
    
    public void setCallValidationHandler(
            CallValidationHandler callValidationHandler) {
        this._callValidationHandler = callValidationHandler;
    }
    
    public Address[] getExpectedAddresses() {
        Address callerAddr = getCallerAddress();
        Address[] calleeAddrs = getCalleesAddresses();
        
        // Puts the caller first, then the callees in order, so two callees give an array of three
        // with the caller at index 0. If either part is missing, the whole result is null rather
        // than a partial list.
        if (callerAddr != null && calleeAddrs != null) {
            Address[] addrs = new Address[calleeAddrs.length + 1];
            addrs[0] = callerAddr;
            System.arraycopy(calleeAddrs, 0, addrs, 1, calleeAddrs.length);
            
            return addrs;
        } else {
            return null;
        }
    }
    
    public String toString() {
        StringBuilder sbld = new StringBuilder();
        
        sbld.append("[serviceProviderId=" + _serviceProviderId);
        sbld.append(", maxBitRate=" + _maxBitRate);
        sbld.append(", isVideoCall=" + _isVideoCall);
        sbld.append(", isTelephoneCall=" + _isTelephoneCall);
        // Calls getCaller, so toString also requires the properties to be set.
        sbld.append(", caller=" + getCaller());
        sbld.append(", callerAddress=" + getCallerAddress());
        sbld.append(", callees= " + Arrays.toString(_callees));
        sbld.append(", calleesAddresses = " + Arrays.toString(_calleesAddresses));
        sbld.append(", endpointDescriptor=" + this._endpointDescriptor);
        sbld.append(", properties=" + this._properties);
        sbld.append("]");
        
        return sbld.toString();
    }
    
    private Address createAddressFromPerson(final Person person, final String addressUri) {
        // A null person maps to a null address.
        if (person != null) {
            Address addr = CallFactory.getInstance().createAddress();
            addr.setCommunityId(person.getCommunityId());
            addr.setParticipantId(person.getContactId());
            
            // Uses the display name unless it is missing or the contact id is an external number,
            // in which case the contact id itself becomes the name.
            if (person.getDisplayName() != null && !TelephonyCoreUtil.isExternalNumberContactId(person.getContactId())) {
                addr.setParticipantName(person.getDisplayName());
            } else {
                addr.setParticipantName(person.getContactId());
            }
            // status 0 means offline
            addr.setIsOffline(person.getStatus() == 0);
            // A null or empty URI is not passed to setAddressUri, so the address keeps no URI. A
            // non-empty URI without a scheme is rejected by setAddressUri.
            if (addressUri != null && !addressUri.equals("")) {
                addr.setAddressUri(addressUri);
            }
            return addr;
        } else {
            return null;
        }
    }
    
    private Address[] createAddressesFromPeople(final Person[] people) {
        if (people != null) {
            Address[] addrs = new Address[people.length];
            for (int i = 0; i < people.length; i++) {

                String addressUri = null;
                // Telephone calls derive the URI from the person's directory phone number, and
                // other calls use TelephonyCoreUtil. A failure is logged at WARNING and the
                // address is still built without a URI, so one bad entry does not drop that
                // callee.
                try {
                    if (isTelephoneCall()) {
                        addressUri = createAddressUri(people[i]);
                    } else {
                        addressUri = TelephonyCoreUtil.createAddressUri(people[i]);
                    }
                } catch (Throwable t) {
                    _logger.log(Level.WARNING, t.getMessage(), t);
                }
                Address addr = createAddressFromPerson(people[i], addressUri);
                // Only telephone-call addresses get the extra CallUtil processing, which is
                // applied after the address is built.
                if (isTelephoneCall()) {
                    CallUtil.processAddress(addr);
                }
                addrs[i] = addr;
            }
            return addrs;
        } else {
            return  null;
        }
    }
    
    private String createAddressUri(final Person person) {
        
        // Uses the Telephone directory entry, trimmed. A missing directory, a missing entry or a
        // blank value gives null, so that callee's address has no URI.
        DirectoryInfo di = person.getDirectoryInfo();
        if (di != null) {
            String phone = (String)di.get("Telephone");
            // Checking the level first avoids building the message string when FINER is off.
            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Person directory info = " + phone);
            }
            if (phone != null && phone.trim().length() > 0) {
                return TelephonyCoreUtil.convertPhoneNumberToAddressUri(phone.trim());
            }
        }
        
        return null;
    }
}
