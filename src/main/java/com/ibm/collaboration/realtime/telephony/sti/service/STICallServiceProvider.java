/*
 * Runs the client side of the STI telephony service. connect opens one session for a signed-in
 * community at the configured host, builds device and rule managers bound to it and registers the
 * provider as the service's listener. handleEvent sorts what arrives into availability changes,
 * rule and device updates for the managers, and call events that update each call's CallData
 * before reaching the listeners. Call operations take the live session from getStiService and the
 * call from the call manager. initialize must run first; it installs the condition factory and
 * starts following community logins.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite;
import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.ServiceUnavailableException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.exception.UnknownCallException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.event.CallEventInternal;
import com.ibm.collaboration.realtime.telephony.internal.service.AbstractCallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.sti.Activator;
import com.ibm.collaboration.realtime.telephony.sti.STIService;
import com.ibm.collaboration.realtime.telephony.sti.STIServiceListener;
import com.ibm.collaboration.realtime.telephony.sti.device.Device;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.event.STIEvent;
import com.ibm.collaboration.realtime.telephony.sti.preferences.SUTEndpointCondition;
import com.ibm.collaboration.realtime.telephony.sti.rules.Rule;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointConditionFactory;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.telephony.sti.TelephonyApplicationServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Node;

/**
 * Base of the unified-telephony (SUT) call service provider: its calls are placed and controlled by
 * the STI service of the telephony server, which rings the user's devices (the softphone among
 * them) and the callee. It holds the user's session with the service (opened when the community
 * signs in, unless the server host is excluded), the user, device and call managers, and the rule
 * manager that turns the endpoint conditions into the service's routing rules. Its subclass joins
 * the softphone legs of the calls.
 */
public abstract class STICallServiceProvider extends AbstractCallServiceProvider implements STIServiceListener, PhoneGridListener {
	private static final Logger LOGGER = Logger.getLogger(STICallServiceProvider.class.getName());
	/**
	 * Returned by getServiceProviderId, so it is stamped on every availability event and on the
	 * properties that addProviderProperties fills.
	 */
	public static final String SERVICE_PROVIDER_ID = "com.ibm.collaboration.realtime.telephony.sti.service"; //$NON-NLS-1$
	/**
	 * The fixed answer to every capability query; operations that throw
	 * UnsupportedCapabilityException, such as connectCall or startRecording, are not in it.
	 */
	private static final String[] CAPABILITIES = { "leaveCall", "addParticipant", "muteParticipant", "muteCall", "pauseCall", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"resumeCall", "mergeCalls", "saveEndpoints", "setPreferredEndpoint", "incomingCallTimeout", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"endpointRingNoAnswerTimeout" }; //$NON-NLS-1$

	/**
	 * Set by each subclass constructed, so the latest one wins; stays null until one exists, which
	 * handleShutdown checks.
	 */
	private static STICallServiceProvider _instance;

	/**
	 * Non-null only from a successful connect until disconnect; connect refuses a second session
	 * while it is set, and getStiService throws while it is null.
	 */
	private STIService _stiService;
	/**
	 * Null until the first successful connect and kept after disconnect. saveEndpoints checks it;
	 * handleEvent uses it unchecked, since connect creates it before the listener is registered.
	 */
	private STIRuleManager _ruleManager;
	/**
	 * Starts as a manager without a service, so the field is never null before a session; connect
	 * replaces it with one bound to the new service.
	 */
	private STIDeviceManager _deviceManager = new STIDeviceManager(null);
	private final SUTUserManager _userManager = new SUTUserManager();
	private final SUTCallManager _callManager = new SUTCallManager();
	/**
	 * The community of the last successful connect; the logout listener disconnects only for this
	 * community, and availability events carry it.
	 */
	private String _communityId;
	/**
	 * Written only by the two availability handlers; markServiceUnavailable reads it, so a
	 * disconnect sends the unavailable event at most once.
	 */
	private boolean _serviceAvailable;
	private boolean _initialized;
	/**
	 * Nothing in this class reads it apart from the getter.
	 */
	private int _incomingCallTimeoutSeconds = 20;

