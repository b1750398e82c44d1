package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Always applies to a call; it makes sure the call options carry an endpoint that fits the call
 * type and the service provider, either by choosing one or by asking the user.
 */
public class EndpointValidator extends AbstractCallValidator 
{
	private static final String CNAME = EndpointValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(EndpointValidator.class.getPackage().getName());
    
	@Override
	public boolean isValid(final CallOptionsInternal callOptions) 
	{
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"isValid",callOptions);
		}
		// Endpoint Validator should always be used
		boolean isValid = true;
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME,"isValid",isValid);
		}
		return isValid;
	}
	
	@Override
	public boolean validateCall(final CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"validateCall",callOptions);
		}
		
		boolean isValid = false;
		EndpointDescriptor endpointDescriptor = callOptions.getEndpointDescriptor();
		// With no endpoint, defaults are tried in this order: conference service, preferred
		// computer softphone with an available conference provider, a sole telephone endpoint,
		// then a sole audio endpoint.
		if (endpointDescriptor == null)
		{
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.fine(NLS.bind("Null endpoint found when validating: {0}", callOptions));
			if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(callOptions.getServiceProviderId())){
				endpointDescriptor = EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
				// If the offered endpoint is declined, endpointDescriptor is still set, so the
				// dialog below is skipped and the call fails.
				if (handleUpdateEndpoint(endpointDescriptor)){
					updateEndpoint(callOptions, endpointDescriptor);
					isValid = true;
				}
			}
			else if(avAvailableAndEndpointSelected(callOptions)){
				endpointDescriptor = EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
				updateAVEndpointAndServiceProvider(callOptions, endpointDescriptor);
				isValid = true;
			}
			else if (callOptions.isTelephoneCall())
			{
				List<EndpointDescriptor> telephoneEndpointList = getTelephoneEndpoints(callOptions);
				// Only an exact single match is offered; zero or several candidates leave
				// endpointDescriptor null and lead to the dialog.
				if (telephoneEndpointList.size() == 1)
				{
					endpointDescriptor = telephoneEndpointList.get(0);
					// Always offer new endpoint for telephone calls
					if (handleUpdateEndpoint(endpointDescriptor))
					{
						updateEndpoint(callOptions, endpointDescriptor);
						isValid = true;
					}
				}
			}
			else if (this.isAudioCall(callOptions))
			{
				List<EndpointDescriptor> audioEndpointList = getAudioEndpoints();
				if (audioEndpointList.size() == 1)
				{
					endpointDescriptor = audioEndpointList.get(0);
					// Always offer new endpoint for audio calls
					if (handleUpdateEndpoint(endpointDescriptor))
					{
						updateEndpoint(callOptions, endpointDescriptor);
						isValid = true;
					}
				}
			}
			
			// We were unable to find a default endpoint, We must prompt user to locate a compatible endpoint
			if (endpointDescriptor == null) {
				Map <String, EndpointDescriptor> alternativeDeviceList = getAlternativeCompatibleDevices(callOptions);
				isValid = handleEndpointValidationDialog(callOptions, alternativeDeviceList);
			}
		}
		else if (callOptions.isTelephoneCall() && 
				!TelephonyCoreUtil.isTelephoneDevice(endpointDescriptor) && 
				!isEndpointSupported(callOptions, callOptions.getEndpointDescriptor())) 
		{
			// -- A non telephone endpoint is selected for a telephone call
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine(NLS.bind("Non telephone endpoint found when validating: {0}", callOptions));	
			Map <String, EndpointDescriptor> alternativeDeviceList = getAlternativeCompatibleDevices(callOptions);
			isValid = handleEndpointValidationDialog(callOptions, alternativeDeviceList);
		}
		else if (callOptions.isVideoCall() && 
			endpointDescriptor.isSutSoftphone() &&
			EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer") != null) 
		{
			// For video calls the SUT softphone endpoint is replaced with the computer softphone endpoint
			updateEndpoint(callOptions, EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer"));
			isValid = true;
		} else if (callOptions.isVideoCall() && !endpointDescriptor.isVideoDevice()) 
		{
			// -- A non video endpoint is selected for a video call
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.fine(NLS.bind(
						"Non video endpoint found when validating: {0}",
						callOptions));
			Map<String, EndpointDescriptor> alternativeDeviceList = getAlternativeCompatibleDevices(callOptions);
			isValid = handleEndpointValidationDialog(callOptions, alternativeDeviceList);
		} 
		else if (isAudioCall(callOptions) && !TelephonyCoreUtil.isAudioDevice(endpointDescriptor))
 		{
			if (LOGGER.isLoggable(Level.FINE))
				LOGGER.fine(NLS.bind(
						"Non audio endpoint found when validating: {0}",
						callOptions));
			Map<String, EndpointDescriptor> alternativeDeviceList = getAlternativeCompatibleDevices(callOptions);
			isValid = handleEndpointValidationDialog(callOptions, alternativeDeviceList);
		}
		else if (!isEndpointSupported(callOptions, callOptions.getEndpointDescriptor())) 
		{
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine(NLS.bind("Unsupported endpoint found when validating: {0}", callOptions));
			Map <String, EndpointDescriptor> alternativeDeviceList = getAlternativeCompatibleDevices(callOptions);
			isValid = handleEndpointValidationDialog(callOptions, alternativeDeviceList);
		} 
		else 
		{
			// Endpoint was correctly defined and found we are good
			isValid = true;
		}
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME,"validateCall",isValid);
		}
		
		return isValid;
	}
	
	/**
	 * Update call option endpoint parameter to setup new endpoint value and send trace
	 * @param callOptions
	 * @param endpointDescriptor
	 */
	private void updateEndpoint(CallOptionsInternal callOptions, EndpointDescriptor endpointDescriptor){
		
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine(NLS.bind("Updating endpoint for {0} to {1}",callOptions,endpointDescriptor));
		callOptions.setEndpointDescriptor(endpointDescriptor);
		
	}
	
	/**
	 * Update call option endpoint and service provider to the conference service and send trace
	 * @param callOptions
	 * @param endpointDescriptor
	 */
	private void updateAVEndpointAndServiceProvider(CallOptionsInternal callOptions, EndpointDescriptor endpointDescriptor){
		
		if (LOGGER.isLoggable(Level.FINE)){ 
			LOGGER.fine(NLS.bind("Updating endpoint for {0} to {1}",callOptions, endpointDescriptor));
			LOGGER.fine(NLS.bind("Updating service provider for {0} to {1}",callOptions, "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService"));
		}
		
		// Read before setProperties replaces the properties; the new set is built only from these
		// two values, the provider id and the endpoint URI.
		String communityId = callOptions.getProperties().getProperty("communityId");
		String placeId = callOptions.getProperties().getProperty("placeId");
		
		callOptions.setProperties(CallUtil.createCallProperties(communityId,"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService",endpointDescriptor.getAddressUri(), placeId));
		callOptions.setServiceProviderId("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
		callOptions.setEndpointDescriptor(endpointDescriptor);
		// Recomputed because whether the callees go over a SIP trunk depends on the new provider.
		callOptions.setTelephoneCall(ServiceProviderUtil.isSIPTrunkCall("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService",callOptions.getCallees()));
		
	}
	
	/**
	 * Enumerate and select all valid telephone endpoints from the endpoint manager
	 * @param callOptions
	 * @return list of alternative telephone endpoints
	 */
	private List<EndpointDescriptor> getTelephoneEndpoints(CallOptionsInternal callOptions) {
		List<EndpointDescriptor> alternativeDeviceList = new ArrayList<EndpointDescriptor>();
		for (EndpointDescriptor endpointDescriptor : (List<EndpointDescriptor>) EndpointManager.getEndpoints()) {
			String addressUri = endpointDescriptor.getAddressUri();
			// Only tel or H.323 addresses that the call's provider supports count; the audio list
			// below does not check provider support.
			if ((TelephonyCoreUtil.isTelUri(addressUri) || TelephonyCoreUtil.isH323Uri(addressUri)) 
					&& isEndpointSupported(callOptions, endpointDescriptor)) {
				alternativeDeviceList.add(endpointDescriptor);
			}
		}
		return alternativeDeviceList;
	}
	
	/**
	 * Enumerate and select all audio endpoints from the endpoint manager
	 * @return list of audio endpoints
	 */
	private List<EndpointDescriptor> getAudioEndpoints() {
		List<EndpointDescriptor> alternativeDeviceList = new ArrayList<EndpointDescriptor>();
		for (EndpointDescriptor endpointDescriptor : (List<EndpointDescriptor>) EndpointManager.getEndpoints()) {
			if (TelephonyCoreUtil.isAudioDevice(endpointDescriptor)) {
				alternativeDeviceList.add(endpointDescriptor);
			} 
		}
		return alternativeDeviceList;
	}
	
	/**
	 * A call that is neither a telephone call nor a video call is an audio call.
	 * @param callOptions
	 * @return true if this is to be considered an audio call otherwise false
	 */
	private boolean isAudioCall(final CallOptionsInternal callOptions){
		boolean isAudioCall = false;
		if (!callOptions.isTelephoneCall() && !callOptions.isVideoCall()){
			isAudioCall = true;
		}
		return isAudioCall; 
	}
	
	/**
	 * Determine if the endpoint is supported by the service provider of the call.
	 * @param callOptions
	 * @param endpointDescriptor
	 * @return true if the endpoint is supported
	 */
	private boolean isEndpointSupported(CallOptionsInternal callOptions, EndpointDescriptor endpointDescriptor) {
		// Reads the provider id from the call properties, not from getServiceProviderId.
		return ServiceProviderUtil.isEndpointSupported(callOptions.getProperties().getProperty("ServiceProviderId"), 
				callOptions.getProperties().getProperty("communityId"), endpointDescriptor);
	}
	
	/**
	 * Enumerate and select all valid endpoints from the endpoint manager based on call specifics.
	 * @param callOptions
	 * @return list of alternative endpoints
	 */
	private Map<String, EndpointDescriptor> getAlternativeCompatibleDevices(CallOptionsInternal callOptions) {
		// Keyed by label, so two endpoints with the same label leave only the last one seen, and
		// the iteration order of the map is unspecified.
		Map<String, EndpointDescriptor> alternativeDeviceList = new HashMap<String, EndpointDescriptor>();
		List<EndpointDescriptor> endpointList = EndpointManager.getEndpoints();
		
		// Lets not add the same endpoint as the alternate
		EndpointDescriptor preferredDevice = null;
		if (callOptions.getEndpointDescriptor()!=null) { 
			preferredDevice = callOptions.getEndpointDescriptor(); 
		} else {
			// The endpoint already on the call, or else the global preferred one, is never offered
			// as an alternative.
			preferredDevice = EndpointManager.getPreferredEndpoint(); 
		}
		
		// Get ready to loop over all available endpoints
		for (EndpointDescriptor endpointDescriptor : endpointList) {
			if (endpointDescriptor.equals(preferredDevice)) continue;
			// is it a supported endpoint
			if (!isEndpointSupported(callOptions, endpointDescriptor)) continue;
			// Dont allow user to select a voicemail endpoint
			if (endpointDescriptor.isVoicemailDevice()) continue;
			// Is it a video device and this is a video call
			
			if (callOptions.isVideoCall()) { 
				if (endpointDescriptor.isVideoDevice()) {
					alternativeDeviceList.put(endpointDescriptor.getLabel(), endpointDescriptor);
				}
				continue;
			}
			// Is it a telephone number and this is a telephone call
			if (callOptions.isTelephoneCall()) {
				String addressUri = endpointDescriptor.getAddressUri();
				if (!TelephonyCoreUtil.isTelUri(addressUri) && !TelephonyCoreUtil.isH323Uri(addressUri)) {
					continue;
				}
				// It passed enough filters to actually be considered valid for an endpoint finally
				alternativeDeviceList.put(endpointDescriptor.getLabel(), endpointDescriptor);
			
			} else {
				// Otherwise only SIP endpoints qualify
				if (TelephonyCoreUtil.isSipUri(endpointDescriptor.getAddressUri())) {
					alternativeDeviceList.put(endpointDescriptor.getLabel(), endpointDescriptor);
				}
			}
		}
		return alternativeDeviceList;
	}

	
	/**
	 * returns true if the preferred endpoint is the computer softphone and the conference service provider exists.
	 * @param callOptions
	 * @return
	 */
	private boolean avAvailableAndEndpointSelected(CallOptionsInternal callOptions){
		
		EndpointDescriptor preferredDevice = EndpointManager.getPreferredEndpoint();
		if (preferredDevice != null && "com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(preferredDevice.getKey())){
			String communityId = callOptions.getProperties().getProperty("communityId");
			if (ProviderFactory.getInstance().createServiceProviderManager()
					.getProvider("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", communityId) != null){
				return true;
			}
		}
		return false;
	}
		
}
