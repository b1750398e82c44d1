package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.impl.CallFactoryInternal;
import com.ibm.collaboration.realtime.telephony.impl.provider.ConferenceSettingsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationHandler;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;
import com.ibm.collaboration.realtime.telephony.internal.PropertyNamesInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

public class CallUtil {
	private static final String CNAME = CallUtil.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CNAME);
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static String[] knownPropertyNames = null;

    //Build array of our known property names.
    static {
        // This collects the values of the public constants of PropertyNamesInternal. They form the
        // allow-list used by copyKnownProperties.
        Field[] fields = PropertyNamesInternal.class.getFields();
        knownPropertyNames = new String[fields.length];
        for (int i = 0 ; i < fields.length ; i++) {
          try {
                 // For static fields, the object passed to get is ignored. If reading a field
                 // fails, its slot stays null.
                 knownPropertyNames[i] = fields[i].get(PropertyNamesInternal.class).toString();
               } catch(Exception e) {
               }
        }
    }

    /**
     *  Create internal CallOptions if the properties are not null
     *  @param properties OS specific and endopoint descriptor properties
     *  @return created CallOptions
     */
   public static CallOptionsInternal createCallOptions(Properties properties) {
        // Null properties give null options rather than empty options.
        CallOptionsInternal callOptions = null;
        if (properties != null) {
            callOptions = ((CallOptionsInternal) (CallFactory.getInstance().createCallOptions()));
            callOptions.setProperties(properties);
        }
        return callOptions;
   }
   
   /**
    * Create a call object and start the call (join to the
    * conference).
    * <p>
    * @param callees a list of people to invite into a conversation
    * with the caller.
    * <p>
    * @param endpointDescriptor a description of the application.
    * <p>
    * @param telephoneCall if true the audio will be played and
    * captured on the web client, false otherwise.
    * <p>
    * @param videoCall if true the video portion of the call is
    * started with enabled state, otherwise it is started with
    * disabled state.
    * <p>
    * @param callListener listener for call events.  This listener
    * can be null if the application is not interested in events
    * -however the user will be unable to add listeners later.
    * <p>
    * @param callValidationHandler call validation handler to get additional
    * callers validation, can not be <code>null</code>
    * <p>
    * @param properties additional properties for OS specific call options
    * settings and for endpoint descriptor
    * <p>
    * @return a call object.  The object is valid and can be queried
    * for attributes however, it will be in an invalid state until
    * a call event is generated.
    * <p>
    * @throws TelephonyServiceException if an error occurs.
    */
   public static Call startCall(Person[] callees, EndpointDescriptor endpointDescriptor, boolean telephoneCall, boolean videoCall, CallListener callListener, 
		   				   		CallValidationHandler callValidationHandler, Properties properties) throws TelephonyServiceException {
	    CallOptionsInternal callOptions = createCallOptions(properties);
		// The provider ID is read from the caller's properties and may be null if that key is
		// absent.
		callOptions.setServiceProviderId(properties.getProperty("ServiceProviderId"));
		callOptions.setTelephoneCall(telephoneCall);
		callOptions.setEndpointDescriptor(endpointDescriptor);
		// The local user is removed before the validators see the callees, so nobody dials
		// themselves.
		callOptions.setCallees(CallUtil.excludeLocalUsers(callees));
		callOptions.setCallListener(callListener);
		callOptions.setVideoCall(videoCall);
		callOptions.setCallValidationHandler(callValidationHandler);
		return CallUtil.startCall(callOptions);
   }
	 
   /**
    * Create a call object and start the call (join to the
    * conference).
    * <p>
    * @param callOptions collection of the all parameters needed for an outgoing call
    * <p>
    * @return a call object.  The object is valid and can be queried
    * for attributes however, it will be in an invalid state until
    * a call event is generated.
    * <p>
    * @throws TelephonyServiceException if an error occurs.
    */
   public static Call startCall(CallOptionsInternal callOptions) throws TelephonyServiceException {
	  final String METHOD = "startCall";
	  if (LOGGER.isLoggable(Level.FINE)) {
	       LOGGER.entering(CNAME, METHOD, callOptions);
	  }

	  //Perform call validation
	  Set<Person> callees = new HashSet<Person>(Arrays.asList(callOptions.getCallees()));
	  List<CallValidator> callValidators = callOptions.getCallValidationHandler().getCallValidators();
	  if (callValidators != null) {
		  for (CallValidator callValidator : callValidators) {
			 // Validators that report they do not apply to these options are skipped. They neither
			 // block the call nor remove anyone.
			 if (callValidator.isValid(callOptions)) {
				 // Any applicable validator that rejects the call stops everything: no call is
				 // created and null is returned, so callers must handle a null result.
				 if (!callValidator.validateCall(callOptions)) {
					 if (LOGGER.isLoggable(Level.FINE)) {
						 LOGGER.fine(NLS.bind("Validation failed for {0}", callValidator));
						 LOGGER.exiting(CNAME, METHOD, null);
					 }
					 return null;
				 }
					 
				 if (callValidator.getNotCallablePeople().size() > 0) {
					 if (LOGGER.isLoggable(Level.FINE)) {
						 LOGGER.fine(NLS.bind("Removing non callable people {0}", callValidator.getNotCallablePeople()));
					 }
					 // Removals build up across validators, but each validator still sees the
					 // unfiltered callees, because callOptions is only updated after the loop.
					 callees.removeAll(callValidator.getNotCallablePeople());
				 }
			 }
		 }
		 // The callee array is rewritten only when the handler returns a validator list. With a
		 // null list the callees stay exactly as the caller passed them.
		 callOptions.setCallees(callees.toArray(new Person[callees.size()]));
	  }
	  
	  // The expected addresses are read after the filtered callees are stored, so removed people
	  // are not dialed. Element 0 is the caller's own address.
	  Address[] addressesToDial = callOptions.getExpectedAddresses();

      //Ensure the caller's address is set to the correct value according to the endpoint descriptor
      //that is specified for the call
      resolveCallerAddressURI(addressesToDial[0], callOptions);
	  
	  // add in the number of users that we are expecting to be in this conference
	  callOptions.getProperties().setProperty("ExpectedConferenceUsers", Integer.toString(addressesToDial.length));
	  
	  // add in the list of addresses that we are expecting
	  callOptions.getProperties().put("ExpectedConferenceAddresses", Arrays.asList(addressesToDial));

	  // The place ID comes from the call's properties and is null if none was set.
	  Call call = callOptions.getCallManager().createCall(callOptions.getProperties().getProperty("placeId"));
	  // The listener and endpoint are attached before startCall, so events raised while the call
	  // starts reach the listener.
	  call.addListener(callOptions.getCallListener());
	  call.setEndpoint(callOptions.getEndpointDescriptor());
	  call.startCall(Arrays.asList(addressesToDial), callOptions);

	  if (LOGGER.isLoggable(Level.FINE)) {
	       LOGGER.exiting(CNAME, METHOD, call);
	  }
	  return call;
   }
   
	/**
	 * 
	 * @param addressesToDial
	 * 
	 * This is a convenience method that can be used to log the capabilities of all callees that
	 * are being dialed.
	 */
    public static void logParticipantCapabilities(List<Address> addressesToDial) {
		// The whole method does nothing unless FINE logging is enabled.
		if (LOGGER.isLoggable(Level.FINE)) {
			if ((addressesToDial == null) || addressesToDial.isEmpty()) {
				LOGGER.fine("logParticipantCapabilities: Address list is null or empty");
				return;
			}
			
			try {
				for (Address mediaAddress : addressesToDial) {
					String participantId = mediaAddress.getParticipantId();
					if (participantId == null) {
						LOGGER.fine("logParticipantCapabilities: Address has no participant ID");
						continue;
					}
					
					if (mediaAddress.isOffline()) {
						LOGGER.fine("logParticipantCapabilities: Address is offline for participant ID " + participantId);
						continue;
					}
					
					StringBuilder localStringBuilder = new StringBuilder();
					
					String communityId = mediaAddress.getCommunityId();
					if (communityId == null)
						localStringBuilder.append("logParticipantCapabilities: Supported capabilities for participant ID " + participantId + " (no community ID specified)");
					else {
						localStringBuilder.append("logParticipantCapabilities: Supported capabilities for participant ID " + participantId + " in community " + CommunityUtil.getCommunityHost(communityId) + " (" + communityId + ")");
					}
					
					Person person = PeopleUtil.getPerson(participantId, communityId);
					CapabilitiesList capabilities = person.getCapabilitiesList();
					
					if (capabilities != null) {
						// The keys are treated as Strings through an unchecked cast.
						Set<String> personCapabilitiesKeys = (Set<String>) capabilities.getKeys();
						for (String key : personCapabilitiesKeys) {
							String capabilityValue = capabilities.getCapabilityByKey(key);
							if (capabilityValue != null) {
								localStringBuilder.append(LINE_SEPARATOR);
								localStringBuilder.append("*** [" + key + " = " + capabilityValue + "]");
							}
						}
					}
					
					localStringBuilder.append(LINE_SEPARATOR);
					localStringBuilder.append("*** End of capabilities for participant ID " + participantId);
					
					LOGGER.fine(localStringBuilder.toString());
				}
			} catch (Throwable throwable) {
				LOGGER.fine("Uexpected exception from logParticipantCapabilities: " + throwable.getMessage());
			}

		}
	}

   /**
    * Get the call type from <code>CallOptionsInternal</code>.
    * 
    * @param callOptions CallOptions
    * @return <code>String</code> representing call type
    */
   public static String getCallType(CallOptionsInternal callOptions) {
       // The telephone flag takes priority, so a call with both telephone and video set is
       // reported as "c2c".
       if (callOptions.isTelephoneCall()) {
           return "c2c";
       } else if (callOptions.isVideoCall()) {
           return "video";
       } else {
           return "voice";
       }
   }
   
   /**
    * Create Properties for a call.  Attempts to create a properties object for the service provider specified.  If the service provider can not be found on the
    * system, then a properties object containing just the service provider ID is still returned.  Other properties that are specified (i.e. the community ID) are
    * also put into the newly created properties object.
    * 
    * <p>
    * @param communityID
    * <p>
    * @param serviceProviderId service provider ID, can not be <code>null</code>
    * <p>
    * @return a newly created properties object.  
    */
   public static Properties createCallProperties(String communityID, String serviceProviderId, String addressURI, String placeId) {
	   final String METHOD = "createProperties";
	   
	   if (LOGGER.isLoggable(Level.FINE)) {
           LOGGER.entering(CNAME, METHOD);
       }
	   
       Properties callProperties = new Properties();
 	   ServiceProvider provider = null;
 	   // The conferencing service provider is looked up per community
 	   if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProviderId)) {
 		  provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(serviceProviderId, communityID);
 	   } else {
 		  provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(serviceProviderId);
 	   }

 	   if (provider != null) {
 	       ConferenceSettingsInternal conferenceSettingInternal = (ConferenceSettingsInternal) provider.getConferenceSettings(); 	  
 	       Properties conferenceSettingsProperties = conferenceSettingInternal.getConferenceSettingsProperties();
 	       // Only names listed in PropertyNamesInternal are copied. Any other conference setting
 	       // is dropped.
 	       copyKnownProperties(conferenceSettingsProperties, callProperties);
 	   } else {
 		   // When no provider is found and the ID is null, the result has no ServiceProviderId at
 		   // all.
 		   if (serviceProviderId != null) {
 			   // we may still need the service provider ID in the properties so that other 
 			   // parts of the stack can initialise correctly
 			   callProperties.setProperty("ServiceProviderId", serviceProviderId);
 			   LOGGER.log(Level.FINE, CNAME + "." + METHOD, " - The retrieved service provider was null.");
 		   }
 	   }
       
       if (communityID != null) {
           callProperties.setProperty("communityId", communityID);
       } else {
           LOGGER.log(Level.FINE, CNAME + "." + METHOD, " - Property PROPERTY_COMMUNITY_ID has not been set.");
       }
       
       if (addressURI != null) {
           callProperties.setProperty("addressUri", addressURI);
       } else {
           LOGGER.log(Level.FINE, CNAME + "." + METHOD, " - Property PROPERTY_ADDRESS_URI has not been set.");
       }

       // The place ID may be left out, and createCall then receives null from
       // getProperty("placeId").
       if (placeId != null) {
           callProperties.setProperty("placeId", placeId);
       } else {
           LOGGER.log(Level.FINE, CNAME + "." + METHOD, " - Property PROPERTY_PLACE_ID has not been set.");
       }
       
       if (LOGGER.isLoggable(Level.FINE)) {
           LOGGER.exiting(CNAME, METHOD, callProperties);
       }
       return callProperties;
   }
   
	/**
	 * Gets the telephone number corresponding to given <code>Address</code>
	 * <p>
	 * 
	 * @param address Address for which telephone number is retrieved
	 * 
	 * @return <code>String</code> telephone number if available or <code>null</code> otherwise
	 * 
	 * @throws TelephonyServiceException if host corresponding to given communityID is offline
	 */
	public static String getTelephoneNumber(Address address) throws TelephonyServiceException {
		final String METHOD = "getTelephoneNumber";

	       if (LOGGER.isLoggable(Level.FINE)) {
	           LOGGER.entering(CNAME, METHOD, address);
	       }
	       // A missing or unknown community is rejected before its host is looked up.
	       if (address.getCommunityId() == null || CommunityUtil.getCommunity(address.getCommunityId()) == null) {
	    	   ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_parameter));
	       }
	       String host = CommunityUtil.getCommunity(address.getCommunityId()).getHost();
	       String phoneNumber = CallFactoryInternal.getInstanceInternal().createTelephoneNumberService(host).getTelephoneNumber(address);
	       
	       if (LOGGER.isLoggable(Level.FINE)) {
	           LOGGER.exiting(CNAME, METHOD, phoneNumber);
	       }

	       return phoneNumber;
	}
	    
	/**
	 * Replaces address URI of given Address with phone number, if available
	 * <p>
	 * 
	 * @param address the Address which address needs to be updated
	 * 
	 */
	public static void processAddress(Address address) {
		 final String METHOD = "processAddress";
		 
	       if (LOGGER.isLoggable(Level.FINE)) {
	           LOGGER.entering(CNAME, METHOD, address);
	       }
	       if (null != address) {
	    	   // The transformed flag stops a second lookup and conversion. Only tel URIs are
	    	   // candidates.
	    	   if (!address.isAddressUriTransformed() && TelephonyCoreUtil.isTelUri(address.getAddressUri())) {
	           		// External number contacts keep their URI as it is and are never looked up.
	           		if (!TelephonyCoreUtil.isExternalNumberContactId(address.getParticipantId())) {
	               		try {
	               			String phoneNumber = CallUtil.getTelephoneNumber(address);
	               			// If the result is not a phone number, the address stays unchanged and
	               			// the flag stays unset, so a later call will retry the lookup.
	               			if (TelephonyCoreUtil.isPhoneNumber(phoneNumber)) {
	           	    		   address.setAddressUri(TelephonyCoreUtil.convertPhoneNumberToAddressUri(phoneNumber));
	           	    		   address.setIsAddressUriTrasformed(true);
	           	    	    }
	               		} catch (TelephonyServiceException telephonyServiceException) {
	               			// A lookup failure is only logged, and the address keeps its original
	               			// URI.
	               			LOGGER.log(Level.WARNING, telephonyServiceException.getMessage(), telephonyServiceException);
	               		}
	           		}
	    	   }
	       }

	       if (LOGGER.isLoggable(Level.FINE)) {
	           LOGGER.exiting(CNAME, METHOD, address);
	       }
	}
	
   /**
    * Copy all property names and values from source to target if property name matches a "known" property name.
    * <p>
    * @param source Properties which the names are obtained from
    * <p>
    * @param target Properties which the names are to be copied to
    */
   private static void copyKnownProperties(Properties source, Properties target) {
 	   final String METHOD = "copyKnownProperties";
 	   
 	   if (LOGGER.isLoggable(Level.FINEST)) {
           LOGGER.entering(CNAME, METHOD, target);
       }
 	   // Each known name is copied at most once. Names absent from source leave target untouched.
 	   for (int i=0; i < knownPropertyNames.length; i++) {
 		   String value = source.getProperty(knownPropertyNames[i]);
 		   if (value != null) {
 			   if (LOGGER.isLoggable(Level.FINEST)) {
 				   LOGGER.exiting(CNAME,"Copy known property: " + knownPropertyNames[i] + "=" + value);
 		       }
 			   target.put(knownPropertyNames[i], value);
 		   }
 	   }
 	   if (LOGGER.isLoggable(Level.FINEST)) {
 		  LOGGER.exiting(CNAME,METHOD, target);
 	  }
   }
   
   /**
    * Returns check the provided list of Person objects and remove the entry that corresponds to the logged in user.
    * <p>
    * @param callees callees to check for logged in user.
    * @return Person[] of the list excluding the local logged in user.
    */
   private static Person[] excludeLocalUsers(Person[] callees) {
       List<Person> nonLocalcallees = new ArrayList<Person>();
       // An empty callee array gives an empty result. Every entry that PeopleUtil.isMe matches is
       // dropped, not just the first.
       for (Person person : callees) {
           if (!PeopleUtil.isMe(person)) {
               nonLocalcallees.add(person);
           }
       }
       return nonLocalcallees.toArray(new Person[nonLocalcallees.size()]);
   }
   
   private static void resolveCallerAddressURI(Address addressToDial, CallOptionsInternal callOptions) {
       final String ENDPOINT_DESCRIPTOR_COMPUTER = "com.ibm.collaboration.realtime.telephony.softphone.Computer";
       final String SERVICE_PROVIDER_CONFERENCING_SERVICE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
       final String METHOD = "resolveCallerAddressURI";

       // Only the Computer endpoint has its URI replaced. For any other descriptor, both the
       // properties and the caller's address are left alone.
       if (ENDPOINT_DESCRIPTOR_COMPUTER.equals(callOptions.getEndpointDescriptor().getKey())) {
           Properties properties = callOptions.getProperties();
           String communityId = properties.getProperty("communityId");
           // The conferencing provider is found through the "communityId" property set by
           // createCallProperties.
           ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(SERVICE_PROVIDER_CONFERENCING_SERVICE, communityId);
           if (provider != null) {
               String newAddressURI = provider.getConfigurationProperty("ComputerEndpointAddressUri");
               if (newAddressURI != null) {
                   if (LOGGER.isLoggable(Level.FINE)) {
                       LOGGER.logp(Level.FINE, CNAME, METHOD, "Resolving address URI in CallOptions, old address URI= "
                               + properties.getProperty("addressUri") + ", new address URI= " + newAddressURI);
                   }
                   // The property and the caller's address are updated together, so they stay
                   // consistent.
                   properties.setProperty("addressUri", newAddressURI);
                   
                   if (LOGGER.isLoggable(Level.FINE)) {
                       LOGGER.logp(Level.FINE, CNAME, METHOD, "Resolving caller address URI, old address URI= "
                               + addressToDial.getAddressUri() + ", new address URI= " + newAddressURI);
                   }
                   //the first expected address holds the caller's address
                   addressToDial.setAddressUri(newAddressURI);
               }
               
           }
       }
   }
   
   public static String resolveAddressURI(String communityId, EndpointDescriptor endpointDescriptor) {
       final String ENDPOINT_DESCRIPTOR_COMPUTER = "com.ibm.collaboration.realtime.telephony.softphone.Computer";
       final String SERVICE_PROVIDER_CONFERENCING_SERVICE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
       final String METHOD = "resolveAddressURI";

       // For any endpoint other than Computer, the descriptor's own URI is returned without
       // looking up a provider.
       if (ENDPOINT_DESCRIPTOR_COMPUTER.equals(endpointDescriptor.getKey())) {
           ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(SERVICE_PROVIDER_CONFERENCING_SERVICE, communityId);
           if (provider != null) {
               String newAddressURI = provider.getConfigurationProperty("ComputerEndpointAddressUri");
               if (newAddressURI != null) {
                   
                   if (LOGGER.isLoggable(Level.FINE)) {
                       LOGGER.logp(Level.FINE, CNAME, METHOD, "Resolving address URI, old address URI= "
                               + endpointDescriptor.getAddressUri() + ", new address URI= " + newAddressURI);
                   }
                   return newAddressURI;
               }
               
           }
           // The warning appears only for a Computer endpoint whose provider or configured URI is
           // missing. The code then falls back to the descriptor's URI.
           LOGGER.logp(Level.WARNING, CNAME, METHOD, "Unable to resolve address URI");
       }
       // This fallback is also the normal result for every endpoint other than Computer.
       return endpointDescriptor.getAddressUri();

   }
   
}
