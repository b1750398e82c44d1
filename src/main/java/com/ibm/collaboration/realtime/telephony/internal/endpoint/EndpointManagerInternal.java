package com.ibm.collaboration.realtime.telephony.internal.endpoint;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;

import java.util.Iterator;

/**
 * Internal endpoint manager class.
 */
public class EndpointManagerInternal extends EndpointManager
{
	/**
	 * Gets an endpoint descriptor from an address URI.
	 * @param addressUri the address URI.
	 * @return an endpoint descriptor matching the address.
	 */
	public static EndpointDescriptor getEndpointForAddressUri(String addressUri)
	{
		// Loose matching is on by default, so this overload also tries the second pass.
		return getEndpointForAddressUri(addressUri, true);
	}
	
	/**
	 * Gets an endpoint descriptor from an address URI.
	 * <p>
	 * If <code>looseMatch</code> is true, then if there isn't an exact match for this address URI this method
	 * will try a second, loose matching attempt.
	 * 
	 * @param addressUri the address URI.
	 * @param looseMatch if true, try a second matching attempt.
	 * @return an endpoint descriptor matching the address.
	 */
	public static EndpointDescriptor getEndpointForAddressUri(String addressUri, boolean looseMatch)
	{
		// A null address matches nothing and returns null without scanning the endpoints.
		if (null != addressUri)
		{
			// The whole exact pass runs first, so an exact match always wins over a loose one that
			// comes earlier in iteration order.
			for (Iterator iter = _endpoints.values().iterator(); iter.hasNext();) {
				EndpointDescriptor ed = (EndpointDescriptor) iter.next();
				if (TelephonyCoreUtil.isSamePhoneNumber(addressUri, ed.getAddressUri(), null, false)) {
					return ed;
				}
			}
			
			// The first loose match in the iteration order of the endpoint map is returned.
			if (looseMatch) {
				for (Iterator iter = _endpoints.values().iterator(); iter.hasNext();) {
					EndpointDescriptor ed = (EndpointDescriptor) iter.next();
					if (TelephonyCoreUtil.isSamePhoneNumber(addressUri, ed.getAddressUri(), null, true)) {
						return ed;
					}
				}
			}
		}
		return null;
	}
}
