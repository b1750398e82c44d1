package com.ibm.collaboration.realtime.telephony.internal.endpoint;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.util.XmlGenerator;

import org.w3c.dom.Node;

/**
 * Internal endpoint descriptor interface.
 */
public interface EndpointDescriptorInternal extends EndpointDescriptor 
{
	/**
	 * Adds a call to this endpoint.
	 * @param call the call to add
	 * @return true if the call is associated with this endpoint.
	 */
	boolean addCall(Call call);
	
	/**
	 * Removes all calls for this endpoint.
	 */
	void clearCalls();
	
	/**
	 * Gets the address of the primary SUT for this endpoint.
	 */
	String getSutAddressUri();
	
	/**
     * Checks if the endpoint is not a SUT.
     * @return True if this endpoint is not a SUT.
     */
	boolean isNonSutEndpoint();
	
	/**
	 * Removes a call from this endpoint.
	 * @param call the call to remove
	 * @return true if the call was associated with this endpoint and has been removed.
	 */
	boolean removeCall(Call call);
	
	/**
	 * Sets whether this endpoint is available. This interface declares no getter for this flag.
	 */
	void setIsAvailable(boolean isAvailable);
	
	/**
	 * Sets the endpoint to be one that is not a SUT.
	 * @param nonSutEndpoint
	 */
	void setIsNonSutEndpoint(boolean nonSutEndpoint);
	
	/**
	 * Sets if the endpoint represents a SUT softphone.
	 * @param value
	 */
	void setIsSutSoftphone(boolean value);
	
	/**
	 * Sets the address of the primary SUT for this endpoint.
	 */
	void setSutAddressUri(String address);
	
	/** 
	 * Writes this endpoint as xml to the given generator.
	 * @param xmlGen
	 */
	void toXml(XmlGenerator xmlGen);
	
	/**
	 * Sets this endpoint data from given xml object.
	 * @param endpoint
	 */
	void updateFromXml(Node endpoint);
	
	/**
	 * Sets if endpoint should be hidden.
	 * @param value
	 */
	void setIsHidden(boolean value);
	
	/**
	 * Get if this endpoint is hidden or not.
	 */
	boolean isHidden();
}
