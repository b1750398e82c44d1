package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.headset.HeadsetAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * This class is used by the Telephony user interface to access the underlying media. 
 * Functionality especially for the UI is available as methods to be used directly
 * or to be overwritten for special purpose (eg. dialogs used with confirmation of the
 * user). It keeps track of a general listener to be used by all calls which contains
 * the linkage to the UI. Typically the linkage is carried out by a dialog window or
 * certain actions which indicated an activity related to a specific call.
 * 
 */
@SuppressWarnings("unused") //$NON-NLS-1$
public class TelephonyCallHandler {

	public static String INTERNAL_SERVICE_PROVIDER_PREFIX = "com.ibm.mediaserver."; //$NON-NLS-1$

	/**
	 * LOGGER
	 */
	private static final Logger logger = Logger.getLogger(TelephonyCallHandler.class.getPackage().getName());
	private static final String CNAME = TelephonyCallHandler.class.getName();

	public static CallManagerInternal manager = (CallManagerInternal) CallFactory.getInstance().createCallManager();
	private static Hashtable<String, Long> autoConnect = new Hashtable<String, Long>();

	private static Address[] telephonyCallBack;

	/**
	 * This address represent the linkage to initiate a Call Back as requested
	 * by the user.
	 */
	private static Address telephonyCallAddress;

	/**
	 * This table stores the status of invited parties.
	 */
	private static Hashtable<String, String> inviteStatus = new Hashtable<String, String>();
	
	/**
	 * Users that we want to add to the call after it has started up.
	 */
	private static Hashtable<String, QueuedParticipants> queuedParticipants = new Hashtable<String, QueuedParticipants>();

	private static boolean isListening = false;
	private static boolean initialized = false;
	
	private static boolean videoPreviewOpen = false;
	
	private static HeadsetAdapter headsetAdapter = new HeadsetAdapter();

	public static void destroy() {
		try {
			getCallManager().destroy();
		} catch (TelephonyServiceException tse){	
		}
	}
	