	protected STICallServiceProvider() {
		_instance = this;
	}
	public static STICallServiceProvider getInstance() {
		return _instance;
	}
	/** At platform shutdown the session with the service ends, so the server routes by the offline rules. */
	public static void handleShutdown() {
		if (_instance != null) {
			_instance.disconnect();
		}
	}

	// ---- session with the service

	public synchronized void initialize() throws TelephonyServiceException {
		if (_initialized) {
			return;
		}
		_initialized = true;
		// With SUT enabled, the endpoint manager creates SUTEndpointCondition objects for default
		// keys, XML nodes and token strings; saveEndpoints later casts only the conditions that
		// STIUtil.isSutCondition accepts.
		if (PlatformUtil.isSutEnabled()) {
			EndpointManager.setEndpointCondtionFactory(new EndpointConditionFactory() {
				public EndpointCondition createDefaultEndpointCondition(String endpointKey) {
					return new SUTEndpointCondition(endpointKey);
				}
				public EndpointCondition createEndpointConditionFromXml(Node node) {
					return new SUTEndpointCondition(node);
				}
				public EndpointCondition createEndpointConditionFromStringTokens(StringTokenizer st) {
					return new SUTEndpointCondition(st);
				}
			});
		}
		CommunityUtil.addListener(new CommunityListenerAdapter() {
			public void handleCommunityLoginEvent(CommunityLoginEvent event) {
				// Type 1 opens a session for the event's community. Any other type closes the
				// session only when the event's community is the connected one, so another
				// community's logout leaves it open.
				if (event.getType() == 1) {
					connect(event.getCommunityId());
				} else if (event.getCommunityId().equals(_communityId)) {
					disconnect();
				}
			}
		});
		// A community that was signed in before the listener was added is connected here directly.
		CommunityInternal community = CommunityUtil.getDefaultCommunity();
		if (community != null && community.isLoggedIn()) {
			connect(community.getId());
		}
	}
	public void destroy() throws TelephonyServiceException {
		disconnect();
	}
	/** Opens the user's session with the service at the sutHost, unless that host is excluded. */
	public synchronized void connect(String communityId) {
		// Read from the plug-in when it is active, else from the platform preferences; a missing
		// or blank value leaves the provider unconnected.
		String host = getPreference("sutHost"); //$NON-NLS-1$
		// This also stops a second login from opening another session while one is open; the host
		// is trimmed for both the exclusion check and the connection.
		if (_stiService != null || host == null || host.trim().length() == 0 || isExcluded(host.trim())) {
			return;
		}
		CommunityInternal community = CommunityUtil.getCommunity(communityId);
		try {
			// If the community is unknown, community is null, and the NullPointerException from
			// getUserId is caught below like any other connection failure.
			STIService service = TelephonyApplicationServer.connect(host.trim(), communityId, community.getUserId());
			// The fields change only once the connection has succeeded; the listener is added
			// last, so events find the new session, device manager and rule manager already in
			// place.
			_communityId = communityId;
			_stiService = service;
			_deviceManager = new STIDeviceManager(service);
			_ruleManager = new STIRuleManager(service);
			service.addServiceListener(this);
		} catch (Exception e) {
			// The session stays closed; the next login event or connect call tries again.
			LOGGER.log(Level.WARNING, "no STI service at " + host + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	/** Ends the session; the service reports itself unavailable. */
	public synchronized void disconnect() {
		// Copied and then cleared before the teardown, so getStiService already fails while the
		// teardown runs.
		STIService service = _stiService;
		if (service != null) {
			_stiService = null;
			if (_ruleManager != null) {
				// The rule manager hears of the logout before the provider stops listening.
				_ruleManager.handleCommunityLogout();
			}
			service.removeServiceListener(this);
			// The provider has stopped listening, so the unavailable notice is built here, and
			// only if the service was marked available.
			markServiceUnavailable();
		}
	}
	private void markServiceUnavailable() {
		if (_serviceAvailable) {
			handleServiceUnavailable(_communityId, new com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent(false, null));
		}
	}
	/**
	 * Each exclusion is trimmed and compared to the trimmed host ignoring case: with exclusions
	 * "sutA, SUTB", the host "sutb" is excluded. The active plug-in supplies the list; otherwise
	 * the comma-separated sutHostExcludes preference does.
	 */
	private boolean isExcluded(String host) {
		Activator plugin = Activator.getDefault();
		String[] excludes = (plugin != null) ? plugin.getSUTHostExcludes() : split(getPreference("sutHostExcludes")); //$NON-NLS-1$
		for (String exclude : excludes) {
			if (exclude.trim().equalsIgnoreCase(host)) {
				return true;
			}
		}
		return false;
	}
	private static String[] split(String s) {
		// Null or empty input gives an empty array, so the exclusion loop finds nothing; entries
		// keep their spaces, and the caller trims them.
		return (s == null || s.length() == 0) ? new String[0] : s.split(","); //$NON-NLS-1$
	}
	private static String getPreference(String key) {
		Activator plugin = Activator.getDefault();
		if (plugin != null) {
			// With the plug-in active only sutHost has a value; every other key yields null.
			return "sutHost".equals(key) ? plugin.getSUTHost() : null; //$NON-NLS-1$
		}
		// Outside a running platform every key yields null.
		return Platform.isRunning() ? Platform.getPreferencesService().getString(Activator.PLUGIN_ID, key, null, null) : null;
	}
	public STIService getStiService() throws TelephonyServiceException {
		// Read once, so the check and the return see the same value even if disconnect clears the
		// field meanwhile; every call operation gets its session through here.
		STIService service = _stiService;
		if (service == null) {
			throw new ServiceUnavailableException(com.ibm.collaboration.realtime.telephony.sti.strings.Errors.stiServiceUnavailable);
		}
		return service;
	}
	/** The base holds no registration that a new login token renews. */
	public void handleTokenGenerated(String communityId, String token) {
	}
	public STIDeviceManager getSTIDeviceManager() {
		return _deviceManager;
	}
	public SUTUserManager getSUTUserManager() {
		return _userManager;
	}
	public SUTCallManager getSUTCallManager() {
		return _callManager;
	}
	STIRuleManager getRuleManager() {
		return _ruleManager;
	}
	public String getCommunityId() {
		return _communityId;
	}
	public String getUserTimezoneId() {
		return _userManager.getTimezoneId();
	}
	public boolean isMobileRulesSupported() {
		return _userManager.isMobileRulesSupported();
	}
	public String getServiceProviderId() {
		return SERVICE_PROVIDER_ID;
	}
	public boolean isServiceAvailable() {
		return _serviceAvailable;
	}

	// ---- events of the service

	public void handleEvent(STIEvent event) {
		String type = event.getType();
		if (event instanceof com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent) {
			com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent se = (com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent) event;
			if (se.isAvailable()) {
				handleServiceAvailable(_communityId, se);
			} else {
				handleServiceUnavailable(_communityId, se);
			}
		} else if ("rules".equals(type)) { //$NON-NLS-1$
			_ruleManager.handleRules((Rule[]) event.getData());
		} else if ("rulesCleared".equals(type)) { //$NON-NLS-1$
			_ruleManager.handleRulesCleared();
		} else if ("ruleSetChanged".equals(type)) { //$NON-NLS-1$
			// The priority comes from the event's properties, with "0" when absent, and the
			// payload is read as a String.
			_ruleManager.handleRuleSetChanged(Integer.valueOf(event.getProperties().getProperty("priority", "0")), (String) event.getData()); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("deviceList".equals(type)) { //$NON-NLS-1$
			_deviceManager.setDevices((Device[]) event.getData());
		} else if ("namedDeviceLists".equals(type)) { //$NON-NLS-1$
			_deviceManager.setNamedDeviceLists((NamedDeviceList[]) event.getData());
		} else if (event.getCallId() != null) {
			handleCallEvent(event);
		}
	}
	/** Call events of the service update the call's data and go to the listeners as call events. */
	private void handleCallEvent(STIEvent event) {
		// Ids the call manager does not hold, such as calls already removed after callTerminated,
		// are ignored.
		CallId callId = _callManager.getCallId(event.getCallId());
		if (callId == null) {
			return;
		}
		CallData data = (CallData) callId.getProviderData();
		String type = event.getType();
		// Turns the service's party name back into the caller's id: once startCall has recorded
		// the target address, an event naming that address yields the target's participant id.
		String participantId = event.getParticipantId() == null ? null : data.getParticipantId(event.getParticipantId());
		// Only these four types change the stored state; every type, these included, is still
		// forwarded below under its own name.
		if ("participantConnected".equals(type) || "participantDisconnected".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			data.setParticipantJoined(participantId, "participantConnected".equals(type)); //$NON-NLS-1$
		} else if ("callPaused".equals(type) || "callResumed".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
			data.setIsHeld("callPaused".equals(type)); //$NON-NLS-1$
		}
		CallEventInternal e = CallEventFactory.getInstance().createCallEvent();
		e.setEventType(type);
		e.setCallId(callId.getId());
		e.setParticipantId(participantId);
		e.setAddressUri(event.getProperties().getProperty("addressUri")); //$NON-NLS-1$
		dispatchEvent(e);
		// Done after the dispatch, so listeners handling the termination can still look up the
		// call; later events for the id are dropped.
		if ("callTerminated".equals(type)) { //$NON-NLS-1$
			endSoftphoneCall(callId);
			_callManager.removeCall(callId.getId());
		}
	}
	/** The service is there: the user's data is kept, the devices and rules asked for, the listeners told. */
	public void handleServiceAvailable(String communityId, com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent serviceEvent) {
		// Copying into a fresh Properties gives an empty configuration when the event has none, so
		// the lookups below need no null check.
		Properties config = new Properties();
		if (serviceEvent.getConfiguration() != null) {
			config.putAll(serviceEvent.getConfiguration());
		}
		CommunityInternal community = CommunityUtil.getCommunity(communityId);
		_userManager.setUser(community != null ? community.getUserId() : null, config);
		// Null when the configuration has no sti-SoftphoneRegistration entry; startCall then has
		// no default source, and isSoftphoneAddressUri matches nothing.
		_deviceManager.setSoftphoneAddressUri(config.getProperty("sti-SoftphoneRegistration")); //$NON-NLS-1$
		// Set before the requests below and before the listeners are told.
		_serviceAvailable = true;
		STIService service = _stiService;
		// The session may already be gone if disconnect ran in between; the listeners are told
		// either way.
		if (service != null) {
			service.getDeviceList();
			service.getNamedDeviceLists();
			service.getRules(null);
		}
		dispatchEvent(createServiceAvailabilityEvent("typeTelephony", communityId, true)); //$NON-NLS-1$
	}
	/**
	 * Only the flag and the listeners change; users, devices, rules and calls are kept.
	 */
	public void handleServiceUnavailable(String communityId, com.ibm.collaboration.realtime.telephony.sti.event.ServiceEvent serviceEvent) {
		_serviceAvailable = false;
		dispatchEvent(createServiceAvailabilityEvent("typeTelephony", communityId, false)); //$NON-NLS-1$
	}
	protected ServiceEvent createServiceAvailabilityEvent(String serviceType, String communityId, boolean available) {
		ServiceEvent event = available ? CallEventFactory.getInstance().createServiceAvailableEvent()
				: CallEventFactory.getInstance().createServiceUnavailableEvent();
		event.setServiceType(serviceType);
		event.setCommunityId(communityId);
		event.setProviderId(getServiceProviderId());
		return event;
	}
	/**
	 * Catches every Throwable from the listeners, so a failing listener is logged and its error
	 * never reaches handleEvent or the call operation that dispatched the event.
	 */
	protected void dispatchEvent(CallEvent event) {
		try {
			_listenerManager.dispatchEvent(event);
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, t.toString(), t);
		}
	}
	/** The provider's id and community, which calls through it carry. */
	protected void addProviderProperties(Properties p) {
		p.setProperty("ServiceProviderId", getServiceProviderId()); //$NON-NLS-1$
		if (_communityId != null) {
			p.setProperty("communityId", _communityId); //$NON-NLS-1$
		}
	}

	// ---- calls

	protected boolean isValidCallId(String callId) {
		return _callManager.getCallId(callId) != null;
	}
	/**
	 * Throws UnknownCallException, with the id appended after a colon, when the call manager has
	 * no such call.
	 */
	public CallId getCallId(String callId) throws TelephonyServiceException {
		CallId id = _callManager.getCallId(callId);
		if (id == null) {
			throw new UnknownCallException(Errors.unknown_call + ":" + callId); //$NON-NLS-1$
		}
		return id;
	}
	/**
	 * The service rings the source device (the "addressUri" of the options, else the user's
	 * preferred target) and then the callee. When the source is the softphone its alert is awaited
	 * and answered by itself.
	 */
	public CallId startCall(List addresses, CallOptions options) throws TelephonyServiceException {
		STIService service = getStiService();
		// Options may be null; then there is no addressUri and the source falls back to the
		// softphone address, which may itself be null.
		Properties p = (options != null) ? options.getProperties() : null;
		String source = (p != null) ? p.getProperty("addressUri") : null; //$NON-NLS-1$
		if (source == null) {
			source = _deviceManager.getSoftphoneAddressUri();
		}
		// Only the last address is called; the earlier ones are not used here.
		Address target = (Address) addresses.get(addresses.size() - 1);
		CallData data = new CallData(_userManager.getLocalUserId());
		// Recorded before the call starts, so events naming the callee's address map to its
		// participant id.
		data.setParticipantId(target.getAddressUri(), target.getParticipantId());
		String id = service.startCall(source, target.getAddressUri());
		CallId callId = new CallId(id, data);
		// Registered before the method returns, so handleCallEvent accepts events for the new id.
		_callManager.addCall(callId);
		if (shouldAutoAnswerSoftphoneCall(id, options, addresses, true)) {
			addAutoAnswerCallId(callId);
			removeAutoAnswerCallId(callId);
		}
		return callId;
	}
	public void endCall(CallId callId) throws TelephonyServiceException {
		// getStiService is evaluated before the lookup, so with no session the error is
		// ServiceUnavailableException even for an unknown call.
		getStiService().dropCall(getCallId(callId.getId()).getId());
	}
	public void leaveCall(CallId callId) throws TelephonyServiceException {
		endCall(callId);
	}
	public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":connectCall"); //$NON-NLS-1$
	}
	public void addParticipants(CallId callId, List addresses) throws TelephonyServiceException {
		// One service request per address; a failure stops the loop and leaves the earlier
		// addresses added.
		for (Object address : addresses) {
			getStiService().addParticipant(callId.getId(), ((Address) address).getAddressUri());
		}
	}
	public void removeParticipant(CallId callId, String participantId) throws TelephonyServiceException {
		getStiService().dropParticipant(callId.getId(), participantId);
	}
	public void removeParticipants(CallId callId, List list) throws TelephonyServiceException {
		for (Object participantId : list) {
			removeParticipant(callId, String.valueOf(participantId));
		}
	}
	public void pauseCall(CallId callId) throws TelephonyServiceException {
		getStiService().holdCall(callId.getId());
	}
	public void resumeCall(CallId callId) throws TelephonyServiceException {
		getStiService().retrieveCall(callId.getId());
	}
	public void mergeCalls(CallId callId1, CallId callId2) throws TelephonyServiceException {
		getStiService().mergeCalls(callId1.getId(), callId2.getId());
	}
	/** The audio is muted on the user's device; the listeners hear of it. */
	public void muteParticipant(CallId callId, String userId) throws TelephonyServiceException {
		// Only a participantMuted call event is dispatched; no service request is made and the
		// call's CallData is not changed.
		dispatchCallEvent("participantMuted", callId.getId(), userId); //$NON-NLS-1$
	}
	public void unmuteParticipant(CallId callId, String userId) throws TelephonyServiceException {
		dispatchCallEvent("participantUnmuted", callId.getId(), userId); //$NON-NLS-1$
	}
	public void muteCall(CallId callId) throws TelephonyServiceException {
		// The local user's id comes from the user manager, which is filled when the service
		// becomes available.
		muteParticipant(callId, _userManager.getLocalUserId());
	}
	public void unmuteCall(CallId callId) throws TelephonyServiceException {
		unmuteParticipant(callId, _userManager.getLocalUserId());
	}
	private void dispatchCallEvent(String type, String callId, String participantId) {
		CallEventInternal e = CallEventFactory.getInstance().createCallEvent();
		e.setEventType(type);
		e.setCallId(callId);
		e.setParticipantId(participantId);
		dispatchEvent(e);
	}
	public void sendDtmfDigits(CallId callId, String digits) throws TelephonyServiceException {
		for (char c : digits.toCharArray()) {
			// '*' maps to 10, '#' to 11 and every other character to its offset from '0': "1*#"
			// sends 1, 10, 11.
			sendDtmfEvent(callId, c == '*' ? 10 : c == '#' ? 11 : c - '0');
		}
	}
	/**
	 * These operations throw UnsupportedCapabilityException naming themselves after a colon; none
	 * of them is in CAPABILITIES.
	 */
	public void startRecording(CallId callId, com.ibm.collaboration.realtime.telephony.CallRecordingOptions options) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":startRecording"); //$NON-NLS-1$
	}
	public void stopRecording(CallId callId) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":stopRecording"); //$NON-NLS-1$
	}
	public void setParticipantProperty(CallId callId, String participantId, String name, String value) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":setParticipantProperty"); //$NON-NLS-1$
	}
	public void setParticipantsProperty(CallId callId, List list, String name, String value) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":setParticipantsProperty"); //$NON-NLS-1$
	}
