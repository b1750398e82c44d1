package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProviderManager;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * Static helpers that pick, look up and check telephony service providers. The internal
 * conferencing provider and the STI service provider get fixed rules by id, and every other
 * provider is treated as third party.
 */
public class ServiceProviderUtil {
	private static final String sourceClass = ServiceProviderUtil.class.getName();
	private static final Logger logger = Logger.getLogger(sourceClass);



	/*
	 * Gets the audio service provider for the preferred provider id of the endpoint.
	 * 
	 * 
	 * The provider of the given community is looked up first; except for the internal conferencing
	 * provider, any provider with that id is used as a fallback.
	 */

	public static ServiceProvider getAudioServiceProvider(EndpointDescriptor ed , String communityID) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getAudioServiceProvider" , new Object[] { communityID });
		}

		String id = getAudioServiceProviderId(ed);

		ServiceProvider provider = null;
		// A null id means no allowed provider was found. The manager is then never asked, and null
		// is returned.
		if (id != null) {
		ServiceProviderManager spm = ProviderFactory.getInstance().createServiceProviderManager();
				provider = spm.getProvider(id, communityID);
				// The internal conferencing provider is taken only from the given community. Any
				// other id falls back to a provider with that id in any community.
				if (provider == null && !isInternalConferencingProvider(id)) {
					//For default sp and BP provider, look for any providers.
					provider = spm.getProvider(id);
				}
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getAudioServiceProvider", provider);
		}
		return provider;
	}

	/**
	 * Find the internal conferencing provider, if it is available.
	 * @return The ConferenceService provider.
	 */
	public static ServiceProvider getInternalConferencingProvider() {
		final ProviderFactory factory = ProviderFactory.getInstance();
		final ServiceProviderManager spManager = factory.createServiceProviderManager();

		return spManager.getProvider("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
	}

	/*
	 * Gets the video service provider of the given community for the preferred provider id of the endpoint.
	 */

	public static ServiceProvider getVideoServiceProvider(EndpointDescriptor ed, String communityID) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getVideoServiceProvider" , new Object[] { communityID });
		}

		final String id = getVideoServiceProviderId(ed);

		final ProviderFactory factory = ProviderFactory.getInstance();
		final ServiceProviderManager spManager = factory.createServiceProviderManager();

		// Unlike the audio lookup, there is no fallback to another community, and a null id is
		// passed straight to the manager.
		final ServiceProvider provider = spManager.getProvider(id, communityID);

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getVideoServiceProvider", provider);
		}
		return provider;
	}

	/**
	 * 
	 * @return The id of the Audio service provider.
	 */
	public static String getAudioServiceProviderId(EndpointDescriptor ed) {
		return getPreferredServiceProviderId(ed, false);
	}

	/**
	 * 
	 * @return The id of the Video service provider.
	 */
	public static String getVideoServiceProviderId(EndpointDescriptor ed) {
		return getPreferredServiceProviderId(ed, true);
	}

	/**
	 * Check if there is a non-IBM provider available, the Internal conferencing provider is an IBM provider.
	 * 
	 * @param inLiteMode
	 *            - True, if we should check if the third party provider is available in SUT Lite mode.
	 * @return True, if a non-IBM provider is available, false otherwise.
	 */
	public static boolean isThirdPartyProviderAvailable(boolean inLiteMode) {
		final ProviderFactory factory = ProviderFactory.getInstance();
		final ServiceProviderManager spManager = factory.createServiceProviderManager();
		final List<ServiceProvider> providers = spManager.getProviders();

		for (ServiceProvider sp : providers) {
			// In lite mode the STI provider also counts as not third party. Validity and community
			// permissions are not checked here. Example: for providers [ConferenceService, sti],
			// lite mode gives false and normal mode gives true.
			if (inLiteMode) {
				if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(sp.getId())
				        && !"com.ibm.collaboration.realtime.telephony.sti.service".equals(sp.getId())) {
					// Not an IBM Provider
					return true;
				}
			}
			else {
				// Ignoring the Internal conferencing provider, so we can check on proprietary providers
				if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(sp.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check if there is a non-IBM video provider allowed, the Internal conferencing provider is an IBM provider.
	 * 
	 * @return True, if a non-IBM video provider is allowed, false otherwise.
	 */
	public static boolean isThirdPartyVideoAllowed() {

		List<ServiceProvider> temp = findAllowed(null, true);

		for (ServiceProvider sp : temp) {
			// Ignoring the Internal conferencing provider, so we can check on proprietary providers
			if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(sp.getId())) {
				// Non-IBM Provider
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Check if there is a non-IBM provider allowed for video or audio, the Internal conferencing provider is an IBM
	 * provider.
	 * 
	 * @return True, if a non-IBM provider is allowed, false otherwise.
	 */
	public static boolean isThirdPartyAllowed() {

		List<ServiceProvider> temp = findAllowed(null, true);

		for (ServiceProvider sp : temp) {
			// Ignoring the Internal conferencing provider, so we can check on proprietary providers
			if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(sp.getId())) {
				// Non-IBM Provider
				return true;
			}
		}
		
		// Audio providers are checked only after no third-party video provider was found, and the
		// same id test is applied.
		temp = findAllowed(null, false);

		for (ServiceProvider sp : temp) {
			// Ignoring the Internal conferencing provider, so we can check on proprietary providers
			if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(sp.getId())) {
				// Non-IBM Provider
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the valid service providers returned by the service provider manager that are allowed for audio or video.
	 * @return The id's of those service providers
	 */
	public static String[] getServiceProviderIds() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getServiceProviderIds");
		}

		final ProviderFactory factory = ProviderFactory.getInstance();
		final ServiceProviderManager spManager = factory.createServiceProviderManager();
		final List<ServiceProvider> allProviders = spManager.getProviders();
		final List<String> temp = new ArrayList<String>();
		for (ServiceProvider provider : allProviders) {
			boolean allowed = false;
			if (provider.isValid()) {
				allowed = isAllowed(provider, false) || isAllowed(provider, true);
			}
			// Only valid providers allowed for audio or video count. The same id can exist in
			// several communities, so duplicates are dropped and first-seen order is kept.
			if (allowed && !temp.contains(provider.getId())) {
				temp.add(provider.getId());
			}
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "getServiceProviderIds", temp);
		}
		return temp.toArray(new String[temp.size()]);
	}

	/**
	 * 
	 * @return All of the voice providers IDs.
	 */
	public static String[] getAudioServiceProviderIds() {
		return getServiceProviderIds(false);
	}

	/**
	 * 
	 * @return All of the video providers IDs.
	 */
	public static String[] getVideoServiceProviderIds() {
		return getServiceProviderIds(true);
	}

	/**
	 * Get service provider on the server by ProviderId.
	 * 
	 * @param providerId
	 *            The id of the provider to get.
	 * @param communityID
	 *            The company ID of the provider specified
	 * @return The service provider configured on the server.
	 */
	public static ServiceProvider getServiceProvider(final String providerId,final String communityID) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getServiceProvider", new Object[] { providerId, communityID });
		}
		
		ServiceProviderManager spm=ProviderFactory.getInstance().createServiceProviderManager();
		ServiceProvider sp = spm.getProvider(providerId, communityID);
		// The community's own provider comes first, then any provider with the id.
		if (sp == null) {
			sp = spm.getProvider(providerId);
		}	

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "getServiceProvider", sp);
		}
		return sp;
	}

	/**
	 * Get service provider on the server by ProviderId.
	 * 
	 * @param providerId
	 *            The id of the provider to get.
	 * @param communityId
	 *            The company ID of the provider specified
	 * @return The service provider configured on the server.
	 */
	public static ServiceProvider getProvider(String providerId, String communityId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getProvider", new Object[] { providerId, communityId });
		}

		final ProviderFactory factory = ProviderFactory.getInstance();
		ServiceProvider provider = factory.createServiceProviderManager().getProvider(providerId, communityId);

		// Same order as getServiceProvider: community-specific first, then any provider with the
		// id.
		if (provider == null) {
			provider = factory.createServiceProviderManager().getProvider(providerId);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "getProvider", provider);
		}
		return provider;
	}

	/**
	 * Check if the service provider specified is the internal conferencing service provider.
     * @param providerId
     * @return true if it is the conferencing service, otherwise false.
     */
    public static boolean isInternalConferencingProvider(String providerId) {
    	return "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId);
    }

	/**
	 * Check if the conferencing provider is available and allowed for audio.
     * @return true if allowed, otherwise false.
     */
    public static boolean isInternalConferencingProviderAvailable() {
    	// isAvailable checks validity only, while isAllowed with false checks the audio
    	// permissions of every provider with this id.
    	if (isAvailable("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService")
    	        && isAllowed("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", false)) {
    		return true;
    	}

    	return false;
    }

	/**
	 * Returns the service providers of the community that are allowed for audio or video.
	 * @param communityID
	 *            The company id for which we need service providers.
	 * @return The allowed service providers, an empty list if the community id is <code>null</code>.
	 */
	public static List<ServiceProvider> getAllowedProviders(final String communityID) {
		if (communityID == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("communityId argument is null, returning empty list");
			}
			return Collections.emptyList();
		}

		final List<ServiceProvider> spList = new ArrayList<ServiceProvider>();
		final List<ServiceProvider> providers = ProviderFactory.getInstance().createServiceProviderManager()
		        .getProviders(communityID);

		// Unlike findAllowed, providers are not filtered by isValid here.
		for (ServiceProvider p : providers) {
			if (isAllowed(p, false) || isAllowed(p, true)) {
				spList.add(p);
			}
		}

		return spList;
	}

	public static String getServiceProviderCommunityId(String serviceProviderId) {
		return getServiceProviderCommunityId(serviceProviderId, null);
	}

	public static String getServiceProviderCommunityId(String serviceProviderId, Person[] pArr) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getServiceProviderCommunityId", new Object[] { serviceProviderId, pArr });
		}

		// first we need the community id from the devices
		String communityId = null;
		// Only the first person's community is used. A null or empty array leaves it null, which
		// makes getProvider match any community.
		if ((pArr != null) && (pArr.length > 0)) {
			communityId = pArr[0].getCommunityId();
		}

		// then if there is a sp with that name in the community it uses that , else use the default provider with that
		// name
		final ServiceProvider provider = getProvider(serviceProviderId, communityId);

		// If no provider is found, the person's community (or null) is returned unchanged.
		if (provider != null) {
			communityId = provider.getCommunityId();
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "getServiceProviderCommunityId", communityId);
		}
		return communityId;
	}

	/**
	 * Check if isVideo supported is allowed by communities settings
	 * 
	 * @param sp
	 *            service provider
	 * @param isVideo
	 *            flag to indicate if video check is needed
	 * @return true if allowed by community settings. false otherwise
	 */
	public static boolean isAllowed(ServiceProvider sp, boolean isVideo) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "isAllowed", new Object[] { sp, isVideo });
		}

		boolean result = false;
		// sp must not be null.
		final String id = sp.getId();
		final String communityId = sp.getCommunityId();
		// The internal conferencing provider follows the community's video and voice chat
		// settings. The STI provider is never allowed for video, and for audio it follows the SUT
		// setting rather than a community setting.
		if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(id)) {
			// Internal conferencing service provider being used.
			result = isVideo ? CommunityAdapter.isAllowVideoChat(communityId) : CommunityAdapter.isAllowVoiceChat(communityId);
		}
		else if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(id)) {
			// STI service provider being used.
			result = isVideo ? false : CommunityAdapter.isSUTEnabled();
		}
		else {
			// third party sp. for video check sp.isVideo supported
			if (isVideo) {
				// A third-party video provider needs video support plus both third-party and video
				// chat permission for its community.
				result = sp.isVideoSupported()
				        && CommunityAdapter.isAllowThirdPartyProvider(communityId)
						&& CommunityAdapter.isAllowVideoChat(communityId);
			}
			else {
				// A provider with both capabilities needs third-party permission and either
				// telephony or voice chat permission. One with neither capability stays false.
				if (sp.isCapabilitySupported("telephony")
				        && sp.isCapabilitySupported("audio")) {
					// provider supports both telephony and audio
					result = CommunityAdapter.isAllowThirdPartyProvider(communityId)
					        && (CommunityAdapter.isAllowTelephony(communityId)
							        || CommunityAdapter.isAllowVoiceChat(communityId));

				}
				else if (sp.isCapabilitySupported("telephony")) {
					// A telephony-only provider needs only telephony permission, not third-party
					// permission.
					result = CommunityAdapter.isAllowTelephony(communityId);
				}
				else if (sp.isCapabilitySupported("audio")) {
					// it is ip providers
					result = CommunityAdapter.isAllowThirdPartyProvider(communityId)
					        && CommunityAdapter.isAllowVoiceChat(communityId);
				}
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "isAllowed", result);
		}

		return result;
	}

	/*
	 * This method takes the ServiceProvider Name and check if the ServiceProvider can support the endpoint based on its
	 * ability. This checks that if the ServiceProvider Supports to make called with the provided endpoint or not. It
	 * does not check if infrastructure allow to make a call
	 * 
	 * params: serviceProviderName : name of the service providers from the choice of the participants communityID :
	 * communityId of the service provider endPoint : endpoint type returns true if ServiceProvider can support to make
	 * a call.
	 */
	public static boolean isEndpointSupported(String serviceProviderName, String communityID,
	        EndpointDescriptor deviceToCall) {
		// An unknown provider yields false.
		ServiceProvider sp = getProvider(serviceProviderName, communityID);
		boolean tempResult = false;

		if (sp != null) {
		    // Verify if the SUT Lite provider can make the call.
			if (sp.getId() != null && "com.ibm.collaboration.realtime.telephony.sti.service".equals(sp.getId())) {
				final EndpointDescriptorInternal internal = (EndpointDescriptorInternal) deviceToCall;
				if(internal.isNonSutEndpoint()){
					return false;
				}
			}
			String uri = deviceToCall.getAddressUri();
			// One supported scheme matching the endpoint's address URI is enough.
			if ((sp.isTelUriSupported() && TelephonyCoreUtil.isTelUri(uri))
			        || (sp.isSipUriSupported() && TelephonyCoreUtil.isSipUri(uri))
					|| (sp.isH323UriSupported() && TelephonyCoreUtil.isH323Uri(uri))) {
				tempResult = true;
			}
		}
		return tempResult;
	}

	/*
	 * This method takes the service provider Name and check if the service provider can make a call to TelPhone
	 * 
	 * params: spName : name of the service provider choice of the participants communityID : communityId of the service
	 * provider deviceToCall : devices which will be called returns true if service provider can make a call to
	 * telephone
	 */
	public static boolean isTelephoneCall(String spName, String communityID, Person[] participantList,
	        EndpointDescriptor deviceToCall) {
		// For the internal conferencing provider, this depends only on whether the call is a SIP
		// trunk call. The STI provider always counts as a telephone call.
		if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(spName)) {
			// for sp mobile sut
			return isSIPTrunkCall(spName, participantList);
		}
		else if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(spName)) {
			return true;
		}
		else {
			// ask the service provider if it support telephone call
			final ServiceProvider ps = getProvider(spName, communityID);
			if (ps != null) {
				// A provider with both telephony and audio depends on the device being a telephone
				// device. A telephony-only provider is true for any device, and an unknown
				// provider gives false.
				if (ps.isCapabilitySupported("telephony")
				        && ps.isCapabilitySupported("audio")) {
					return TelephonyCoreUtil.isTelephoneDevice(deviceToCall);
				}
				else {
					return ps.isCapabilitySupported("telephony");
				}
			}
		}
		return false;
	}

	/**
	 * Call this methods when a service provider becomes available.
	 */
	public static void handleProviderAvailable(String providerId, String communityId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "handleProviderAvailable", new Object[] { providerId, communityId });
		}

		// The internal conferencing and STI providers are skipped, so their settings are never
		// filled from the preferences.
		if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId)
		        && !"com.ibm.collaboration.realtime.telephony.sti.service".equals(providerId)) {
			final ServiceProvider sp = ProviderFactory.getInstance().createServiceProviderManager()
			        .getProvider(providerId, communityId);
			// Only the provider of this exact community is filled in. There is no fallback to
			// another community.
			if (sp != null) {
				final ConferenceSettings settings = sp.getConferenceSettings();

				// Only empty fields are filled, so values already set on the provider take
				// precedence over the preferences.
				if (isEmpty(settings.getServiceLocation())) {
					settings.setServiceLocation(Preferences.getServiceLocation(providerId));
				}

				if (isEmpty(settings.getClientId())) {
					settings.setClientId(Preferences.getClientID(providerId));
				}

				if (isEmpty(settings.getClientPassword())) {
					settings.setClientPassword(Preferences.getClientPassword(providerId));
				}

				if (isEmpty(settings.getPasscode())) {
					settings.setPasscode(Preferences.getPasscode(providerId));
				}

				// Fill in options 1 - 4 from the preferences when they are not set.
				for (int i = 1; i <= 4; i++) {
					if (isEmpty(settings.getOptionValue(i))) {
						settings.setOptionValue(i, Preferences.getOption(i, providerId));
					}
				}

			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "handleProviderAvailable");
		}
	}

	/**
	 * Used to determine whether any video service providers are allowed.
	 * 
	 * @return <code>true</code> If allowed, <code>false</code> otherwise.
	 */
	public static boolean isVideoAllowed() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "isVideoAllowed");
		}

		// findAllowed with a null id checks every valid provider, so one allowed video provider in
		// any community is enough.
		boolean result = !findAllowed(null, true).isEmpty();

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "isVideoAllowed", result);
		}
		return result;
	}

	/**
	 * Used to determine if any audio service providers are allowed.
	 * 
	 * @return <code>true</code> If allowed, <code>false</code> otherwise.
	 */
	public static boolean isAudioAllowed() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "isAudioAllowed");
		}

		boolean result = !findAllowed(null, false).isEmpty();

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "isAudioAllowed", result);
		}
		return result;
	}

	/**
	 * Determines the preferred service provider id. With SUT enabled the STI service provider is used for audio,
	 * otherwise the id saved in the preferences, falling back to the internal conferencing provider or the first
	 * allowed provider.
	 * 
	 * @param isVideo
	 *            flag which represents if the card is video card
	 */
	private static String getPreferredServiceProviderId(EndpointDescriptor ed,boolean isVideo) {

		String preferredID = null;
		boolean prefValSet = false;
		final boolean isSutEnabled=PlatformUtil.isSutEnabled();
		// With SUT enabled, audio starts from the STI id and the preferences are never read, so
		// prefValSet stays false on this path.
		if (isSutEnabled && !isVideo) {
			preferredID = "com.ibm.collaboration.realtime.telephony.sti.service";
		}
		else {

			preferredID = isVideo ? Preferences.getVideoCallActionProviderId() : Preferences.getCallActionProviderId();

			// A stored empty string counts as unset, so prefValSet is true only for a non-empty
			// saved id.
			if (preferredID != null && preferredID.length() != 0) {
				prefValSet = true;
			}
			// Check if preferred SP is available and allowed
			if (!isAvailable(preferredID) || !isAllowed(preferredID, isVideo)) {
				preferredID = null;
			}
			else {
				if (!isAllowed(preferredID, isVideo)) {
					preferredID = null;

					// reset the default
					Preferences.setCallActionProviderId(""); //$NON-NLS-1$
										
					save();
				}
			}
            
            // This re-reads the stored preference, so an id rejected just above comes back here.
            // The findAllowed check further down is what finally replaces it.
            if (preferredID == null || preferredID.length() == 0){
             // If not set or not found - default to what is in preference.
                preferredID = isVideo ? Preferences.getVideoCallActionProviderId()
                    : Preferences.getCallActionProviderId();   
            }

			// Nothing usable was stored, so the internal conferencing provider is the starting
			// default.
			if (preferredID == null || preferredID.length() == 0) {
				/*
				 * No preferred service provider so use the conferencing service provider.
				 */
				preferredID = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
			}
		}

		/*
		 * If the selected service provider is not allowed, fall back to the internal conferencing provider.
		 */
		List<ServiceProvider> temp = findAllowed(preferredID, isVideo);

		// No valid, allowed provider has this id, so the internal conferencing provider is tried
		// next. With SUT enabled for audio, this also replaces the STI id.
		if(temp.isEmpty()){
			preferredID = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
			temp = findAllowed(preferredID, isVideo);
			
			if (temp.isEmpty()) {
		        
			/*
				 * With SUT enabled there is no audio provider. Otherwise, if no preference was saved, set the
				 * preference to the first allowed service provider. If at this point we don't have a service
				 * provider, then we won't have a preference.
				 */
			    if (!isVideo && isSutEnabled) {
					preferredID = null;
				}
				else {
					if (prefValSet) {
					    // We have a saved preference, but not an available or allowed provider. Don't 
						// set the preference to be the first available one.
						preferredID = null;
					}
					else {
						// This runs only when nothing was ever saved. The first allowed provider
						// in the manager's order becomes the default and is persisted, so later
						// calls read it back at the preference lookup above.
						preferredID = null;
						temp = findAllowed(null, isVideo);
						if (!temp.isEmpty()) {
							// found one. Set the preference to the default.
							preferredID = temp.get(0).getId();

							if (logger.isLoggable(Level.FINE)) {
								logger.fine(NLS.bind("Setting default (video={0}) service provider: {1}", isVideo, preferredID)); //$NON-NLS-1$
							}
						}
						// Note: preferredID may still be null if nothing was found.
						if (preferredID != null) {
							// set the preference
							if (isVideo) {
								Preferences.setVideoCallActionProviderId(preferredID);
							}
							else {
								Preferences.setCallActionProviderId(preferredID);
							}

							save();
						}
					}
				}
			}
		}
		
		// For an available computer endpoint whose sp does not support sip uris, use the conf service if allowed.
		if( ed != null && "com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(ed.getKey())){			
			boolean isConf = isInternalConferencingProvider(preferredID);
			if(!isConf && ed.isAvailable()){			    
				// The community is null here, so any provider with this id is used.
				ServiceProvider sp = getProvider(preferredID,null);
		        if(sp != null && !sp.isSipUriSupported()){ 
		            // check that the conf service is allowed
		            if(isAllowed("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", isVideo)){
		              //set it to internal conf service   
    		            preferredID = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService"; 
		            }   
		        }          
			}	
		}

		if (logger.isLoggable(Level.FINE)) {
			String text = NLS.bind("Preferred service provider for video:{0} is:{1}", isVideo, preferredID);

			logger.fine(text);
		}

		return preferredID;
	}

	/**
	 * @return The id's of all of the allowed service providers
	 */
	private static String[] getServiceProviderIds(boolean isVideo) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "getServiceProviderIds", new Object[] { isVideo });
		}

		List<ServiceProvider> temp = findAllowed(null, isVideo);
		List<String> ids = new ArrayList<String>();
		for (ServiceProvider sp : temp) {
			if (!ids.contains(sp.getId())) {
				ids.add(sp.getId());
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "getServiceProviderIds", ids);
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Used to determine whether the service provider with the id AND Audio/Video is allowed,
	 * 
	 * @param providerId
	 *            The ID of the provider.
	 * @param isVideo
	 *            if service provider is for Audio/Video type true if for video , false for audio
	 * @return <code>true</code> If allowed, <code>false</code> otherwise.
	 */
	private static boolean isAllowed(String providerId, boolean isVideo) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "isAllowed", new Object[] { providerId, isVideo });
		}

		// True when any valid provider with this id, in any community, is allowed.
		List<ServiceProvider> temp = findAllowed(providerId, isVideo);
		boolean result = !temp.isEmpty();

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "isAllowed", result);
		}

		return result;
	}

	/**
	 * Returns the valid service providers that match the ID AND are allowed for Audio/Video.
	 * 
	 * @param providerId
	 *            The id of the provider (may be null).
	 * @param isVideo
	 *            if service provider is for Audio/Video type true if for video , false for audio
	 * @return The list of service providers that match.
	 */
	private static List<ServiceProvider> findAllowed(String providerId, boolean isVideo) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "findAllowed", new Object[] { providerId, isVideo });
		}

		List<ServiceProvider> sps = new ArrayList<ServiceProvider>();
		// An empty id yields no providers, and so nothing is allowed.
		List<ServiceProvider> totalSps = getProviders(providerId);

		for (ServiceProvider adapter : totalSps) {
			boolean allowed = false;
			// getProviders has already filtered by id, so for a non-null id every entry matches.
			boolean matches = (providerId == null) ? true : providerId.equals(adapter.getId());

			if (matches && adapter.isValid()) {
				allowed = isAllowed(adapter, isVideo);
			}
			if (allowed) {
				sps.add(adapter);
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "findAllowed", sps);
		}

		return sps;
	}

	/**
	 * Used to determine whether the service provider with the id is valid,
	 * 
	 * @param providerId
	 *            The ID of the provider.
	 * @return <code>true</code> If available, <code>false</code> otherwise.
	 */
	private static boolean isAvailable(String providerId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(sourceClass, "isAvailable", new Object[] { providerId });
		}

		boolean result = false;
		// True as soon as one provider with the id is valid, whatever its community.
		List<ServiceProvider> totalSps = getProviders(providerId);

		for (Iterator<ServiceProvider> it = totalSps.iterator(); it.hasNext();) {
			ServiceProvider sp = it.next();

			if (sp.isValid()) {
				result = true;
				break;
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(sourceClass, "isAvailable", result);
		}
		return result;
	}

	/**
	 * Gets all of the service providers that match the given id.
	 * 
	 * @param providerId
	 *            The id of the provider, a <code>null</code> id returns all providers, an empty id none.
	 * @return The service providers with the id, they may or may not be valid and or available.
	 */
	private static List<ServiceProvider> getProviders(String providerId) {
		final List<ServiceProvider> totalSps = ProviderFactory.getInstance().createServiceProviderManager()
		        .getProviders();

		List<ServiceProvider> iterator = null;
		// A null id yields the manager's full list, while an empty id yields an empty list.
		if (providerId == null) {
			// Return all values.
			iterator = totalSps;
		}
		else {
			iterator = new ArrayList<ServiceProvider>();
			if (providerId != null && providerId.length() > 0) {
				for (Iterator<ServiceProvider> it = totalSps.iterator(); it.hasNext();) {
					ServiceProvider sp = it.next();
					if (providerId.equals(sp.getId())) {
						iterator.add(sp);
					}
				}
			}
		}

		return iterator;
	}

	/**
	 * Save the UI preferences.
	 */
	private static void save() {
		// The preference store must implement IPersistentPreferenceStore. Any failure, including a
		// failed cast, is logged at FINE and not rethrown.
		try {
			((IPersistentPreferenceStore) TelephonyUIPlugin.getDefault().getPreferenceStore()).save();
		}
		catch (Exception ee) {
			logger.log(Level.FINE, "Unable to save prefernces", ee);
		}
	}

	/**
	 * Checks whether the value is <code>null</code> or an empty string.
	 * 
	 * @param value
	 *            the value to be checked for emptiness.
	 * @return true if the value is <code>null</code> or an empty string.
	 */
	private static boolean isEmpty(String value) {
		return (value == null || value.length() == 0);
	}
	
	// Checks whether a call through the conferencing service with SUT Lite enabled goes to exactly one
	// person with status 0, which makes it a sip trunk call.
	public static boolean isSIPTrunkCall(String spId ,Person [] target){
        // The target array is touched only when the id matches and SUT Lite is enabled, and then
        // it must not be null. The length test makes an empty array false.
        if ( "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(spId)
                && TelephonyCoreUtil.isSutLiteEnabled() && (target.length == 1) && (target[0].getStatus() == 0)){
            return true;
        }
        return false;
	}

}
