/*
 * Maps calls and addresses onto the endpoints listed by EndpointManager. findEndpoint picks the
 * endpoint for an address, a call id or the addressUri call option. resolveAddress and
 * resolveAddresses rewrite matching addresses in place to the form returned by the provider's
 * resolveEndpointAddress command.
 */
package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneServiceProvider;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {
  private final static String CNAME = ServiceUtil.class.getName();
  private final static Logger LOGGER = Activator.LOGGER;

  /**
   * Order of precedence: an address with a URI is matched against the endpoint list and callId is
   * ignored. Otherwise the call found by callId supplies its own endpoint, and failing that the
   * addressUri property of callOptions is matched. Call lookup errors are logged at FINER and fall
   * through. Matching uses exact string equality and the first match wins; null is returned when
   * nothing matches.
   */
  @SuppressWarnings("rawtypes")
  public static EndpointDescriptor findEndpoint(Address address, String callId,
      CallOptions callOptions) {
    EndpointDescriptor endpoint = null;
    String addressUri = null;
    if (address != null && address.getAddressUri() != null) {
      addressUri = address.getAddressUri();
    } else {
      if (callId != null) {
        try {
          Call call = CallFactory.getInstance().createCallManager().getCall(callId);
          if (call != null) {
            endpoint = call.getEndpoint();
          }
        } catch (Throwable fine) {
          LOGGER.logp(Level.FINER, CNAME, "findEndpoint", fine.getMessage(), fine);
        }
      }
      // Consulted only when the call lookup gave no endpoint, so a known call's endpoint takes
      // priority over the option.
      if (endpoint == null && callOptions != null) {
        Properties p = callOptions.getProperties();
        addressUri = (p != null) ? p.getProperty("addressUri") : null;
      }
    }
    if (endpoint == null && addressUri != null) {
      List endpoints = EndpointManager.getEndpoints();
      for (int i = 0; i < endpoints.size(); i++) {
        EndpointDescriptor descriptor = (EndpointDescriptor) endpoints.get(i);
        if (addressUri.equals(descriptor.getAddressUri())) {
          endpoint = descriptor;
          break;
        }
      }
    }
    if (LOGGER.isLoggable(Level.FINE)) {
      StringBuffer buf = new StringBuffer();
      buf.append("endpoint=").append(endpoint);
      if (endpoint != null) {
        buf.append(" endpoint.addressUri=").append(endpoint.getAddressUri());
        buf.append(" endpoint.isComputer=").append(endpoint.isComputer());
        buf.append(" endpoint.isTelephone=").append(endpoint.isTelephone());
        buf.append(" endpoint.key=").append(endpoint.getKey());
      }
      buf.append(" address=").append(address);
      buf.append(" callId=").append(callId);
      buf.append(" options=").append(callOptions);
      LOGGER.logp(Level.FINE, CNAME, "findEndpoint", buf.toString());
    }
    return endpoint;
  }

  /**
   * Convert bare endpoint addresses to provider-specific endpoint addresses
   */
  @SuppressWarnings("rawtypes")
  public static Address resolveAddress(SoftphoneServiceProvider provider, Address address,
      CallId callId, CallOptions callOptions) throws TelephonyServiceException {
    // resolve endpoint addresses
    List endpoints = EndpointManager.getEndpoints();
    // The address must not be null. Endpoints are compared by phone-number equivalence, not string
    // equality. The first match runs the provider command, and a non-null result replaces the URI
    // of the given Address, which is also returned. The loop stops at that first match even when
    // the result is null, and an address matching no endpoint is returned unchanged.
    for (int i = 0; i < endpoints.size(); i++) {
      EndpointDescriptor endpoint = (EndpointDescriptor) endpoints.get(i);
      if (!TelephonyCoreUtil.isSamePhoneNumber(address.getAddressUri(), endpoint.getAddressUri())) {
        continue;
      }
      Object obj = provider.executeCommand("resolveEndpointAddress", new Object[] {
          endpoint, callOptions }, callId, null);
      if (obj != null) {
        address.setAddressUri(obj.toString());
      }
      break;
    }
    // done
    return address;
  }

  /**
   * Convert bare endpoint addresses to provider-specific endpoint addresses
   */
  @SuppressWarnings("rawtypes")
  public static List resolveAddresses(SoftphoneServiceProvider provider, List addresses,
      CallId callId, CallOptions callOptions) throws TelephonyServiceException {
    // iterate addresses
    for (int i = 0; i < addresses.size(); i++) {
      // Each element is rewritten in place and the same list is returned. If the provider throws,
      // earlier elements stay rewritten and later ones are untouched.
      Address address = (Address) addresses.get(i);
      resolveAddress(provider, address, callId, callOptions);
    }
    // done
    return addresses;
  }
}