public void setCallProperty(CallId callId, String s1, String s2) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":setCallProperty"); //$NON-NLS-1$
	}
public void rejectIncomingCall(String callKey) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":rejectIncomingCall"); //$NON-NLS-1$
	}
public void removeModerator(CallId callId, String s) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":removeModerator"); //$NON-NLS-1$
	}
public void addModerator(CallId callId, String s) throws TelephonyServiceException {
		throw new UnsupportedCapabilityException(Errors.unsupported_capability + ":addModerator"); //$NON-NLS-1$
	}
	public int getIncomingCallTimeoutSeconds() throws TelephonyServiceException {
		return _incomingCallTimeoutSeconds;
	}
	public void setIncomingCallTimeoutSeconds(int seconds) throws TelephonyServiceException {
		_incomingCallTimeoutSeconds = seconds;
	}
	public int getMaximumUsers() throws TelephonyServiceException {
		return Integer.MAX_VALUE;
	}
	public String getServiceVersion() throws TelephonyServiceException {
		return "1.0"; //$NON-NLS-1$
	}
	public boolean isCapabilitySupported(String capability) {
		return Arrays.asList(CAPABILITIES).contains(capability);
	}
	public boolean isCapabilitySupported(String capability, CallId callId) throws TelephonyServiceException {
		return isCapabilitySupported(capability);
	}
	public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException {
		// A fresh set each time, so callers may change it without touching CAPABILITIES; the call
		// does not narrow it.
		return new HashSet<String>(Arrays.asList(CAPABILITIES));
	}
	public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException {
		CallEventInternal event = CallEventFactory.getInstance().createCallEvent();
		event.setEventType("capabilitiesChanged"); //$NON-NLS-1$
		event.setCallId(callId.getId());
		event.setProviderData(getSupportedCapabilities(callId));
		dispatchEvent(event);
	}
	public Object executeCommand(String commandId, Object options, CallId callId, String participantId) throws TelephonyServiceException {
		return super.executeCommand(commandId, options, callId, participantId);
	}

	// ---- endpoints and rules

	/** The user's devices are the service's, not endpoints of the client. */
	public List getEndpoints() throws TelephonyServiceException {
		return new ArrayList();
	}
	public List<EndpointDescriptor> getObsoleteEndpoints(List<EndpointDescriptor> endpoints) throws TelephonyServiceException {
		return new ArrayList<EndpointDescriptor>();
	}

	/** The endpoint conditions become the service's named device lists and routing rules. */
	public void saveEndpoints(List endpoints) throws TelephonyServiceException {
		// Read once; it is null until the first successful connect, so saving before any session
		// fails with ServiceUnavailableException.
		STIRuleManager ruleManager = _ruleManager;
		if (ruleManager == null) {
			throw new ServiceUnavailableException(com.ibm.collaboration.realtime.telephony.sti.strings.Errors.stiServiceUnavailable);
		}
		HashMap<String, NamedDeviceList> lists = new HashMap<String, NamedDeviceList>();
		// Only conditions that STIUtil.isSutCondition accepts are cast and turned into lists,
		// keyed by the condition key; a repeated key keeps the later list.
		for (Object condition : EndpointManager.getConditions()) {
			if (STIUtil.isSutCondition((EndpointCondition) condition)) {
				SUTEndpointCondition c = (SUTEndpointCondition) condition;
				lists.put(c.getKey(), _deviceManager.createNamedDeviceList(c, true));
			}
		}
		ruleManager.saveRules(true, lists);
	}
	public void setPreferredEndpoint(EndpointDescriptor endpoint, EndpointDescriptor remote, boolean audioOut) throws TelephonyServiceException {
		// Fails through getStiService when no session is open; otherwise the rule manager is then
		// told that the preference was set by hand. The remote endpoint and audioOut are not used.
		getStiService().setPreferredTarget(endpoint.getAddressUri(), endpoint.getKey());
		_ruleManager.setPreferredEndointChangedManually(true);
	}

	// ---- softphone legs (the subclass joins them)

	protected boolean isSoftphoneAddressUri(String addressUri) {
		String softphone = _deviceManager.getSoftphoneAddressUri();
		// Case-insensitive; false when either address is null.
		return addressUri != null && softphone != null && addressUri.equalsIgnoreCase(softphone);
	}
	/** A call whose audio runs through the softphone and that has no other party joined yet. */
	protected boolean isSoftphoneConsultationCall(CallId callId) {
		CallData data = (CallData) callId.getProviderData();
		// False when the call has no CallData or no softphone call; the local user does not count
		// as another party.
		return data != null && data.getSoftphoneCallId() != null && data.getJoinedParticipants(false).length == 0;
	}
	protected CallId[] getSoftphoneCallIds() {
		List<CallId> rc = new ArrayList<CallId>();
		// Visits every call in the call manager's enumeration order and keeps those whose CallData
		// has a softphone call.
		for (Enumeration e = _callManager.getCallIds(); e.hasMoreElements();) {
			CallId callId = (CallId) e.nextElement();
			if (callId.getProviderData() != null && ((CallData) callId.getProviderData()).getSoftphoneCallId() != null) {
				rc.add(callId);
			}
		}
		return rc.toArray(new CallId[rc.size()]);
	}
	protected CallId getActiveSoftphoneCall() {
		// The first softphone call not on hold, or null when all are held or there are none.
		for (CallId callId : getSoftphoneCallIds()) {
			if (!((CallData) callId.getProviderData()).isHeld()) {
				return callId;
			}
		}
		return null;
	}
	/** Holds the softphone calls but the one given. */
	protected void pauseOtherSoftphoneCalls(CallId callId) throws TelephonyServiceException {
		for (CallId other : getSoftphoneCallIds()) {
			// Calls are compared by id string, and calls already held are skipped, so no second
			// hold request is sent.
			if (!other.getId().equals(callId.getId()) && !((CallData) other.getProviderData()).isHeld()) {
				pauseCall(other);
			}
		}
	}
	/**
	 * Hooks for the subclass: startCall consults the auto-answer pair, and handleCallEvent calls
	 * endSoftphoneCall on termination.
	 */
	protected abstract boolean shouldAutoAnswerSoftphoneCall(String callId, CallOptions options, List addresses, boolean checkSoftphoneCallId);
	protected abstract void addAutoAnswerCallId(CallId callId);
	protected abstract void removeAutoAnswerCallId(CallId callId);
	protected abstract void endSoftphoneCall(CallId callId);

	// ---- the voice engine's observer: the STI provider takes none of its invitations

	public void conferenceCallIncoming(CallInvite conferenceInvite) {
	}
	public void error(int errorCode, String errorMsg, int level) {
		LOGGER.warning("voice engine error " + errorCode + ": " + errorMsg); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public TelephonyInvite telephonyInviteIncoming(String transactionID, String sessionId, String inviteType, String endPointID,
			String callstate, int callAccount, String direction, int callType, String protocol, String from, String to, String niCallId) {
		return null;
	}
}
