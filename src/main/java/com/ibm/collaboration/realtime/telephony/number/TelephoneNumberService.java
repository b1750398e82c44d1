package com.ibm.collaboration.realtime.telephony.number;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * A TelephoneNumberService provides the ability to generate a telephone
 * number for an address.
 * <p>
 * If a TelephoneNumberService doesn't support the setting of a prefix or
 * delimiter then any implementation of that method should be a no-op.
 */

public interface TelephoneNumberService 
{
	/**
	 * Name of the E.164 telephone numbering scheme.
	 */
    final static public String E164_TELEPHONE_NUMBERING_SCHEME = "E.164";
 
	/**
	 * This method returns the description string that identifies the
	 * numbering scheme used by a telephone number service.
	 * 
	 * @return A string describing the numbering scheme
	 * @throws TelephonyServiceException
	 *             if the service fails to retrieve the numbering scheme
	 */
	public String getTelephoneNumberingScheme() throws TelephonyServiceException;

	/**
	 * This method generates a telephone number string for the specified address.
	 * 
	 * @param in_oAddress
	 *            an Address to be converted into a telephone number
	 * @return A string containing the generated telephone number
	 * @throws TelephonyServiceException
	 *             if the service fails to generate the phone number
	 */
	public String getTelephoneNumber(Address in_oAddress) throws TelephonyServiceException;

	/**
	 * This method sets the delimiters that are placed before the extension
	 * of a telephone number.
	 * 
	 * @param in_strExtensionDelimiter
     *            String with the extension delimiters.
	 */
	public void setExtensionDelimiters(String in_strExtensionDelimiter);


	/**
     * This method sets the national prefixes.
	 * 
	 * @param in_strNationalPrefixes
     *            The string making up the national prefixes.
	 */
	public void setNationalPrefixes(String in_strNationalPrefixes);

	
	/**
	 * This method sets the international prefixes.
	 * 
	 * @param in_strInternationalPrefixes
     *            The string making up the international prefixes.
	 */
	public void setInternationalPrefixes(String in_strInternationalPrefixes);

	/**
	 * This method returns the telephone number service for a community host.
	 * @param communityHost
	 *            the host of the community
	 * @return The service contributed for that host, else the default one
	 */
	public TelephoneNumberService getService(String communityHost);

}
// END OF FILE com/ibm/collaboration/realtime/telephony/number/TelephoneNumberService.java