	public static void initialize() {
		if (!initialized) {			
			Job job = new Job("TelephonyCallHandler initialization job") {
				
				@Override
				protected IStatus run(IProgressMonitor progressMonitor) {
					// This check is repeated inside the job because several initialize() calls may
					// schedule jobs before the first one runs. Only the first job to succeed
					// initializes the manager.
					if (!initialized) {
						try {
							getCallManager().initialize();
							// The flag is set only after the manager initializes. After a failure
							// a later initialize() call schedules a new attempt.
							initialized = true;
							TelephonyUIPlugin.getDefault().initialize();
							TelephonyCoreUtil.setIsSipUriAllowed(getCallManager().isCapabilitySupported("sipUri"));
						} catch (TelephonyServiceException tse) {
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, tse.getLocalizedMessage());
							}
						}
					}
					return Status.OK_STATUS;
				}
			};
			// The first attempt starts 500 ms after scheduling, outside the caller's thread.
			job.schedule(500);
		}
	}

	/**
	 * Returns a set of the all service providers installed for the specified type.
	 * @param type	the type supported by the service providers
	 * @return a set of the service providers with that type
	 */
	public static Set<String> getServiceProviderIds(String type) {
		List pl = ProviderFactory.getInstance().createServiceProviderManager().getProviders(type);
		Set<String> set = new HashSet<String>();
		for (int i = 0, n = pl.size(); i < n; i++) {
			ServiceProvider sp = (ServiceProvider) pl.get(i);
			// Providers sharing an id collapse to one entry.
			set.add(sp.getId());
		}
		return set;
	}
	
	/**
	 * Returns a set of all communityIds that have service providers defined.
	 * @return a set of all communities with service providers defined
	 */
	public static Set<String> getCommunitiesWithServiceProviders() {
		List pl = ProviderFactory.getInstance().createServiceProviderManager().getProviders();
		Set<String> set = new HashSet<String>();
		for (int i = 0, n = pl.size(); i < n; i++) {
			ServiceProvider sp = (ServiceProvider) pl.get(i);
			set.add(sp.getCommunityId());
		}
		return set;
	}

	/**
	 * Returns the properties of a specified service provider.
	 * @param type of telephony service
	 * @param providerId a specific serviceProviderId
	 * @return the properties of the service provider or null if no matching service provider is installed 
	 */
	public static Properties getProperties(String type, String providerId) {
		List pl = ProviderFactory.getInstance().createServiceProviderManager().getProviders(type);
		for (int i = 0, n = pl.size(); i < n; i++) {			
			ServiceProvider sp = (ServiceProvider) pl.get(i);
			// A null providerId never matches, so the result is then null.
			if (sp.getId().equals(providerId))
				return sp.getConfigurationProperties();
		}
		return null;
	}

	public static void startListening() {
		// The isListening guard keeps repeated calls from registering the listener and headset
		// adapter twice.
		if (!isListening) {
			CListener.startListening(getCallManager());
			isListening = true;
			headsetAdapter.startListening();
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,LogMessages.TelephonyCallHandler_1);
			}      
		}
	}

	public static AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
		// This returns null when the provider lacks device control, so callers must check the
		// result.
		if (getCallManager().isCapabilitySupported("avDeviceControl")) {
			return getCallManager().getAudioVideoDeviceController();
		} else { 
			return null;
		}
	}
	
	public static void stopListening() {
		if (isListening) {
			CListener.stopListening(getCallManager());
			isListening = false;
			headsetAdapter.stopListening();
		}
	}
	
	public static void enableTelephony(){
		try {
			if (!isListening) {
				startListening();
			}
			if (getCallManager().isCapabilitySupported("requestProviderProperties")) {
				// Provider properties are requested only for the telephony community. Failures are
				// logged and do not stop listening from being enabled.
				getCallManager().requestProviderProperties(CommunityAdapter.getTelephonyCommunity().getId());
			}
		} catch (TelephonyServiceException tse) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, tse.getMessage(), tse);
			}		
		}
	}
	
	public static void rejectCall(String CallID) throws TelephonyServiceException {	  
		// Stop ring, then reject the call if supported
		TelephonyUIPlugin.getDefault().stopIncomingRing(CallID); 
		// Without rejectIncomingCall support, the call is left as it is and only the ring is
		// silenced.
		if (getCallManager().isCapabilitySupported("rejectIncomingCall")) {                     
            getCallManager().rejectIncomingCall(CallID);
		} 
	}

	public static void forwardIncomingCall(String CallID, String DialString,IncomingCallEvent event) throws TelephonyServiceException {	 		
		String communityId = event.getCommunityId();
	    // The forward address belongs to the local person, with its URI replaced by the dial
	    // string.
	    Address forwardAddress = TelephonyUtil.createAddressForParticipant(PeopleUtil.getLocalPerson(communityId).getContactId(), 	   	   
	    		communityId);
	    forwardAddress.setAddressUri(DialString);
	    forwardIncomingCall(CallID, forwardAddress);
	}  
	
	/**
	 * This call forwards an incoming call to user-specified forward device 
	 * @param callID the placeId of the call to be forwarded
	 * @param forwardAddress the address of the device to which this call will be forwarded 
	 * @throws TelephonyServiceException
	 */
	public static void forwardIncomingCall(String callID, Address forwardAddress) throws TelephonyServiceException {	 		
		// Stop ring, then redirect the call
	    TelephonyUIPlugin.getDefault().stopIncomingRing(callID); 

	    getCallManager().redirectIncomingCall(callID, forwardAddress);
	}

	   public static void transferCall(String callID, Address addressToTransfer) throws TelephonyServiceException {
		   Call existingCall =  CallHandler.getCall(callID);		
		   existingCall.transferCall(addressToTransfer);		 
		}
	   
    /**
     * Asks the user to confirm, then merges the two calls.
     * @throws TelephonyServiceException 
     */
	public static void mergeCalls(String CallId1, String PartnerName1, String CallId2,
			String PartnerName2) throws TelephonyServiceException {
	// With a null parent shell, the dialog has no owning window. Cancelling leaves both calls
	// untouched.
	boolean parameter = MessageDialog.openConfirm(null, Messages.merge_active_calls, 
		NLS.bind(Messages.merge_confirmation_text, new String[] {PartnerName1, PartnerName2}));

	//complete the merge only if the user clicks"OK"
	if(parameter){
	if (logger.isLoggable(Level.FINE)){
		logger.fine("merge calls " + CallId1 + " and " //$NON-NLS-1$ //$NON-NLS-2$
				+ CallId2);
	}               

	Call existingCall1 =  CallHandler.getCall(CallId1);		
	Call existingCall2 =  CallHandler.getCall(CallId2);
	existingCall1.mergeCalls(existingCall2);
	}	

	}
	public static void acceptIncomingCall(String CallID,IncomingCallEvent event, Address localAddress,
			String multiLineAnswerURI) throws TelephonyServiceException {
		String cmn = "acceptIncomingCall"; 
		// A null CallID is taken from the event.
		if (CallID == null) {
			CallID = event.getCallId();
		}
		CListener listener = CListener.getListener(CallID, event);
		if (listener == null) {
			listener = new CListener(CallID);
		}	

		// Stop ring before accepting the call
		TelephonyUIPlugin.getDefault().stopIncomingRing(CallID); 
		// The manager may not yet hold the incoming call. In that case the manager creates it
		// through connectIncomingCall.
		Call call = null; // Delaying call, may not have incoming call in conversation manager yet
		// localAddress must be non-null, because it is read here outside the try block.
		CallOptions callOptions = getCallOptions(event, localAddress.getAddressUri());
		try {  
			call = getCallManager().getCall(CallID);
			if (call != null) {
					call.addListener(listener);
					call.connectIncomingCall(callOptions); 
			} else {
				call = getCallManager().connectIncomingCall(CallID, callOptions, listener);
			}
			call.addParticipant(localAddress);
		}	catch (TelephonyServiceException tse) {
			logger.log(Level.WARNING, tse.getMessage(), tse);
		}
			
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogMessages.TelephonyCallHandler_3 + CallID);
		}
		
       if (logger.isLoggable(Level.FINE)) {
			logCallOptions(CNAME, cmn, callOptions);
		}            
		               
        if (logger.isLoggable(Level.FINE)){
			// call is null here when connecting failed above.
			String[] str= new String[] { CallID, CallID, call == null ? "call on delay" : call.getId()}; 
			logger.log(Level.FINE, NLS.bind(LogMessages.accepted_call, str));  
		}
		
	}   
	
	
	public static CallOptions getCallOptions(IncomingCallEvent event, String addressUri) {
		Properties conv = null;
		Object oProviderData = event.getProviderData();
		// Provider data of any other type, or none, starts from empty properties.
		if (oProviderData == null || !(oProviderData instanceof CallOptions)) {
			
		} else {
			CallOptions providerCallOptions = (CallOptions) oProviderData;
			if (providerCallOptions  != null ) {
				conv = providerCallOptions.getProperties();	
			}		
		}
		
		if(conv == null) {
			conv = new Properties();	
		}
		
		// The provider's own ServiceProviderId is kept when present. Otherwise an empty value is
		// set so the key always exists.
		if (!conv.containsKey("ServiceProviderId")) {
			conv.setProperty("ServiceProviderId", "");
		}
		
		// These keys are overwritten even if the provider data already carried them.
		conv.setProperty("placeId", event.getCallId());							
		conv.setProperty("communityId", event.getCommunityId());
		// A null addressUri is stored as an empty string, because Properties rejects null values.
		conv.setProperty("addressUri", addressUri != null ? addressUri : ""); //$NON-NLS-1$$					
		// put is used because setProperty accepts only strings. Readers must fetch this key with
		// get, not getProperty.
		conv.put("incomingCallEvent", event);
		CallFactory factory = CallFactory.getInstance();
		CallOptions callOptions = factory.createCallOptions();
		
		// Save the initial conversation properties from the incoming call.
        callOptions.setProperties(conv);
        
        if (event.isVideoCall()) {
        	callOptions.setVideoCall(true);
        }
		return callOptions;
	}

	public static Call startCall(String placeId, Address[] addresses, String callType, CListener listener) throws TelephonyServiceException {					
		
		// Create the call conv
		Properties conv = new Properties();
        conv.setProperty("placeId", placeId);
		conv.setProperty("communityId", listener.getCommunityId(addresses, callType));
		
        // For a c2c call with invalid telephony preferences this returns null without creating a
        // call, so callers must handle a null result.
        if ("c2c".equals(callType)) {
			if (!TelephonyUtil.checkTelephonyPrefsValues()) {
				return null;
			}
		}
        // Determine which of the given addresses is the local address. There can be multiple addresses in case of an audio call.
        // Since audio endpoint  is selected here, need to keep that list to initialize the call options.
        CListener controller = CListener.getListener(placeId);
        
		List<Address> addressList = new ArrayList<Address>(addresses.length);
		List<Address> remotePartyList = new ArrayList<Address>();
		List<Address> newParticipantList = new ArrayList<Address>(1);                
		
        for (int i = 0; i < addresses.length; i++) {
        	addressList.add(addresses[i]);
        	// The local user is looked up in the community of the first address. The preferred
        	// endpoint's URI then becomes the call's addressUri.
        	if (addresses[i].getParticipantId().equals(CommunityAdapter.getMyUserID(addresses[0].getCommunityId()))) {
        	    newParticipantList.add(addresses[i]);        	                    	    
        	    Object propertySet = null;
        	    EndpointDescriptor endpoint = controller.getPreferredEndpoint(callType);
		    	if (endpoint != null) {
		    		conv.setProperty("addressUri", endpoint.getAddressUri());
		    	} 
        	} else {
        		remotePartyList.add(addresses[i]);
        	}
        }  
         
       		int numberOfQueuedParticipants = 0;
		
		Enumeration<QueuedParticipants> qpElements = queuedParticipants.elements();
		while(qpElements.hasMoreElements()){
			QueuedParticipants qpv = qpElements.nextElement();
			// This takes the largest count across every queued entry, not only the entry for this
			// placeId.
			numberOfQueuedParticipants = Math.max(numberOfQueuedParticipants, qpv.getCount());
		}
		
		// For example, queued counts of 2 and 4 plus 3 given addresses give "7".
		conv.setProperty("ExpectedConferenceUsers", Integer.toString(numberOfQueuedParticipants + addressList.size()));
      
		// start the call
		CallFactory cfFact = CallFactory.getInstance();
        CallOptions callOptions = cfFact.createCallOptions();

        // Save the initial conversation properties in case we get a cancelCall before a connected notification
        callOptions.setProperties(conv);

        if ("video".equals(callType)) {
        	callOptions.setVideoCall(true);
        	callOptions.setMaximumVideoBitRate(CommunityAdapter.getMaxVideoBitRate());
        }
        
        Call call = getCallManager().createCall(placeId);

        // Fall back to the local user of the telephony community when no local address was given
        if (newParticipantList.isEmpty()){
        	String communityId = CommunityAdapter.getTelephonyCommunity().getId();
            String myUserID = CommunityAdapter.getMyUserID(communityId);
        	newParticipantList.add(TelephonyUtil.createAddressForParticipant(myUserID, communityId));
        }
        conv.put("ExpectedConferenceAddresses", Arrays.asList(addresses));
        
        controller.initializeCallOptions(callOptions, callType);
        call.addListener(controller);
        // Start the call with all given addresses
        call.startCall(addressList, callOptions);   
        
         if (logger.isLoggable(Level.FINE)){         
            String cmn = "startCall";  //$NON-NLS-1$
            logCallOptions(CNAME, cmn, callOptions);
            logParticipantAddress(CNAME, cmn, call.getId(), newParticipantList.get(0));
         } 
         
         // Queued participants are added only after startCall has been issued, so they join a call
         // that already exists.
         addQueuedParticipantsToCall(call);
         
		return call;
	}
	
	public static void addQueuedParticipantsToCall(Call call){
		// See if we have any participants waiting to be added to this call.
		String placeId = call.getId();
		// The entry is removed before any participant is added. It is consumed once, even if
		// addParticipants fails or the count is zero.
		QueuedParticipants qp = queuedParticipants.remove(placeId);
		
		if (qp != null && qp.getCount() > 0) {
			try {
				// Add optional invitation message
				String invitationMessage = qp.getInvitationMessage();
				
				// The invitation message is set before the participants are added, so it can apply
				// to their invitations. It is skipped when the call cannot take properties.
				if (invitationMessage != null && call.isCapabilitySupported("setCallProperty")) {
					call.setProperty("invitationMessage", invitationMessage);
				}
				
				call.addParticipants(qp.getAddresses());
			} catch (TelephonyServiceException tse) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING,tse.getMessage(), tse);
				}		

			}
		}		
	}
	

	/**
	 * If this user is not a moderator, then simply "leave" the active call without ending it completely (for other users 
	 * participating on the call). This might occur for instance when a user in a 3-party ad-hoc call leaves, but the other two 
	 * users remain on the call.
	 * @param callID	The ID of the call to end.
	 */
	public static void endCall(String callID, boolean forceDisconnect) throws TelephonyServiceException {
		// getCall will return null if the call was just canceled.
		Call call = CallHandler.getCall(callID);
		if (call == null) {
			return;
		}
		
		boolean wasModerator = false; // We will assume we weren't a moderator until we find out that we were.
		if (call.getModerators() != null) {
			wasModerator = call.getModerators().contains(call.getLocalParticipant());
		}

		// A moderator ends the call for everyone unless forceDisconnect is set. When the provider
		// does not support leaveCall, the call is always ended, even for non-moderators.
		if ((wasModerator && !forceDisconnect) || !getCallManager().isCapabilitySupported("leaveCall")) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Ending call " + callID); //$NON-NLS-1$ 
			}
			call.endCall();
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Leaving call " + callID); //$NON-NLS-1$
			}
			call.leaveCall();
		}
		
		// The call-ready state is cleared only for a former moderator, whether the call was ended
		// or left.
		if (wasModerator) {
			// If we were a moderator when the call ended, then we should exit the call ready state.
			CallHandler.setCallReady(callID, false);
		}
	}
	
	public static synchronized void createTelephonyCallback(Address[] address) {
		telephonyCallBack = address;
	}

	public static synchronized Address[] removeTelephonyCallback() {
		// Take-and-clear under the class lock, so each stored callback is returned to at most one
		// caller.
		Address[] tmp = telephonyCallBack;
		telephonyCallBack = null;
		return tmp;
	}
	
	public static CallManagerInternal getCallManager() {
		// The manager is fetched from the factory on each call instead of from the static field.
		return (CallManagerInternal)CallFactory.getInstance().createCallManager();
	}
	
	/**
	 * Marks the call for auto-connect, remembering the time it was marked.
	 */
	public static void addAutoConnect(String callID){
		long currentTime = System.currentTimeMillis();
		autoConnect.put(callID, currentTime);
	}
	
	public static boolean isAutoConnect(String callID){
		// An entry counts as auto-connect for 5000 ms after addAutoConnect. For example, an entry
		// added at t=1000 is still valid when checked at t=6000 (elapsed 5000 is not greater than
		// 5000), but at t=6001 it is dropped and false is returned.
		long Time = 5000l;
		long currentTime = System.currentTimeMillis();
		if(autoConnect.containsKey(callID)){
			Long addTime = autoConnect.get(callID);	
			// Expired entries are removed only here, when someone checks them. An entry that is
			// never checked stays in the table until removeAutoConnect is called.
			if((currentTime - addTime.longValue()) > Time){
				autoConnect.remove(callID);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public static void removeAutoConnect(String callID){
		autoConnect.remove(callID);
	}	

	/**
	 * Add information regarding the initiator to list of invitee.
	 * @param userID
	 * @param invitingStatus
	 */
	public static void addInviteStatus(String userID, String invitingStatus){
		inviteStatus.put(userID, invitingStatus);
	}
	/**
	 * Remove information regarding initiator
	 * @param userID
	 */
	public static void removeInviteStatus(String userID){
		inviteStatus.remove(userID);
	}

	public static String getInviteStatus(String userID){
		return inviteStatus.get(userID);
	}

	public static void resetInviteStatus(){
		// After clear the table is always empty, so the FINE message is logged on every reset.
		inviteStatus.clear();
		if(inviteStatus.isEmpty()){
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.TelephonyCallHandler_19);
			}
		}
	}

	public static Address getTelephonyCallAddress() {
		return telephonyCallAddress;
	}

	public static void setTelephonyCallAddress(Address address) {
		TelephonyCallHandler.telephonyCallAddress = address;
	}
	
	public static MediaPlayer getAudioFilePlayer() throws TelephonyServiceException{		
		return getCallManager().getAudioPlayer();
	}
	
	public static void playAlertSound(final String sound) {
		/* Play the signal */
			Job job = new Job("Play sound") {
				
				@Override
				protected IStatus run(IProgressMonitor progressMonitor) {
					try {
						getAudioFilePlayer().play(sound);	
					} catch (Exception e) {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE, LogMessages.alert_incoming_call + e);
						}
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();		
	}

	public static void handleNetworkDisconnect() {
	}
	
	
	public static void handleIncomingCallAccepted(IncomingCallEvent event) throws TelephonyServiceException {
		String callId = event.getCallId();
		String cmn = "handleIncomingCallAccepted"; 
		CListener controller = CListener.getListener(callId);
		if (controller == null) {
			controller = new CListener(callId);
		}

        CallOptions callOptions = getCallOptions(event, event.getAddressUri());
        
		// Unlike acceptIncomingCall, failures here propagate to the caller, and call is assumed
		// non-null in the logging below.
		Call call = getCallManager().getCall(callId);
		if (call != null) {
			call.addListener(controller);
			call.connectIncomingCall(callOptions);			
		} else {
			call = getCallManager().connectIncomingCall(callId, callOptions, controller);
		}

        if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogMessages.TelephonyCallHandler_3 + callId);
		}
		
        if (logger.isLoggable(Level.FINE)){
			String[] str= new String[] { callId, callId, call.getId()}; 
			logger.log(Level.FINE, NLS.bind(LogMessages.accepted_call, str));
		} 
        if (logger.isLoggable(Level.FINE)) {
			logCallOptions(CNAME, cmn, callOptions);
		}       
	}
	
	public static void addToQueuedParticipants(String placeId, QueuedParticipants qp) {
		queuedParticipants.put(placeId, qp);
	}
	
	public static boolean isVideoPreviewOpen() {
		return videoPreviewOpen;
	}
	
	public static void setVideoPreviewOpen(boolean videoPreviewOpen) {
		TelephonyCallHandler.videoPreviewOpen = videoPreviewOpen;
	}
	
	public static void stopVideoPreview() {
		if (videoPreviewOpen) {
			// The flag is cleared before stopping the preview, so it reads closed even if
			// stopLocalPreview fails.
			videoPreviewOpen = false;
			try {
				getAudioVideoDeviceController().stopLocalPreview();
			} catch (TelephonyServiceException tse) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, tse.getMessage(), tse);
				}				
			}
		}
	}
	
	public static void logCallOptions(String className, String methodName, CallOptions callOptions) {
		Properties props = callOptions.getProperties();
		// This logs unconditionally, so callers check isLoggable(FINE) before building the
		// message.
		logger.logp(Level.FINE, className, methodName,
		        "call options for callID " + props.getProperty("placeId") + " are:\n"  //$NON-NLS-1$ //$NON-NLS-2$
		        + "max video bit rate: " + callOptions.getMaximumVideoBitRate() + "\n"  //$NON-NLS-1$ //$NON-NLS-2$
		        + "addressURI: " + props.getProperty("addressUri") + "\n" //$NON-NLS-1$ //$NON-NLS-2$
		        + "communityID: " + props.getProperty("communityId") + "\n" //$NON-NLS-1$ //$NON-NLS-2$
		        + "serviceProviderID: " + props.getProperty("ServiceProviderId"));		                   //$NON-NLS-1$                        
	}
	
	public static void logParticipantAddress(String className, String methodName, String callId, Address newAddress) {
		logger.logp(Level.FINE, className, methodName,
		        "Address values for callID " + callId + " are: \n"  //$NON-NLS-1$ //$NON-NLS-2$
				+ "participantName: " + newAddress.getParticipantName() + "\n"  //$NON-NLS-1$ //$NON-NLS-2$
		        + "participantID: " + newAddress.getParticipantId() + "\n"  //$NON-NLS-1$ //$NON-NLS-2$
                + "addressURI: " + newAddress.getAddressUri() +"\n" //$NON-NLS-1$ //$NON-NLS-2$
		        + "deviceID: " + newAddress.getDeviceId() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
		        + "communityID: " + newAddress.getCommunityId() + "\n");		                   //$NON-NLS-1$                         
	}

}
