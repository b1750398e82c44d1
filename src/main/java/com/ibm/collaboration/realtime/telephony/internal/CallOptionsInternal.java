package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;

import java.util.List;

/**
 * Interface class with internal extensions to the CallOptions interface.
 */
public interface CallOptionsInternal extends CallOptions {
    
    /**
	 * Sets the CallListener.
	 * 
	 * @param callListener
	 *            the CallListener
	 */
    public void setCallListener(CallListener callListener);
    
    /**
	 * Returns the CallListener set by the user.
	 * 
	 * @return CallListener callListener
	 */
    public CallListener getCallListener();
    
    /**
     * Sets Endpoint Descriptor
     * @param endpointDescriptor
     */
    public void setEndpointDescriptor(EndpointDescriptor endpointDescriptor);
    
    /**
     * Returns Endpoint Descriptor
     * @return EndpointDescriptor endpointDescriptor
     */
    public EndpointDescriptor getEndpointDescriptor();
    
    /**
     * Sets service provider id
     * @param serviceProviderId
     */
    public void setServiceProviderId(String serviceProviderId);
    
    /**
     * Returns service provider id
     * @return String serviceProviderId
     */
    public String getServiceProviderId();
    
    /**
     * Returns caller person object
     * @return Person person
     */
    public Person getCaller();
    
    /**
     * Returns address of the caller
     * @return Address address
     */
    public Address getCallerAddress();
    
    /**
     * Sets array of callee person objects
     * @param callees
     */
    public void setCallees(Person callees[]);
    
    /**
     * Returns array of callee objects
     * @return Person[] callees
     */
    public Person[] getCallees();
    
    /**
     * Returns array of callee address
     * @return Address[] calleesAddresses
     */
    public Address[] getCalleesAddresses();
    
    /**
     * Sets call manager
     * @param callManager
     */
    public void setCallManager(CallManager callManager);
    
    /**
     * Returns call manager
     * @return CallManager callManager
     */
    public CallManager getCallManager();
    
    /**
     * Sets list of call validators
     * @param callValidators
     */
    public void setCallValidators(List<CallValidator> callValidators);
    
    /**
     * Returns list of call validators
     * @return List<CallValidator>
     */
    public List<CallValidator> getCallValidators();
    
    /**
     * Returns array of expected addresses
     * @return Address[] expectedAddresses
     */
    public  Address[] getExpectedAddresses();

    /**
     * Returns whether the call is to be telephone call
     * @return boolean isTelephoneCall
     */
    public boolean isTelephoneCall();
    
    /**
     * Sets the parameter defining if call is telephone
     * or not
     * @param isTelephoneCall
     */
    public void setTelephoneCall(boolean isTelephoneCall);
    
    /**
     * Returns the CallValidationHandler used for call validation
     * @return {@link CallValidationHandler}
     */
    public CallValidationHandler getCallValidationHandler();
    
    /**
     * Sets the CallValidationHandler used for call validation
     * @param callValidationHandler
     */
    public void setCallValidationHandler(CallValidationHandler callValidationHandler);
}
