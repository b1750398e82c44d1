/*
 * Static helpers the telephony UI uses to decide whether a call can be placed and then to place
 * it. They read preferences and endpoints, resolve phone numbers and persons, and filter who can
 * be called, opening dialogs for those who cannot. They also pick a service provider and its
 * participant limit, then start calls through CallUtil and open a call window. Several results are
 * cached in static fields: the camera probe, preference flags and the lookup delay. The single
 * invite dialog is guarded by its own lock, and global key handlers share one list with one
 * Display filter that is added and removed together with it.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.storage.Contact;
import com.ibm.collaboration.realtime.contacts.storage.ContactMgr;
import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.imhub.ImHub;
import com.ibm.collaboration.realtime.internal.contacts.search.DirectoryInfoImpl;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleServiceInternal;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.actions.GroupAction;
import com.ibm.collaboration.realtime.people.internal.PeopleInternalUtil;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.device.DeviceFactoryInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.internal.util.TeleLogger;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.contacts.ContactStorage;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.EmergencyNumberDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.NwayPersonStatus;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.NwayStatusDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.TelephonyInviteDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyConnectionSettingsPreferencePage;
import com.ibm.collaboration.realtime.telephony.ui.utils.ActionUtils;
import com.ibm.collaboration.realtime.telephony.ui.validator.CallValidationHandlerImpl;
import com.ibm.collaboration.realtime.telephony.ui.widgets.CallActionToolBar;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.rcp.ui.css.StyleManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

@SuppressWarnings("nls")
public class TelephonyUtil {

	private static final Logger LOGGER = Logger.getLogger(TelephonyUtil.class.getPackage().getName());
	private static final String CNAME = TelephonyUtil.class.getName();
	private static final TeleLogger TLOGGER = TeleLogger.getLogger(CNAME);
	/**
	 * Theme CSS file names already handed to the style manager, so initializeThemesCSS parses each
	 * file at most once per run; the set is never cleared.
	 */
	private static Set<String> _loadedThemeCSS = new HashSet<String>(2);
	/**
	 * Registered key handlers, newest first because additions go to index 0; the shared filter
	 * walks this list on every key press and stops after the first handler that matched.
	 */
	private static List<GlobalKeyAction> _globalKeyHandlerList = new ArrayList<GlobalKeyAction>();
	/**
	 * The single KeyDown filter installed on the default Display that dispatches to the handler
	 * list; it is null whenever no handler is registered, so add and remove can tell whether the
	 * filter must be installed or taken off.
	 */
	private static Listener _globalKeyListener = null;
	/**
	 * The invite dialog currently shown, or null; showInvite and openTelephonyInviteDialog read
	 * and replace it only while holding _inviteDialogSynchLock, and handleShutdown closes it if
	 * its shell is still undisposed.
	 */
	private static TelephonyInviteDialog _telephonyInviteDialog = null;
	private static Object _inviteDialogSynchLock = new Object();
	/**
	 * Opaque provider data held for other telephony code; this class only stores and returns it.
	 */
	private static String _tcspiProviderData = null;
	/**
	 * Cached "showCallComputer" preference, null until isShowCallComputer first reads it under
	 * _showCallComputerSynchLock.
	 */
	private static Boolean _showCallComputer;
	private static Object _showCallComputerSynchLock = new Object();
	/**
	 * True while the dropped-call warning is open, so another disconnect batch running on the
	 * display thread at that moment skips its own dialog.
	 */
	private static boolean _disconnectMsgDisplayed;
	/**
	 * Largest call "last timestamp" already covered by a network-failure dialog; it only ever
	 * grows, and a call whose timestamp is not newer than it gets no dialog.
	 */
	private static long _displayNetworkConnectionFailedTimestamp = 0L;
	/**
	 * Outcome of the most recent GlobalKeyAction.handleEvent: true when that handler's key and
	 * modifiers matched, which tells the shared filter to stop trying older handlers.
	 */
	private static boolean _doit;
	/**
	 * Result of the last camera probe; isVideoCameraAvailable refreshes it at most once every
	 * 10000 ms, tracked by _cameraConnectedCheckTimestamp.
	 */
	private static boolean _cameraAvailable;
	/**
	 * When true, getServiceProviderId ignores endpoint and call type and always answers with the
	 * internal conferencing service id.
	 */
	private static boolean _forceInternalAV;
	private static long _cameraConnectedCheckTimestamp = 0L;
	/**
	 * This flag and the lookup delay below are read lazily from the plugin preference store on
	 * first use and then kept for the rest of the run, so later preference changes are not seen.
	 */
	private static Boolean _hideMissingNumberError;
	private static Long _numberLookupDelay;

	/**
	 * Private constructor: the class offers only static members and is never instantiated.
	 */
	private TelephonyUtil() {
	}

	/**
	 * Determine if English is in use
	 * 
	 * @return true if English is in use
	 */
	public static boolean isEnglish() {
		// The language comes from the ICU medium time format's ACTUAL_LOCALE, the locale whose
		// formatting data was actually loaded, so a language without its own time-format data
		// reports the fallback language instead of the requested one.
		ULocale eolocale = DateFormat.getTimeInstance(DateFormat.MEDIUM).getLocale(ULocale.ACTUAL_LOCALE);
		String llang = eolocale.getLanguage();
		if (llang.equals("en")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determine if Polish is in use
	 * 
	 * @return true if Polish is in use
	 */
	public static boolean isPolish() {
		// Same ICU lookup as isEnglish, compared with the language code "pl".
		ULocale eolocale = DateFormat.getTimeInstance(DateFormat.MEDIUM).getLocale(ULocale.ACTUAL_LOCALE);
		String llang = eolocale.getLanguage();
		if (llang.equals("pl")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determine if Greek is in use
	 * 
	 * @return true if Greek is in use
	 */
	public static boolean isGreek() {
		// Same ICU lookup as isEnglish, compared with the language code "el".
		ULocale eolocale = DateFormat.getTimeInstance(DateFormat.MEDIUM).getLocale(ULocale.ACTUAL_LOCALE);
		String llang = eolocale.getLanguage();
		if (llang.equals("el")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determine if Arabic is in use
	 * 
	 * @return true if Arabic is in use
	 */
	public static boolean isArabic() {
		// Same ICU lookup as isEnglish, compared with the language code "ar".
		ULocale eolocale = DateFormat.getTimeInstance(DateFormat.MEDIUM).getLocale(ULocale.ACTUAL_LOCALE);
		String llang = eolocale.getLanguage();
		if (llang.equals("ar")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates if there is a camera available on the system
	 * 
	 * @return true if camera is available
	 */
	public static boolean isVideoCameraAvailable() {
		// Throttle: the device controller is queried at most once per 10000 ms and calls inside
		// that window return the cached answer. The timestamp starts at 0, so the first call
		// always probes. Example: a probe at t=0 is reused at t=4000 and t=9999, and a call at
		// t=10000 probes again.
		if (System.currentTimeMillis() - _cameraConnectedCheckTimestamp >= 10000L) {
			try {
				AudioVideoDeviceController avDeviceController = TelephonyCallHandler.getAudioVideoDeviceController();
				// A camera counts as available only when the controller exists, reports video
				// support and returns a camera device; missing any of the three gives false.
				if (avDeviceController != null && avDeviceController.isVideoSupported() && avDeviceController.getCameraDevice() != null) {
					_cameraAvailable = true;
				} else {
					_cameraAvailable = false;
				}
			} catch (Exception e) {
				// Any failure in the device layer counts as no camera, and the timestamp below is
				// still updated, so a failing probe is also retried only after the next 10
				// seconds.
				_cameraAvailable = false;
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, e.getMessage(), e);
				}
			}
			_cameraConnectedCheckTimestamp = System.currentTimeMillis();
		}

		return _cameraAvailable;
	}

	/**
	 * Indicates if audio is supported
	 * 
	 * @return true if audio is supported
	 */
	public static boolean isAudioSupported() {
		// Asks the call manager about its "audio" capability; the answer reflects the loaded
		// telephony service rather than any local device.
		return TelephonyCallHandler.getCallManager().isCapabilitySupported("audio");
	}

	/**
	 * Indicates if video is supported
	 * 
	 * @return true if video is supported
	 */
	public static boolean isVideoSupported() {
		// Same call manager question as isAudioSupported, for the "video" capability.
		return TelephonyCallHandler.getCallManager().isCapabilitySupported("video");
	}

	/**
	 * Method call to check if all required fields were filled in.
	 * Only if the endpoint used in not computer.
	 * @return boolean returns true if endpoint is computer or all required fields were filled in.
	 */
	public static boolean checkTelephonyPrefsValues() {

		// A computer endpoint needs no provider connection settings, so the check passes at once.
		if (EndpointManager.getPreferredEndpoint() != null && EndpointManager.getPreferredEndpoint().isComputer()) {
			return true;
		}

		// Only external conferencing providers have connection settings to fill in;
		// getExternalServiceProviderId gives null for the two built-in providers and for none at
		// all, and both cases pass.
		String serviceProviderId = getExternalServiceProviderId(CommunityAdapter.getTelephonyServiceCommunityId());
		if (serviceProviderId == null) { // If null meaning that no external conferencing Provider is connected (maybe internal)
			return true;
		}

		// Loop until the settings validate: each failed pass asks the user whether to fix them; a
		// yes opens the connection settings page focused on this provider and the check runs again
		// once it returns, while a no returns false so the call is not started.
		while (!validateTelephonyPreferences(CommunityAdapter.getTelephonyServiceCommunityId(), serviceProviderId)) {
			if (!MessageDialog.openQuestion(null, Messages.could_not_start_call, Messages.prop_not_set_err)) {
				return false;
			}

			TelephonyConnectionSettingsPreferencePage.setFocusOnConnectionSettings(serviceProviderId);
			WorkbenchAdapter.showPreferences(TelephonyConnectionSettingsPreferencePage.PREF_PAGE_ID);
		}
		return true;
	}
	/**
	 * Display a warning dialog stating that because of the telephone number entered by the
	 * user, the call may be routed to an emergency service. This method returns true if an
	 * emergency number is used, false if not.
	 * This method should be called whenever a telephone number is used (as the destination
	 * of the call).
	 */
	public static boolean displayEmergencyNumberWarning(String telephoneNumber) {
		// Only the emergency check decides the result; the dialog is informational and its return
		// code is ignored. Display.getCurrent() is non-null only on the UI thread, so callers must
		// be on that thread.
		if (TelephonyCoreUtil.isEmergencyPhoneNumber(telephoneNumber)) {
			EmergencyNumberDialog ed = new EmergencyNumberDialog(Display.getCurrent().getActiveShell());
			ed.open();

			return true;
		}

		return false;
	}

	/**
	 * Display an information dialog stating that the network connection of the call has failed.
	 */
	public static void displayNetworkConnectionFailed(Call call) {
		// The cast requires the call to be a CallInternal.
		CallInternal callInternal = (CallInternal) call;
		long lastTimestamp = callInternal.getLastTimestamp();
		// Dedupes failure dialogs across calls by comparing with the value read before the update.
		// Example: stored 100, call timestamp 150, last timestamp 180: the stored value becomes
		// 180 and the dialog shows because 150 > 100; a later call with timestamp 170 is compared
		// with 180 and shows nothing.
		long lastDisplayed = _displayNetworkConnectionFailedTimestamp;
		if (lastTimestamp > lastDisplayed) {
			_displayNetworkConnectionFailedTimestamp = lastTimestamp;
		}

		if (callInternal.getTimestamp() > lastDisplayed) {
			MessageDialog.openInformation(null, Messages.network_connection_failed, Messages.connection_ended);
		}
	}

	public static void displayInvalidRuleWarning() {
		// Posted with asyncExec so any thread may call this; the warning opens later on the UI
		// thread and this method returns immediately.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openWarning(null, Messages.invalid_rules_detected_title, Messages.invalid_rules_detected_message);
			}
		});
	}

	/**
	 * Return the telephony number that should be used when placing calls
	 */
	public static String getTelephonyNumToUse() {
		// Starts as an empty string so that, with no preferred telephone endpoint or one without
		// an address, extractPhoneNumber receives an empty string rather than null.
		String savedNumber = "";
		EndpointDescriptor preferredTelephonyEndpoint = EndpointManager.getPreferredTelephoneEndpoint();
		if (preferredTelephonyEndpoint != null) {
			if (preferredTelephonyEndpoint.getAddressUri() != null) {
				savedNumber = preferredTelephonyEndpoint.getAddressUri();
			}
		}
		savedNumber = extractPhoneNumber(savedNumber);

		return savedNumber;
	}

	/**
	 * Extract the phone number from an end point address URI.
	 *
	 * Video, SIP and H.323 URIs are returned unchanged. Plain phone numbers are
	 * converted directly. Otherwise the part after the first colon, after the
	 * "none" prefix or after the first slash is taken and converted.
	 */
	public static String extractPhoneNumber(String addressUri ) {
		// Video, SIP and H.323 URIs already name a call target, so they are returned unchanged and
		// skip number conversion.
		if(TelephonyCoreUtil.isVideoUri(addressUri) || TelephonyCoreUtil.isSipUri(addressUri) || TelephonyCoreUtil.isH323Uri(addressUri)) {
			return addressUri;
		}
		if (TelephonyCoreUtil.isPhoneNumber(addressUri)) {
			return convertPhoneNumberToAddressUri(addressUri.trim());
		}
		else {
			// Only one prefix is stripped, chosen in this order: the localized colon text, then
			// the localized "none" text, then a slash. A colon keeps everything after its first
			// occurrence. For "none", as many leading characters as that text has are removed from
			// the start of the string, not from where the text was found.
			int colonPos = addressUri.indexOf(Messages.colon);
			int slashPos = addressUri.indexOf('/');
			int nonePos = addressUri.indexOf(Messages.none);
			if (colonPos >= 0) {
				addressUri = addressUri.substring(colonPos+1);
			} else if (nonePos >= 0) {
				addressUri = addressUri.substring(Messages.none.length());
			} else if (slashPos >= 0) {
				addressUri = addressUri.substring(slashPos+1);
			}
			return convertPhoneNumberToAddressUri(addressUri.trim());
		}
	}

	/**
	 * Converts a phone number into an address URI.
	 *
	 * @param phoneNumber is a string of characters used to call a telephone subscriber
	 * @return the address URI for the phone number
	 */
	public static String convertPhoneNumberToAddressUri(String phoneNumber) {
		return TelephonyCoreUtil.convertPhoneNumberToAddressUri(phoneNumber);
	}

	public static boolean isPhoneNumber(String unformattedPhoneNumber) {
		return TelephonyCoreUtil.isPhoneNumber(unformattedPhoneNumber);
	}

	public static void updatePreferredDeviceControl() {
		// Deferred to the UI thread; if the hub has not been created yet, nothing is refreshed and
		// no retry is scheduled.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				ImHub imHub = ImHub.getDefault();
				if (imHub != null) {
					imHub.updateToolbarAction("com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyBuddyListDelegate"); //$NON-NLS-1$
					imHub.updateStatusToolbarAction("com.ibm.collaboration.realtime.telephony.ui.actions.PreferredDevicesAction"); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * Method validates Telephony preferences. For every setting that the provider
	 * properties mark as required (e.g. "ClientIdRequired" set to "true"), the
	 * corresponding preference must not be empty.
	 * @param communityId - community id
	 * @param providerId - service provider id
	 * @return boolean true if prefs are valid, false otherwise.
	 */
	private static boolean validateTelephonyPreferences(String communityId, String providerId) {
		// Each "...Required" provider property is parsed with Boolean.valueOf, so a missing value
		// or anything other than "true" ignoring case means not required. Checks run in a fixed
		// order: client id, password, passcode, options 1 to 4. The first required value that is
		// empty after trim logs and returns false, so whitespace-only entries count as empty.
		// Providers without properties are always valid.
		if (TelephonyCallHandler.getProperties(communityId, providerId) != null) {
			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ClientIdRequired"))) { //$NON-NLS-1$
				if (Preferences.getClientID(providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_9);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ClientPasswordRequired"))) { //$NON-NLS-1$
				if (Preferences.getClientPassword(providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_11);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("PasscodeRequired"))) { //$NON-NLS-1$
				if (Preferences.getPasscode(providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_13);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ConferenceOption1Required"))) { //$NON-NLS-1$
				if (Preferences.getOption(1, providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_15);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ConferenceOption2Required"))) { //$NON-NLS-1$
				if (Preferences.getOption(2, providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_17);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ConferenceOption3Required"))) { //$NON-NLS-1$
				if (Preferences.getOption(3, providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_19);
					}
					return false;
				}
			}

			if (Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, providerId).getProperty("ConferenceOption4Required"))) { //$NON-NLS-1$
				if (Preferences.getOption(4, providerId).trim().equals("")) { //$NON-NLS-1$
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_21);
					}
					return false;
				}
			}
		}

		return true;
	}

	/** Return an Address */
	public static Address createAddressForParticipant(String contactName, String communityId) {
		// The address is filled for the named contact, or for the local person when contactName is
		// null.
		Address address= CallFactory.getInstance().createAddress();

		Person person = null;
		if (contactName == null) {
			person = PeopleUtil.getLocalPerson(communityId);
		} else {
			person = PeopleUtil.getPerson(contactName, communityId);
		}

		address.setCommunityId(communityId);
		address.setParticipantId(person.getContactId());

		// The participant name falls back to the contact id when the person has no display name.
		if (person.getDisplayName() != null) {
			address.setParticipantName(person.getDisplayName());
		} else {
			address.setParticipantName(person.getContactId());
		}

		// status 0 means offline
		address.setIsOffline(person.getStatus() == 0);
        // The URI comes first from the person's telephone number, normalized by
        // extractPhoneNumber. Only when that leaves no URI does TelephonyCoreUtil.createAddressUri
        // build one. Any Throwable there is logged at SEVERE and the address is still returned,
        // without a URI.
        String phoneNumber = getTelephone(person);
		if(phoneNumber != null && phoneNumber.trim().length()>0) {
			address.setAddressUri(extractPhoneNumber(phoneNumber));
		}
		if(address.getAddressUri() == null) {
			try {
				address.setAddressUri(TelephonyCoreUtil.createAddressUri(person));
			} catch (Throwable errt) {
				LOGGER.log(Level.SEVERE, errt.getMessage(), errt);
			}
		}

		return address;
	} // createAddressForParticipant(String, String)

	/** Return an Address */
	public static Address createAddressForPerson(Person person) {
		// The address is first built from the person's contact and community ids. A non-blank
		// "addressUri" value stored on the person then overrides whatever URI that produced. The
		// cast requires the person to be a PersonInternal.
		Address address = createAddressForParticipant(person.getContactId(), person.getCommunityId());
		String addressUri = (String) ((PersonInternal)person).getData("addressUri");
		if(addressUri != null && addressUri.trim().length()>0) {
            address.setAddressUri(addressUri);
		}
		// The fallback runs only when neither the telephone lookup nor the stored "addressUri"
		// gave a URI.
		if(address.getAddressUri() == null) {
			try {
				address.setAddressUri(TelephonyCoreUtil.createAddressUri(person));
			} catch (Throwable errt) {
				LOGGER.log(Level.SEVERE, errt.getMessage(), errt);
			}
		}

		return address;
	} // createAddressForPerson(Person)

	/**
	 * Return Telephone # of Person from known Person record sources, or if not found there,
	 * from the local contact storage, i.e. an outgoing call was placed to someone who's not
	 * already in the Sametime contact list.
	 *
	 * @return String
	 */
	public static String getTelephone(Person person) {
		String phoneNumber = null;

		if (person != null) {
			// The local user's own number comes from endpoints: the preferred telephone endpoint,
			// or failing that the first endpoint flagged as a telephone in EndpointManager's
			// order.
			if (person.getId().equals(PeopleUtil.getLocalPerson(person.getCommunityId()).getId())) {
				EndpointDescriptor preferredTelephoneEndpoint = EndpointManager.getPreferredTelephoneEndpoint();
				if (preferredTelephoneEndpoint == null) {
					for (Iterator iter = EndpointManager.getEndpoints().iterator(); iter.hasNext();) {
						EndpointDescriptor endpoint = (EndpointDescriptor) iter.next();
						if (endpoint.isTelephone()) {
							phoneNumber = endpoint.getAddressUri();
							break;
						}
					}
				} else {
					phoneNumber = preferredTelephoneEndpoint.getAddressUri();
				}

				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Local person telephone endpoint = " + phoneNumber);
				}
			} else {
				// For other persons the directory "Telephone" entry is tried first. Then comes the
				// first phone number local contact storage holds under their display name. Persons
				// that isSutUser accepts skip the storage lookup.
				if (person.getDirectoryInfo() != null) {
					phoneNumber = (String) person.getDirectoryInfo().get("Telephone");
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("Person directory info = " + phoneNumber);
					}
				}

			    // otherwise fall back to the user's local contact storage
				if (phoneNumber == null && !TelephonyCoreUtil.isSutUser(person)) {
					ContactStorage contactStorage = new ContactStorage();
			        java.util.List phoneNumbers = contactStorage.getPhoneNumbers(person.getDisplayName());
			        if(phoneNumbers != null && phoneNumbers.size() > 0) {
				        PhoneNumber firstp = (PhoneNumber)phoneNumbers.get(0);
			        	phoneNumber = firstp.getValue().trim();
			        }
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("Contact phone number = " + phoneNumber + " (" + person.getDisplayName() + ")");
					}
				}
			}
		}
		// When nothing was found, the contact id is used if isPhoneNumber accepts it, then the
		// "addressUri" data of a PersonImpl, else an empty string. The PersonImpl branch can still
		// give null when that data is unset. Example: a person with contact id "5550100", no
		// directory number and no stored number returns "5550100".
		if (phoneNumber == null) {
            //look for a phone number as the contact id
			if (person!=null && TelephonyCoreUtil.isPhoneNumber(person.getContactId())) {
				phoneNumber=person.getContactId();
			}
			else
			if(person instanceof PersonImpl) {
				phoneNumber = (String) ((PersonImpl)person).getData("addressUri");
			} else {
			    phoneNumber = "";
			}
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Default phone number = " + phoneNumber + " (" + person.getContactId() + ")");
			}
		}

		return phoneNumber;
	}

	/** Load the given theme CSS file from the bundle once, unless high contrast is in use. */
	public static void initializeThemesCSS(String cssFile, Bundle bundle) {
		// The file name is recorded before loading, so a file that fails to load is not tried
		// again. With high contrast in use nothing is recorded, so a later call after contrast is
		// switched off can still load the file.
		if (_loadedThemeCSS.contains(cssFile) == false) {
			if (SwtUtils.usingHighContrast() == false) {
				_loadedThemeCSS.add(cssFile);
				try {
					// The CSS path is resolved against the bundle's root entry. The stream is
					// opened only to confirm the resource can be read, since StyleManager parses
					// from the URL itself. Any failure is logged as a warning and the theme is
					// skipped.
					URL fileURLEntry = bundle.getEntry("/");
					URL url = new URL(fileURLEntry, cssFile);
					InputStream stream = url.openStream();
					if (stream != null) {
						StyleManager.getInstance().parse(url);
						stream.close();
					}
				} catch (Exception e) {
					if (LOGGER.isLoggable(Level.WARNING)) {
						LOGGER.log(Level.WARNING, e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Returns true if a phone number is needed to call the person but none is known.
	 * @param person
	 * @return boolean
	 */
	public static boolean isPhoneNumberRequired(Person person) {
        // A number is required only when isPhoneNumberUsed says the person is reached by phone and
        // getTelephone finds nothing but blanks; getTelephone is evaluated first even when the
        // number turns out not to be used.
        String phone = getTelephone(person);
        return isPhoneNumberUsed(person) && (phone == null || phone.trim().length() == 0);
	}

	/* returns true if more than one phone number found in contact databases for this person. */
	private static boolean isMultiplePhoneNumbersFound(Person person) {
		// Strictly more than one stored number counts as several; one or none returns false.
		ContactStorage contactStorage = new ContactStorage();
		if(contactStorage.getPhoneNumbers(person).length > 1 ) {
			return true;
		} else {
			return false;
		}
	}

	/* returns true if more than one phone number found in contact databases for any of these persons. */
	public static boolean isMultiplePhoneNumbersFound(Person[] persons) {
		// Only persons reached by phone, per isPhoneNumberUsed, are checked; the first with
		// several stored numbers returns true, and an empty array returns false.
		for (int i = 0; i < persons.length; i++) {
			if(isPhoneNumberUsed(persons[i])) {
			if (isMultiplePhoneNumbersFound(persons[i])) {
				return true;
			}
		}
		}
		return false;
	}

	public static boolean isPhoneNumberRequired(Person[] persons) {
		// True as soon as any person lacks a needed number; later persons are not checked and an
		// empty array gives false.
		for (int i = 0; i < persons.length; i++) {
			if (isPhoneNumberRequired(persons[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPhoneNumberRequiredDelay(Person[] persons) {
		// With a delay of 0 this is just isPhoneNumberRequired. Otherwise persons lacking a number
		// get one load request, then the thread waits on a local list no other code holds, so only
		// the timeout, an interrupt or a spurious wakeup ends the wait. Example: delay 2000 and
		// three persons of whom one lacks a number means one load, up to 2000 ms blocked, then a
		// final check over all three.
		long delay = getNumberLookupDelay();
		if (delay != 0) {
			List<Person> reqPersonInfoList = new ArrayList<Person>();
			for (int i = 0; i < persons.length; i++) {
				if (isPhoneNumberRequired(persons[i])) {
					reqPersonInfoList.add(persons[i]);
					if (LOGGER.isLoggable(Level.FINER)) {
						String fmt = "Person info for {0} will be loaded";
						LOGGER.finer(NLS.bind(fmt, persons[i].getContactId()));
					}
				}
			}
			if (!reqPersonInfoList.isEmpty()) {
				//Load the info of all persons for which a phone number might be required
				PeopleServiceInternal peopleService = PeopleUtil.getPeopleService();
				peopleService.loadPersonData(reqPersonInfoList.toArray(new Person[reqPersonInfoList.size()]));
			
				if (LOGGER.isLoggable(Level.FINER)) {
					String fmt = "Waiting {0}ms for {1} phone number(s) to load";
					LOGGER.finer(NLS.bind(fmt, delay, reqPersonInfoList.size()));
				}
				
				synchronized (reqPersonInfoList) {
					try {
						//Wait up to delay milliseconds for the persons data 
						reqPersonInfoList.wait(delay);
					}catch (Exception e) {}
				}
			}	
		}
		return isPhoneNumberRequired(persons);
	}

	public static boolean isPhoneNumberUsed(Person person) {
		// When SUT is enabled on the platform, every person is treated as reached by phone and no
		// further check runs.
		if (PlatformUtil.isSutEnabled()) {
			if(LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("isPhoneNumberUsed: Caller is a SUT user: " + person.getDisplayName());
	        }
            return true;
		}

		// Otherwise a number is needed only when the person cannot receive a telephony invite in
		// the community of the audio provider chosen for the preferred endpoint.
		String audioProviderId = ServiceProviderUtil.getAudioServiceProviderId(EndpointManager.getPreferredEndpoint());
		String serviceProviderCommunityId = ServiceProviderUtil.getServiceProviderCommunityId(audioProviderId, new Person[]{person});
		return !TelephonyCoreUtil.canReceiveTelephonyInvite((PersonInternal)person, serviceProviderCommunityId);
	}

	/**
	 * Displays the Telephony invite dialog, or focuses it if it is already open.
	 */
	public static void showInvite(String viaTelephony) {

		EndpointDescriptor telephonyEndpoint = EndpointManager.getPreferredEndpoint();
		// With no preferred endpoint the user is asked to set a number and no invite dialog opens.
		if (telephonyEndpoint == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.set_preferred_num,
                    Messages.set_phone_number_short);
		} else {
			// Voice mode applies when "voice" is requested explicitly, or when no mode is given
			// and the preferred endpoint is a computer that is not also a telephone.
			boolean via_telephony = false;
			if (viaTelephony != null && viaTelephony.equals("voice")) {
				via_telephony = true;
			}
			if (viaTelephony == null && telephonyEndpoint.isComputer() && !telephonyEndpoint.isTelephone()) {
				via_telephony = true;
			}

			// The lock makes check-and-create atomic, so concurrent callers cannot both create a
			// dialog; a dialog with a shell is already up and only receives focus. After open
			// returns, the field is reset to null, so the next call builds a fresh dialog.
			synchronized (_inviteDialogSynchLock) {
				if (_telephonyInviteDialog != null && _telephonyInviteDialog.getShell() != null) {
					_telephonyInviteDialog.getShell().setFocus();
				} else {
					_telephonyInviteDialog = new TelephonyInviteDialog(null, 0);
					if (via_telephony) {
						_telephonyInviteDialog.setVoiceChat(true);
						_telephonyInviteDialog.setCommunity(PeopleUtil.getLocalPerson().getCommunityId());
					}
					_telephonyInviteDialog.open();
					if (_telephonyInviteDialog.getShell() != null) {
						_telephonyInviteDialog.getShell().forceActive();
						_telephonyInviteDialog.getShell().forceFocus();
					}
					_telephonyInviteDialog = null;
				}
			}
		}
	}

	/**
	 * Checks if status is compatible with call or not; for SUT users everyone is callable
	 * 
	 * @param status the status
	 * @param callType the type of call
	 * @return <code>true</code> if user is compatible with call false otherwise
	 */
	public static boolean isCallable(int status, String callType) {

		// Without SUT, statuses 1, 2, 4 and 5 are always callable, and for "c2c" statuses 0, 6, 7
		// and 10 are too; every other combination is refused. With SUT everyone is callable.
		// Example: status 6 with "voice" returns false, while with "c2c" it falls through to true.
		if (!CommunityAdapter.isSUTEnabled()) {
			if (status == 1 || status == 2 || status == 4 || status == 5) {
				return true;
			} else if (!"c2c".equals(callType)
					|| (status != 6 && status != 7 && status != 10 && status != 0)) {
				return false;
			}
		}

		// for SUT user, all entries are in call list
		return true;
	}

	public static Person[] filterCallList(Person[] curPeopleToCall, String callType,
			boolean enforceSameCommunity, String callerCommunityId) {

		// curPeopleToCall stays the caller's original array; its length decides whether a problem
		// with a single person shows a dialog and ends the filtering, or is collected for the
		// group status dialog.
		Person[] tmpPeopleToCall = curPeopleToCall;

		List<NwayPersonStatus> uncallablePeople = new ArrayList<NwayPersonStatus>();

		//remove my person from group if it is a video call
		if ("video".equals(callType)) {
			// For video calls the local user is removed before any other check.
			tmpPeopleToCall = removeMyPerson(tmpPeopleToCall);
		}

		// unless the same community is enforced or this is a click-to-call,
		// keep only the chattable persons
		if (!enforceSameCommunity && !"c2c".equals(callType))
		{
		    // Persons PeopleUtil does not consider chattable are dropped. For a single person a
		    // dialog explains why and null is returned, using the external text when that person
		    // is external. For groups, each dropped person gets a status entry with a reason.
		    Person[] chattablePeople = PeopleUtil.getChattablePersons(tmpPeopleToCall);

		    if (chattablePeople.length != tmpPeopleToCall.length) {
				if (curPeopleToCall.length == 1) {
					String warning = Messages.tooltip_cannot_chat;
					if (curPeopleToCall[0].isExternal()) {
						warning = Messages.cannot_call_external;
					}
					MessageDialog.openInformation(null, Messages.cannot_call_title, warning);
					return null;
				} else {
					filterCallableList(tmpPeopleToCall, chattablePeople, uncallablePeople);
				}
		    }
		    tmpPeopleToCall = chattablePeople;
		}

		List<PersonInternal> callablePeople = new ArrayList<PersonInternal>();
		for (int i = 0; i < tmpPeopleToCall.length; i++) {
			Person currentPerson = tmpPeopleToCall[i];

			boolean okToCall = true;

			// Check for matching product versions
			if (!"c2c".equals(callType)) {
				// Version gate for non-c2c calls: a missing "com.ibm.st.cap.prodVersion" value,
				// "unknown", or a version starting with "8.0" excludes the person. Example:
				// "8.0.2" is excluded while "9.0.1" passes.
				boolean matchingVersions = true;
				String curVersion = ((PersonInternal) currentPerson)
						.getCapablityValue("com.ibm.st.cap.prodVersion");
				if (curVersion == null || curVersion.startsWith("8.0") || curVersion.equals("unknown")) {
					matchingVersions = false;
				}

				if (!matchingVersions) {
					okToCall = false;
					if (curPeopleToCall.length == 1) {
						MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
								Messages.incompatible_version, Messages.bind(
										Messages.person_incompatible_version_msg, currentPerson
												.getDisplayName()));
						return null;
					}

					uncallablePeople.add(new NwayPersonStatus((PersonInternal) currentPerson,
							Messages.bind(Messages.person_incompatible_version_msg, currentPerson
									.getDisplayName())));
				}
			} // if version check

			// Check that person has voicechat or video chat capability
			if (okToCall) {
				// Then the capability check through canCall. For a single person the dialog shows
				// but nothing is recorded, so callablePeople stays empty and the method ends with
				// null.
				okToCall = TelephonyUtil.canCall(currentPerson, callType);
				if (!okToCall) {
					if (curPeopleToCall.length == 1) {
						MessageDialog.openInformation(null, Messages.cannot_call_title,
								Messages.cannot_participate_warning);
					} else {
						String tooltip = Messages.bind(Messages.no_voice_or_video, currentPerson
								.getDisplayName());
						// Statuses 3 and 8 replace the generic no-voice-or-video tooltip with the
						// do-not-disturb one.
						if ((currentPerson.getStatus() == 3)
								|| (currentPerson.getStatus() == 8)) {
							tooltip = Messages.bind(Messages.person_to_call_is_dnd_title,
									currentPerson.getDisplayName());
						}
						uncallablePeople.add(new NwayPersonStatus((PersonInternal) currentPerson,
								tooltip));
					}
				}
			}

			// Check that person is in the same community as the first callable person
			if (okToCall && !"c2c".equals(callType)) {
			    // For non-c2c calls all callable persons must share one community. When none is
			    // passed in, it is taken from the first person who passed the earlier checks.
			    // Example: A in c1, B in c2, C in c1 with a null caller community: A fixes c1, B
			    // is excluded, C is kept.
			    if (callerCommunityId == null) {
			        callerCommunityId = currentPerson.getCommunityId();
			    }

				if (!callerCommunityId.equals(currentPerson.getCommunityId())) { // check if this is in same community
					okToCall = false;
					uncallablePeople.add(new NwayPersonStatus((PersonInternal) currentPerson,
							Messages.diff_community));
				}
			}

			if (okToCall) {
				callablePeople.add((PersonInternal) currentPerson); // add to callable list
			}

		} // for loop

		// If anyone was excluded, the status dialog lists both groups; Cancel returns null and any
		// other button code continues with the callable persons.
		if (uncallablePeople.size() > 0) {
			NwayStatusDialog propertiesDialog = new NwayStatusDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), uncallablePeople, callablePeople);
			int selectedButton = propertiesDialog.open();

			switch (selectedButton) {
			case Window.OK:
				break; // go
			case Window.CANCEL:
				return null; // cancel
			}
		}

		// return the callable persons, or null if there are none
		tmpPeopleToCall = null;
		// Returns null rather than an empty array when nobody is left to call.
		if (callablePeople.size() > 0) {
			tmpPeopleToCall = callablePeople.toArray(new Person[callablePeople.size()]);
		}

		return tmpPeopleToCall;
	}

	/* Collect the status of the persons that were filtered out as not callable */
	private static void filterCallableList(Person[] curPeopleToCall, Person[] chattablePeople,
			List<NwayPersonStatus> uncallablePeople) {

		// For each original person not found, by equals, among the chattable ones, a reason is
		// picked. Status 0 gets the offline text and statuses 3 or 8 the do-not-disturb text.
		// External persons get the external text, and an internal person with no known reason gets
		// an empty tooltip plus an info log.
		for (int i = 0; i < curPeopleToCall.length; i++) {
			Person currentPerson = curPeopleToCall[i];

			boolean okToAdd = false;
			for (int j = 0; j < chattablePeople.length; j++) {
				if (currentPerson.equals(chattablePeople[j])) {
					okToAdd = true;
					break;
				}
			}

			if (!okToAdd) {
				String tooltip = "";

				if (currentPerson.getStatus() == 0) {
					tooltip = Messages.bind(Messages.IsOffline, currentPerson.getDisplayName());
				} else if ((currentPerson.getStatus() == 3)
						|| (currentPerson.getStatus() == 8)) {
					tooltip = Messages.bind(Messages.person_to_call_is_dnd_title, currentPerson
							.getDisplayName());
				} else if ((!(currentPerson.isExternal())) && (okToAdd == false)) {
					if (LOGGER.isLoggable(Level.INFO)) {
						LOGGER.log(Level.INFO, "No reason for user not being callable: "
								+ currentPerson.getDisplayName());
					}
				} else {
					tooltip = Messages.cannot_call_external;
				}
				uncallablePeople.add(new NwayPersonStatus((PersonInternal) currentPerson, tooltip));
			}
		}
	}

	/**
	 * Searches the contact list for the phone number (ignoring conference numbers)
	 * and creates a person for it. If no contact has the number, a person for an
	 * external number with a generated contact id is created.
	 *
	 * @param phoneNumber String
	 * @return Person
	 */
	public static Person createIPerson(String phoneNumber) {
		PeopleServiceInternal service = PeopleUtil.getPeopleService();

		String contactId = null;
		String contactName = null;
		String contactType = null;
		boolean foundContact = false;
		// Scans every contact and each of its numbers until the first match by isSamePhoneNumber;
		// numbers labelled with the conference type are skipped, so a conference number never
		// resolves to a contact.
		Iterator iterContact = ContactMgr.getInstance().getAllContacts().iterator();
		while (iterContact.hasNext() && (foundContact == false)) {
			Contact contact = (Contact) iterContact.next();
			java.util.List phoneNumbers = contact.getPhoneNumbers();
			Iterator iterPhone = phoneNumbers.iterator();
			while ((iterPhone.hasNext() && (foundContact == false))) {
				PhoneNumber tmpPhone = (PhoneNumber) iterPhone.next();
				if (TelephonyCoreUtil.isSamePhoneNumber(tmpPhone.getValue().trim(), phoneNumber.trim())) {
					if (tmpPhone.getLabel().equalsIgnoreCase(Messages.numtype_conf.trim()) == false) {
						contactName = contact.getName().trim();
						// A name whose only colon is its first character gets ": " and the dialled
						// number appended. Example: ":Desk" becomes ":Desk: 5550100".
						if (contactName.lastIndexOf(':') == 0) {
							contactName = contactName + ": " + phoneNumber;
						}
						contactId =contact.getContactId();
						contactType = tmpPhone.getLabel().trim();
						foundContact = true;
					}
				}
			}
		}
		// With no match the person is named after the number, typed as external, and given an id
		// from createExternalNumberContactId.
		if ((contactName == null) || (contactType == null) || (contactId == null)) {
			contactName = phoneNumber;
			contactType = Messages.external_num;
			contactId = TelephonyCoreUtil.createExternalNumberContactId();
		}
		// The display name is always overwritten, but directory info is added only when the person
		// has none, so an existing record keeps its directory entries.
		PersonInternal iPerson = service.getPerson(contactId,
				CommunityUtil.getDefaultCommunityId(), true);
		iPerson.setDisplayName(contactName);

		if (iPerson.getDirectoryInfo() == null) {
			DirectoryInfo iDirectoryInfo = new DirectoryInfoImpl();
			iDirectoryInfo.put("Name", contactName);
			iDirectoryInfo.put("Telephone", phoneNumber);
			iPerson.setDirectoryInfo(iDirectoryInfo);
		}

		// Mark the person as a telephone number contact
		iPerson.setIsTelephoneNumber(true);

		// Save the number of a known contact in the contact storage
		ContactStorage contactStorage = new ContactStorage();
		PhoneNumber tmpNumber = new PhoneNumber();

		// Only a number matched to a contact is written back to contact storage under its label;
		// external numbers are not stored.
		if (contactType.equalsIgnoreCase(Messages.external_num) == false) {
			tmpNumber.setLabel(contactType);
			tmpNumber.setValue(phoneNumber);
			contactStorage.addPhoneNumber(iPerson, tmpNumber);
		}

		return iPerson;
	}

	public static boolean canCallParticipants(Person[] participants, String callType) {

		// Every participant is checked even after one fails, so the FINE log lists each result.
		// The outcome is the AND of all, which is true for an empty array.
		boolean canCall = true;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < participants.length; i++) {
			boolean canCallThis = TelephonyUtil.canCall(participants[i], callType);
			canCall &= canCallThis;
			if (LOGGER.isLoggable(Level.FINE)) {
				sb.append(" " + participants[i].getDisplayName() + ",status=" + MessageEventConstants.mapPartnerStatusToText(participants[i].getStatus())
						+ ",canCall=" + Boolean.toString(canCallThis));
			}
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "canCallParticipants([" + sb.toString() + " ]," + callType + ")="
					+ Boolean.toString(canCall));
		}
		return canCall;
	}

	public static boolean canCall(Person person, String callType) {
		boolean canCall = false;
		boolean callable = true;

		if (person != null) {

			// When the call manager supports "sipUri" and the display name starts with "sip", the
			// person is callable whatever the status or type. Otherwise isCallable is combined
			// with a capability for the type: none for "c2c", "com.ibm.st.capVideoChat" for
			// "video", and "voiceChat" for any other type. A null person gives false.
			if (TelephonyCallHandler.getCallManager().isCapabilitySupported("sipUri")
					&& person.getDisplayName().startsWith("sip")) {

					canCall = true;

			} else {

				callable = isCallable(person.getStatus(), callType);

				if (callType.equals("c2c")) {
					canCall = callable; // C2C call
				} else if (callType.equals("video")) {
					canCall = (callable && ((PersonInternal) person)
							.isCapabilitySupported("com.ibm.st.capVideoChat"));
				} else {
					canCall = (callable && ((PersonInternal) person)
							.isCapabilitySupported("voiceChat"));
				}
			}

			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.log(Level.FINER, "canCall(" + person.getDisplayName() + ",status="
						+ MessageEventConstants.mapPartnerStatusToText(person.getStatus()) + ","
						+ callType + ")=" + Boolean.toString(canCall) + ",isCallable=" + callable);
			}
		}
		return canCall;
	}

	/**
	 * Try to match a Person in the contact storage and Sametime contact list to
	 * the passed telephone number. If found, return the person, else null.
	 *
	 * @param phoneNumber String
	 * @param excludeExternal when true, external persons without directory info are not matched
	 * @return PersonInternal
	 */
	public static PersonInternal getPersonFromPhoneNumber(String phoneNumber, boolean excludeExternal) {
		if (phoneNumber == null) {
			return null;
		}
		// A leading "tel:" is removed, so a tel URI and a bare number match the same stored entry.
		if(phoneNumber.startsWith("tel:")) {
			phoneNumber = phoneNumber.substring("tel:".length());
		}

		// Contact storage is searched first, then every known person in order. With directory
		// info, the "Telephone" entry decides and is remembered in the person's
		// "matchingPhoneNumber" data. Without it, a number remembered there earlier is compared,
		// unless excludeExternal rules out external persons. The first match wins.
		ContactStorage contactStorage = new ContactStorage();
		PersonInternal person = contactStorage.getPersonFromPhoneNumber(phoneNumber,
				excludeExternal);
		if (person != null) {
			return person;
		}

		Person[] persons = PeopleUtil.getPersons();
		for (int i = 0; i < persons.length; i++) {
			person = (PersonInternal) persons[i];

			DirectoryInfo di = person.getDirectoryInfo();
			if (di != null) {
				String number = (String) di.get("Telephone");
				if (TelephonyCoreUtil.isSamePhoneNumber(number, phoneNumber)) {
					person.setData("matchingPhoneNumber", number);
					return person;
				}
			} else {
				if (!excludeExternal || !person.isExternal()) {
					String number = (String) person.getData("matchingPhoneNumber");
					if (TelephonyCoreUtil.isSamePhoneNumber(number, phoneNumber)) {
						return person;
					}
				}
			}
		}

		return null;
	}

    /**
     * Try to match Persons in the contact storage and Sametime contact list to
     * the passed telephone number.
     *
     * @param phoneNumber String
     * @return the matching persons; empty if none match
     */
    public static List<PersonInternal> getMatchingPersonsFromPhoneNumber(String phoneNumber)
    {
      // Unlike getPersonFromPhoneNumber, every match is collected, storage results first, and
      // directory numbers match by substring on unformatted text. Example: if the query unformats
      // to "5550100" and a stored number to "15550100", it matches. Persons flagged as
      // telephone-number contacts are skipped, and no duplicates are removed between the two
      // sources.
      List<PersonInternal> result = new ArrayList<PersonInternal>();
      ContactStorage contactStorage = new ContactStorage();

      result.addAll(contactStorage.getMatchingPersonsFromPhoneNumber(phoneNumber));

      String unformattedNumber = TelephonyCoreUtil.unformatPhoneNumber(phoneNumber);

      Person[] persons = PeopleUtil.getPersons();

      for (int i = 0; i < persons.length; i++)
      {
          PersonInternal person = (PersonInternal) persons[i];

          if (person.isTelephoneNumber() == false) // Not a phone call contact
          {
            DirectoryInfo di = person.getDirectoryInfo();
            if (di != null)
            {
              String number = (String) di.get("Telephone");

              if (number != null)
              {
                String unformattedStoredNumber = TelephonyCoreUtil.unformatPhoneNumber(number);

                if (unformattedStoredNumber.indexOf(unformattedNumber) >= 0)
                {
                  // Each matched person keeps the directory number that matched, for later display
                  // or lookup.
                  person.setData("matchingPhoneNumber", number);

                  result.add(person);
                }
              }
            }
          }
      }

      return result;
    }

	/**
	 * Posts a ManyToManyCreate message event to join the given place.
	 *
	 * @param placeID
	 * @param communityID
	 * @param displayName
	 * @param contactIDs array
	 */
	public static void joinPlace(String placeID, String communityID, String displayName, String[] contactIDs) {
		// Optional display name and invite list are set only when non-null, so handlers see them
		// absent rather than null. The event goes to the MessageProcessor after the FINEST trace
		// of place, community and invitees is built.
		MessageEvent mexevt = new MessageEvent(MessageEventConstants.ManyToManyCreate);
		mexevt.setProperty("connectionUID", communityID);
		if (displayName != null) {
			mexevt.setProperty("displayName", displayName);
		}
		mexevt.setProperty("placeID", placeID);
		if (contactIDs != null) {
			mexevt.setProperty("inviteList", contactIDs);
		}
		if (TLOGGER.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder();
			sb.append("placeId=" + placeID);
			sb.append(",communityId=" + communityID);
			if (contactIDs != null) {
				sb.append(",contactIDs[");
				for (int k = 0; k < contactIDs.length; k++) {
					sb.append(contactIDs[k]);
					if (k + 1 == contactIDs.length) {
						sb.append("]");
					} else {
						sb.append(",");
					}
				}
			}
			TLOGGER.logp(Level.FINEST, CNAME, "joinPlace", sb.toString());
		}
		MessageProcessor.getInstance().postMessageEvent(mexevt);
	}
	public static void chatWith(Person person, String conversationID) {
		// The IM conversation event addresses the partner by contact id, community and person id;
		// conversationID is optional and omitted when null.
		MessageEvent mexevt = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
		if (conversationID != null) {
			mexevt.setProperty("conversationID", conversationID);
		}
		mexevt.setProperty("partnerID", person.getContactId());
		mexevt.setProperty("connectionUID", person.getCommunityId());
		mexevt.setProperty("partnerUID", person.getId());
		MessageProcessor.getInstance().postMessageEvent(mexevt);

	}

    public static void sendEmailTo(Person[] persons) {
        // Uses the group action registered under the send-email id, clearing its groups so only
        // these persons are addressed; nothing happens if that action is not registered.
        PeoplePlugin pplugin = PeoplePlugin.getDefault();
        GroupAction sendemail = pplugin
                .getGroupAction("com.ibm.collaboration.realtime.imhub.actions.SendEmailAction");
        if (sendemail != null) {
            sendemail.setGroups(null);
            sendemail.setPersons(persons);
            sendemail.run();
        }
    }

    public static boolean isMailAddressAvailable(PersonInternal person) {
        boolean isAvailable = false;
        // With no community logged in, availability depends only on the person having an email.
        // Otherwise the text after the first comma of the community's server version is parsed and
        // must be at least 7500. Example: "x,7501" gives 7501 and true; with no comma, indexOf
        // returns -1 and the whole string is parsed. Parse errors or a missing community end in
        // false.
        if (!CommunityUtil.isAnyCommunityLoggedIn()) {
            if (person!=null && PeopleInternalUtil.getEmail(person)!=null)
                isAvailable = true;
        } else {
            CommunityInternal community = CommunityUtil.getCommunity(person
                    .getCommunityId());
            try {
                String versionNumber = community.getServerVersion();
                if (!"unknown".equals(versionNumber)) {
                    int version = Integer
                            .parseInt(versionNumber.substring(versionNumber
                                    .indexOf(",") + 1));
                    if (version >= 7500) {
                        isAvailable = true;
                    }
                }
            } catch (Exception e) {
                // no usable server version; treat email as not available
                isAvailable = false;
            }
        }
        return isAvailable;
    }

	/**
	 * Synchronized on the class so concurrent loads run one after another. The call service is
	 * obtained from ServiceHub before TelephonyCallHandler starts listening. Any Throwable is
	 * logged and swallowed, leaving telephony unloaded.
	 */
	public static synchronized void loadTelephonyServices() {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, LogMessages.loading_telephony_service);
		}

		try {
			ServiceHub.getService(CallServiceProvider.SERVICE_TYPE);
			TelephonyCallHandler.startListening();
		} catch (Throwable t) {
			if (LOGGER.isLoggable(Level.SEVERE)) {
				LOGGER.log(Level.SEVERE, t.getMessage(), t);
			}
		}
	}

	/**
	 * Api to check if user is moderator of the call
	 * @param callId id of calls
	 * @return true or false
	 */
	public static boolean isModerator(String callId) {

		Call call;
		try {
			// False when the call id is unknown, the call has no local participant, or the lookup
			// throws.
			call = CallHandler.getCall(callId);
			if (call == null)
				return false;
			Participant local = call.getLocalParticipant();
			if (local == null) {
				return false;
			}
			return local.isModerator();
		} catch (TelephonyServiceException e) {
			//return false for any exception occur
			return false;
		}
	}

	public static void handleShutdown() {
		// Closes the invite dialog only while it exists with an undisposed shell; otherwise
		// shutdown does nothing here.
		if (_telephonyInviteDialog != null && _telephonyInviteDialog.getShell() != null
				&& !_telephonyInviteDialog.getShell().isDisposed()) {
			_telephonyInviteDialog.close();
		}
	}

    public static Person[] removeMyPerson(Person[] persons) {
        // Keeps the original order and drops every entry PeopleUtil.isMe reports as the local
        // user.
        List<Person> tmpList = new ArrayList<Person>();
        for (int i = 0; i < persons.length; i++) {
            if (!PeopleUtil.isMe(persons[i])) {
                tmpList.add(persons[i]);
            }
        }
        return tmpList.toArray(new Person[tmpList.size()]);
    }

	public static boolean exceedsMaxParticipants(String callId, int numParticipantsToAdd) {
		// Counts active participants, not just connected ones, before applying the limit.
		Person[] connectedParticipants = getActiveParticipants(callId, true);
		return exceedsMaxParticipants(callId, numParticipantsToAdd, connectedParticipants.length);
	}

	public static boolean exceedsMaxParticipants(String callId, int numParticipantsToAdd, int activeParticipants) {
		// With a known call, existing plus new participants are compared with that call's limit.
		// Without one, only the new count is compared with the audio provider for the preferred
		// endpoint, and with no provider the limit stays Integer.MAX_VALUE. The test is strict: 3
		// active plus 1 new against a limit of 4 is allowed, plus 2 is not.
		int totalNum = 0;
		int maxNumberParticipants = Integer.MAX_VALUE;
		Call call = CallHandler.getCall(callId);
		if (call != null) {
			maxNumberParticipants = getMaxNumberParticipants(call);
			totalNum = numParticipantsToAdd + activeParticipants;
		} else {
			totalNum = numParticipantsToAdd;
			ServiceProvider provider = ServiceProviderUtil.getAudioServiceProvider(EndpointManager.getPreferredEndpoint(), null);
			if (provider != null) {
				maxNumberParticipants = provider.getMaximumAudioParticipants();
			}
		}
		
		return totalNum > maxNumberParticipants;
	}

    public static Person[] getConnectedParticipants(String callId) {
    	return TelephonyUtil.getCallParticipants(callId, true, true);
    }

    public static Person[] getActiveParticipants(String callId, boolean includeActiveParticipantsOnly) {
    	return TelephonyUtil.getCallParticipants(callId, includeActiveParticipantsOnly, false);
    }

    /**
     * Returns the persons behind an active call's participants, or an empty array for an unknown
     * or inactive call or a service exception. When filtering, connectedOnly keeps participants
     * that are connected, otherwise those that are active. Participants must be
     * ParticipantInternal.
     */
    private static Person[] getCallParticipants(String callId, boolean includeActiveParticipantsOnly, boolean connectedOnly) {

        try {
            Call call = CallHandler.getCall(callId);
	        if (call != null && call.isActive()) {
	            List participants = call.getParticipants();
	            if (includeActiveParticipantsOnly) {
	                List filteredParticipants = new ArrayList();
	                for (int i = 0; i < participants.size(); i++) {
	                    ParticipantInternal participant = (ParticipantInternal) participants.get(i);
	                    if (connectedOnly) {
	                        if (participant.isConnected()) {
	                            filteredParticipants.add(participant);
	                        }
	                    }
	                    else {
	                        if (participant.isActive()) {
	                            filteredParticipants.add(participant);
	                        }
	                    }
	                }

	                participants = filteredParticipants;
	            }

	            Object[] pparticipants = participants.toArray();
	            Person[] iparticipants = new Person[pparticipants.length];
	            for (int i = 0; i < iparticipants.length; i++) {
	                iparticipants[i] = ((ParticipantInternal) pparticipants[i]).getPerson();
	            }

	            return iparticipants;
	        }
        } catch (TelephonyServiceException e) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }

        return new Person[0];
    }

    public static boolean isAllFromSameCommunity(Person[] persons) {

    	// The first person's community is the reference; the loop keeps going after a mismatch,
    	// but the result is already fixed at false. An empty array gives true.
    	String cId = null;
    	boolean result = true;

    	for (int i = 0; i < persons.length; i++) {
    		if (cId == null) {
    			cId = persons[i].getCommunityId();
    		}
    		boolean sameAsPrevius = cId.equals(persons[i].getCommunityId());
    		result = result & sameAsPrevius;
    	}

    	return result;
    }

    public static VideoResolution getVideoResolution() {
        return getVideoResolution(null);
    }

    public static VideoResolution getVideoResolution(String callId) {

        // Without a call id the preference size is looked up with no call; the point's x becomes
        // the width and y the height.
        Call call = callId == null ? null : CallHandler.getCall(callId);
        Point preferredVideoSize = Preferences.getPreferredVideoClientAreaSize(call);
        VideoResolution videoResolution = DeviceFactoryInternal.getInstanceInternal().createVideoResolution();
        videoResolution.setWidth(preferredVideoSize.x);
        videoResolution.setHeight(preferredVideoSize.y);

        return videoResolution;
    }

    public static String getExternalServiceProviderId(String communityId) {
		// The two built-in providers map to null, while any other id is returned as is, so a
		// non-null result always means an external provider.
		String serviceProviderId = getServiceProviderId(communityId, null);
		if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProviderId) && !"com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProviderId)) {
			return serviceProviderId;
		}
		return null;
    }

    /**
     * Return the ID of the service provider to use for the community and call type.
     */
    public static String getServiceProviderId(String communityId, String callType) {
        // when internal A/V is forced, always use the internal conferencing provider
        if(isForceInternalAV()) {
            // Forced internal A/V bypasses every endpoint and provider lookup below.
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("isForceInternalAV is true, returning " + "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService" + " for community " + communityId + " and call type " + callType);
            }
            return "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
        }

    	String serviceProviderId = null;
    	EndpointDescriptor endpoint = EndpointManager.getPreferredEndpoint();
        // With neither call type nor endpoint, the provider ids registered for the community are
        // scanned. The last one, in the set's iteration order, that lacks the internal prefix is
        // returned. This path applies no default and may return null.
        if (callType == null && endpoint == null) {
            Set foundTableContents = TelephonyCallHandler.getServiceProviderIds(communityId);
            if (foundTableContents != null) {
            	for (Iterator iterator = foundTableContents.iterator(); iterator.hasNext();) {
            		String serviceId = (String) iterator.next();
            		// the last non-internal provider wins
            		if ((serviceId != null) && (serviceId.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX) == false)) {
            			serviceProviderId = serviceId;
            		}
            	}
            }

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("No call type and no endpoint, returning " + serviceProviderId + " for community " + communityId);
            }
            return serviceProviderId;
        }

        if (endpoint != null && endpoint.isComputer() == false) { // endpoint != computer
        }

        // Otherwise video uses the video provider for the endpoint. Other types use the sti
        // service when SUT is on and the endpoint address is a tel URI, else the audio provider
        // for the endpoint. A null result falls back to the conferencing service id.
        if (callType != null && callType.equals("video")) {
            serviceProviderId = ServiceProviderUtil.getVideoServiceProviderId(endpoint);
        } else {
            // If user is sut/sutlite then choose correct provider
            if (CommunityAdapter.isSUTEnabled()
                    && endpoint != null && TelephonyCoreUtil.isTelUri(endpoint.getAddressUri())) {
            	// we have a telephone address as end point, so we will always choose the STI provider.
                serviceProviderId = "com.ibm.collaboration.realtime.telephony.sti.service";
            } else {
                serviceProviderId = ServiceProviderUtil.getAudioServiceProviderId(endpoint);
            }
        }

        if (serviceProviderId == null) {
        	serviceProviderId = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Returning " + serviceProviderId + " for community " + communityId + " call type " + callType + " and endpoint " + endpoint);
        }

        return serviceProviderId;
    }

    /** Return the community at which an external service provider is connected;
     * returns the first external provider's community */
    public static String getExternalServiceProviderCommunityId() {
        // The first community in the set's iteration order whose provider is external wins; the
        // loop continues but later matches are ignored, and null means none.
        String communityId = null;

        Set communities = TelephonyCallHandler.getCommunitiesWithServiceProviders();
        if (communities != null) {
            for (Iterator iterator = communities.iterator(); iterator.hasNext();) {
				String community = (String) iterator.next();

				String serviceProviderId = getExternalServiceProviderId(community);
				if (serviceProviderId != null) {
                    if (communityId == null) {
                        communityId = community;
                    }
                }
			}
        }

        return communityId;
    }


    /** Return the properties of the first external service provider found, or null */
    public static Properties getExternalServiceProviderProperties() {
		// Returns the properties of the first non-built-in provider met while walking communities
		// and their provider ids in set order; those properties may themselves be null.
		Set communities = TelephonyCallHandler.getCommunitiesWithServiceProviders();
        if (communities != null) {
            for (Iterator iterator = communities.iterator(); iterator.hasNext();) {
				String community = (String) iterator.next();

	            Set mapSetButinEntries = TelephonyCallHandler.getServiceProviderIds(community);
	            if (mapSetButinEntries != null) {
	            	for (Iterator iterator2 = mapSetButinEntries.iterator(); iterator2.hasNext();) {
						String serviceProviderId = (String) iterator2.next();
						if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProviderId) && !"com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProviderId)) {
		                    return TelephonyCallHandler.getProperties(community, serviceProviderId);
						}
					}
	            }
            }
        }
		return null;
    }

    public static Map<String, Properties> getAllServiceProviderProperties() {

	// Keyed by provider id alone, so a provider registered in several communities keeps the
	// properties of the last community iterated; null properties are stored as null values.
	Set communities = TelephonyCallHandler.getCommunitiesWithServiceProviders();
	Map<String, Properties> unifiedProperties=new HashMap<String, Properties>();

	if (communities != null) {
            for (Iterator iterator = communities.iterator(); iterator.hasNext();) {
				String community = (String) iterator.next();

	            Set mapSetButinEntries = TelephonyCallHandler.getServiceProviderIds(community);
	            if (mapSetButinEntries != null) {
	            	for (Iterator iterator2 = mapSetButinEntries.iterator(); iterator2.hasNext();) {
						String serviceProviderId = (String) iterator2.next();
		                        Properties props = TelephonyCallHandler.getProperties(community, serviceProviderId);
			                unifiedProperties.put(serviceProviderId, props);
	            	}
	            }
            }
        }
		return unifiedProperties;
    }


	public static boolean isDNDInviteOthersAllowed(CallWindow cw) {
		// A missing window, call or call id, an inactive call, or a local participant that is
		// absent or not "connected" gives false. An exception while reading the local participant
		// is ignored, and the rest of the decision is left to ActionUtils.
		if (cw == null) {
			return false;
		}
		Call call = cw.getCall();
		if (call == null) {
			return false;
		}
		if (call.getId() == null) {
			return false;
		}
		if (!call.isActive()) {
			return false;
		}
		Participant lp = null;
		try {
			lp = call.getLocalParticipant();
			if (lp == null) {
				return false;
			}
			if (!"connected".equals(lp.getStatus().getStatus())) {
				return false;
			}
		} catch (TelephonyServiceException e1) {
		}
		// ActionUtils gets the connected head count from the window helper and the limit from
		// getMaxNumberParticipants, together with the conference and pause state.
		int numConnected = cw.getHelper().getConnectedPeople().length;
		return ActionUtils.isInviteOthersAllowed(call, lp, call.isConferenceCall(), numConnected, TelephonyUtil.getMaxNumberParticipants(call),
				cw.isCallPaused());
	}

	public static int getMaxNumberParticipants(Call call) {
		// Falls back to 2 when the call options carry no properties or no "ServiceProviderId".
		// Otherwise the provider's limit is used, for the community of the first participant and
		// the call's video and telephone flags.
		String communityId = getCommunityIdOfFirstCallParticipant(call);
		int maxNumberParticipants = 2;

		Properties props = null;
		props = call.getCallOptions().getProperties();
		if (props == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Call options properties are null. Setting the max number of participants for this call as 2");
			}
			return maxNumberParticipants;
		}
		String serviceProviderId = props.getProperty("ServiceProviderId");
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "Service Provider id from call options is:" + serviceProviderId);
		}
		if (serviceProviderId == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Service Provider id from call options is null. Setting the max number of participants for this call as 2");
			}
			return maxNumberParticipants;
		}

		return TelephonyUtil.getMaxNumberParticipants(communityId, serviceProviderId, call.isVideoCall(), call.isTelephoneCall());
	}

	public static int getMaxNumberParticipants(String communityId, String serviceProviderId, boolean isVideoCall, boolean isC2CCall) {

		// With no provider id, one is chosen for a call type derived from the flags; video is
		// assigned last, so both flags true gives "video".
		if (serviceProviderId == null) {
		String callType = "voice";
			if (isC2CCall) {
				callType = "c2c";
			}
			if (isVideoCall) {
				callType = "video";
			}
			serviceProviderId = getServiceProviderId(communityId, callType);
		}

		int maxNumberParticipants = Integer.MAX_VALUE;

		// The built-in A/V provider in a community without multipoint calls is capped at 2; other
		// providers give their video or audio maximum. With no provider the result is
		// Integer.MAX_VALUE, which exceedsMaxParticipants never exceeds.
		ServiceProvider provider = ServiceProviderUtil.getServiceProvider(serviceProviderId, communityId);
		if (provider != null) {
			// Check if ST A/V multi party is allowed or not
			if(provider.isSametimeAudioVideoProvider() && !CommunityAdapter.isAllowMultipointCalls(communityId)) {
				maxNumberParticipants = 2;
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.log(Level.FINER, "Multi-point calls not allowed for this community, seting max participants to 2");
				}
			} else {
				if (isVideoCall) {
					maxNumberParticipants = provider.getMaximumVideoParticipants();
				} else {
					maxNumberParticipants = provider.getMaximumAudioParticipants();
				}
			}
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Max participants for " + serviceProviderId + " is " + maxNumberParticipants);
			}
		} else {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "No service provider found, returning default value of " + maxNumberParticipants);
			}
		}
		return maxNumberParticipants;
	}

	public static void disconnectCallWindows(String communityId, final List<CallWindow> cwList) {
		// Because && binds tighter than ||, this returns early for a null community, or when a
		// telephony service community exists and differs from the given one. With no telephony
		// service community configured, any non-null community proceeds.
		if (communityId==null || CommunityAdapter.getTelephonyServiceCommunityId()!=null && !communityId.equals(CommunityAdapter.getTelephonyServiceCommunityId())) {
			if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine(LogMessages.disconnectCallWindowsNoCommunityId);
                        }
                        return;
		}
		boolean ending = false;
		// Connected windows using a computer device in that community have their call ended and
		// are marked disconnected, even if ending throws. Every other window gets missed-call UI
		// updates queued on the display thread.
		for (final CallWindow cw : cwList) {
			if (cw == null) {
				continue;
			}
			ParticipantInternal lp = cw.getHelper().getLocalParticipant();
			String cwCommunityId = null;
			if (lp != null && lp.getPerson()!=null) {
				cwCommunityId = lp.getPerson().getCommunityId();
			}
			else {
				// we can get here for inbound calls where there is no LP yet, so just assume default community
				cwCommunityId  = CommunityAdapter.getTelephonyServiceCommunityId();
			}
			// only interested in connected call windows
			if (cw.isConnected() && cw.getDeviceInUse() != null && cw.getDeviceInUse().isComputer() && (communityId.equals(cwCommunityId))) {
				try {
					cw.getCall().endCall();
				} catch (TelephonyServiceException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
				cw.setConnected(false);
				ending = true;
			} else {
				DisplayLoop.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						CallWindowHandler.handleMissedCallUIUpdates(cw, true);
					}
				});
			}
		}
		if (ending) {
			// One warning covers the whole batch. While the modal warning runs its own event loop,
			// another queued batch sees the flag set and skips its dialog.
			DisplayLoop.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (_disconnectMsgDisplayed == false) {
						_disconnectMsgDisplayed = true;
						MessageDialog.openWarning(null, Messages.network_connection_failed, Messages.call_dropped_loss_of_network);
						_disconnectMsgDisplayed = false;
					}
				}
			});
		}

		// Toolbars of all open call windows are refreshed afterwards so their actions reflect the
		// dropped calls.
		if (CallWindowHandler.getAllOpenCallWindows() != null) {
			updateAllOpenWindows();
		}
	}

	public static void updateAllOpenWindows() {
		// Each open window's toolbar refresh is queued separately on the display thread, updating
		// "enabled" state first and then "image".
		Enumeration enumVal = CallWindowHandler.getAllOpenCallWindows().elements();
		while (enumVal.hasMoreElements()) {

			final CallWindow callWindow = (CallWindow) enumVal.nextElement();

			if (callWindow != null) {
				DisplayLoop.getDisplay().asyncExec(new Runnable() {
					public void run() {

						CallActionToolBar callActionToolBar = callWindow.getCallActionToolBar();
						if (callActionToolBar != null) {

							// Get callActionToolBar to update all actions
							callActionToolBar.updateAllCallActions("enabled");
							callActionToolBar.updateAllCallActions("image");
						}
					}
				});
			}
		}
	}
    public static boolean isValidAudioCallSelection(Person[] callees) {
    	boolean result = false;

    	String callType = null;
    	// Null, empty or null-first input is invalid. The first callee's community selects the
    	// audio provider, and with no preferred endpoint that provider's audio endpoint is used. A
    	// telephone call is then validated as "c2c", anything else as "voice". No provider means
    	// invalid.
    	if (callees != null && callees.length != 0 && callees[0] != null) {
    		String communityId = callees[0].getCommunityId();
    		EndpointDescriptor endpoint = EndpointManager.getPreferredEndpoint();
    		ServiceProvider provider = ServiceProviderUtil.getAudioServiceProvider(endpoint, communityId);
    		if (provider != null) {
    			if (endpoint == null) {
    				endpoint = EndpointManager.getAudioEndpoint(provider.getId(), communityId);
    			}
    			if (ServiceProviderUtil.isTelephoneCall(provider.getId(), communityId, callees, endpoint)) {
    				callType = "c2c";
    			}
    			else {
    				callType = "voice";
    			}
    		}
    		if (callType != null) {
    			result = isValidCallSelection(callees, callType);
    		}
    		return result;
    	}
    	return false;
    }

	public static boolean isValidCallSelection(Person[] callees, String callType) {
    	boolean result = false;
    	// Everything depends on the IM service being available; without it, or with no usable
    	// first callee, the result is false.
    	if (CommunityAdapter.isImServiceAvailable()) {

	    	String callerCommunityId = null;
	    	if (callees != null && callees.length != 0 && callees[0] !=null) {
	    		callerCommunityId = callees[0].getCommunityId();

	    		// "c2c" needs telephony allowed, while video and voice need the caller community
	    		// to allow video chat or voice chat.
	    		if ((callType != null) && callType.equals("c2c")) {
	    			if (CommunityAdapter.isAllowTelephony() == false) {
	    				return false;
	    			}
	    		}
	    		if (callerCommunityId != null) {
	    			if (callType != null) {
	    				if ("video".equals(callType)) {
		    				if (CommunityAdapter.isAllowVideoChat(callerCommunityId) == false) {
		    					return false;
		    				}
	    				}
	    				else if (("voice".equals(callType))) {
		    				if (CommunityAdapter.isAllowVoiceChat(callerCommunityId) == false) {
		    					return false;
		    				}
	    				}
	    			}
	    		}
	    		// A selection made only of the local user is rejected.
	    		if (callees.length == 1 && callerCommunityId!=null) {
		    		PersonInternal me = PeopleUtil.getLocalPerson(CommunityUtil.getCommunity(callerCommunityId));
	    			if (me!=null && me.equals(callees[0])) { // don't show call if you are the only one in the group
	    				return false;
	    			}
	   			}

	    		// With an internal conferencing provider, voice calls need at least one other
	    		// callee online. Video calls need the same unless SUT lite is enabled.
	    		PersonInternal me = PeopleUtil.getLocalPerson(CommunityUtil.getCommunity(callerCommunityId));
	    		if (me != null) {
					EndpointDescriptor endpoint = EndpointManager.getPreferredEndpoint();
		    		if ("voice".equals(callType)) {
		    			// If internal audio provider then make sure at least one call partner is online
		    			String id = ServiceProviderUtil.getAudioServiceProviderId(endpoint);
		    			if (id != null && ServiceProviderUtil.isInternalConferencingProvider(id) && isAtleastOneNonLocalUserOnline(callees, me) == false) {
		    				return false;
		    			}
					}
		    		else if ("video".equals(callType)) {
		    			// If internal video provider then make sure at least one call partner is online
						String id = ServiceProviderUtil.getVideoServiceProviderId(endpoint);
						if (id != null && !TelephonyCoreUtil.isSutLiteEnabled() &&
								ServiceProviderUtil.isInternalConferencingProvider(id)) {
							if((isAtleastOneNonLocalUserOnline(callees, me) == false)) {
								return false;
							}
						}
		    		}
				}

	    		// A null call type passes only when voice chat or telephony is allowed at all; any
	    		// named type that got this far passes.
	    		if (callType == null) {
	    			if (CommunityAdapter.isAllowVoiceChat() || CommunityAdapter.isAllowTelephony()) {
	    				result = true;
	    			}
	    		}
	    		else {
	    			result = true;
	    		}
	    	}
    	}
    	return result;
	}

	/**
	 * Verify for local user that at least one other participant is online
	 * @param participants - Person[]
	 * @param localMe - Person
	 * @return
	 */
	private static boolean isAtleastOneNonLocalUserOnline(Person[] participants, Person localMe) {
		// Only callees PeopleUtil reports online count, and the local user never does; an empty
		// array gives false.
		boolean atleastOneUserOnline = false;
		for (int i = 0; i < participants.length; i++) {
			if (PeopleUtil.isOnline(participants[i])) {
				if (localMe.equals(participants[i]) == false) {
					atleastOneUserOnline = true;
					break;
				}
			}
		}
		return atleastOneUserOnline;
	}

	/**
	 * Registers an action to run when the given key is pressed with the given
	 * modifiers anywhere in the application. Newest handlers are tried first.
	 * @return the id used to remove the handler again
	 */
	public static synchronized String addGlobalKeyHandler(Action action, int modifier, int keyCode) {
		// Inserted at index 0, so the newest handler is tried first and shadows older ones on the
		// same keys. The filter is installed on the default Display only when the first handler
		// arrives. Both methods synchronize on the class to keep list and filter consistent. The
		// returned id is needed to remove the handler.
		GlobalKeyAction keyAction = new GlobalKeyAction(action, modifier, keyCode);
		_globalKeyHandlerList.add(0, keyAction);
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("Adding global key handler for " + action.getClass() + " with id " + keyAction.getId());
		}
		if (_globalKeyListener == null) {
			_globalKeyListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Each handler records in _doit whether it matched, and the walk stops after
					// the first match, so at most one action runs per key press; the SWT event
					// itself is not consumed.
					for (Iterator<GlobalKeyAction> iter = _globalKeyHandlerList.iterator(); iter.hasNext();) {
						GlobalKeyAction handler = iter.next();
						handler.handleEvent(event);
						if (_doit) {
							break;
						}
					}
				}
			};
			LOGGER.finer("Adding filter for global key handler");
			Display.getDefault().addFilter(SWT.KeyDown, _globalKeyListener);
		}
		return keyAction.getId();
	}

	public static synchronized void removeGlobalKeyHandler(String id) {
		int i = 0;
		// Only the first handler with the id is removed, and an unknown id removes nothing. When
		// the list becomes empty the filter is taken off and cleared, so the next add installs it
		// again.
		while (i < _globalKeyHandlerList.size()) {
			GlobalKeyAction keyAction = _globalKeyHandlerList.get(i);
			if (!keyAction.getId().equals(id)) {
				i++;
				continue;
			}
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Removing global key handler " + keyAction.action.getClass() + " with id " + id);
			}
			_globalKeyHandlerList.remove(i);
			break;
		}
		if (_globalKeyHandlerList.isEmpty() && _globalKeyListener != null) {
			LOGGER.finer("Removing filter for global key handler");
			Display.getDefault().removeFilter(SWT.KeyDown, _globalKeyListener);
			_globalKeyListener = null;
		}
	}

	private static class GlobalKeyAction implements Listener {
		private Action action;
		private String id;
		private int modifier;
		private int keyCode;

		GlobalKeyAction(Action action, int modifier, int keyCode) {
			this.action = action;
			this.modifier = modifier;
			this.keyCode = keyCode;
			// The id is the action id plus the current milliseconds. Two registrations of one
			// action in the same millisecond share an id, and removal then takes the first, newer
			// one.
			id = action.getId() + ":" + System.currentTimeMillis();
		}

		@Override
		public void handleEvent(Event event) {
			// Matches when the key code is equal and every requested modifier bit is held; extra
			// modifiers are allowed, so Ctrl+Shift+key matches a Ctrl handler. A match sets _doit
			// even when the action is disabled, so a disabled newer handler still stops older
			// ones.
			if (event.keyCode == keyCode && (event.stateMask & modifier) == modifier) {
				_doit = true;
				if (action.isEnabled()) {
					action.run();
				}
			}
			else {
				_doit = false;
			}
		}

		public String getId() {
			return id;
		}
	}

	/**
     * Returns the community id of the first person, or null if there is none.
     * @param nwayPersons
     */
    public static String getCommunityIdFirstPerson(Person[] nwayPersons) {

    	String callCreatorCommunityId = null;
    	if (nwayPersons != null && nwayPersons.length > 0) {
    		// Null for a null or empty array; only the first person is consulted.
    		callCreatorCommunityId = nwayPersons[0].getCommunityId();
    	}

    	return callCreatorCommunityId;
    }

    private static String getCommunityIdOfFirstCallParticipant(Call call) {
		String callCreatorCommunityId = null;

		try {
			// Null when there is no call or no participants, or when reading them throws, in which
			// case a warning is logged.
			if (call != null && call.getParticipants() != null) {
				if (call.getParticipants().size() > 0) {
					callCreatorCommunityId = ((ParticipantInternal) call.getParticipants().get(0)).getPerson().getCommunityId();
				}
			}
		} catch (TelephonyServiceException e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
		}

		return callCreatorCommunityId;
	}

	/**
	 * Method determines whether the Call Computer action
	 * should be visible for the user. The value is read once from the
	 * "showCallComputer" preference.
	 */
	public static boolean isShowCallComputer() {
		// Read once under the lock and then kept, so the preference store is consulted at most
		// once.
		synchronized (_showCallComputerSynchLock) {
			if (_showCallComputer == null ) {
	            _showCallComputer = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean(
	                    "showCallComputer");
	            if (LOGGER.isLoggable(Level.INFO)) {
	                final String fmt = LogMessages.show_call_computer;
	                LOGGER.info(NLS.bind(fmt, _showCallComputer));
	            }
			}
		}
		return _showCallComputer;
	}

	/**
	 * Method determines whether to show the dialog to enter
	 * a phone number if it is needed. In situations where user
	 * wants to call when the system knows that a phone number
	 * is needed and there is no phone number the dialog
	 * will be shown unless it gets suppressed by setting
	 * "hideMissingNumberError" preference value.
	 */
	public static boolean isHideMissingNumberError() {
		// Same lazy caching as isShowCallComputer but without a lock.
		if (_hideMissingNumberError == null) {
			_hideMissingNumberError = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("hideMissingNumberError");

			if (LOGGER.isLoggable(Level.INFO)) {
				final String fmt = "Hide missing number error {0}";
				LOGGER.info(NLS.bind(fmt, _hideMissingNumberError));
			}
		}

		return _hideMissingNumberError;
	}

	public static long getNumberLookupDelay() {
		if(_numberLookupDelay==null) {
			// Milliseconds used by isPhoneNumberRequiredDelay as its wait; 0 disables the lookup
			// and wait there.
			_numberLookupDelay = TelephonyUIPlugin.getDefault().getPreferenceStore().getLong("numberLookupDelay");

			if (LOGGER.isLoggable(Level.INFO)) {
				final String fmt = "Number lookup delay {0}";
				LOGGER.info(NLS.bind(fmt, _numberLookupDelay));
			}
		}

		return _numberLookupDelay;
	}

	/**
	 * <code>isRnaSupported</code> method indicates if the ring and no
	 * answer timeout capability is supported by the call manager.
	 *
	 * @return true if the capability is supported
	 */
	public static boolean isRnaSupported() {
		// False when there is no call manager yet; otherwise the "endpointRingNoAnswerTimeout"
		// capability decides.
		CallManager callManager = TelephonyCallHandler.getCallManager();
		if ((callManager != null)
				&& (callManager.isCapabilitySupported("endpointRingNoAnswerTimeout") == true)) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates if the ring and no answer timeout is supported for the given number.
	 * For SUT users it is only supported for telephone URIs.
	 * 
	 * @param phoneNumber - the address of the call
	 */
	public static boolean isRnaSupported(String phoneNumber) {
		// With SUT enabled, the address must also be a tel URI; without SUT only the capability
		// decides.
		if (CommunityAdapter.isSUTEnabled()) {
			if ((isRnaSupported() == false) || (TelephonyCoreUtil.isTelUri(phoneNumber)) == false) {
				return false;
			}
		}
		
		return isRnaSupported();
	}
	
	public static boolean isForceInternalAV() {
		return _forceInternalAV;
	}

	public static void setIsForceInternalAV(boolean forceInternalAV) {
		_forceInternalAV = forceInternalAV;
	}

    public static void divertToVoicemail(String callId, IncomingCallEvent incomingCallEvent, CallWindow callWindow) {
		final String MTAG= "divertToVoicemail";
		LOGGER.entering("TelephonyUtil", MTAG);

        // Without a voicemail endpoint the method returns at once and the incoming call is left as
        // it is.
        EndpointDescriptor  voicemailEndpoint = EndpointManager.getVoicemailEndpoint();

        // if there is no voicemail registered just exit
    	if(voicemailEndpoint==null)
    	{
    		return;
    	}


		LOGGER.log(Level.FINE, "Local User has Voicemail endpoint - label :"+voicemailEndpoint.getLabel()+", uri:"+voicemailEndpoint.getAddressUri());

		// The incoming event object is stored with put because it is not a string, next to the
		// voicemail address; together they become the options used to connect the incoming call.
		Properties properties = new Properties();

		properties.put("incomingCallEvent", incomingCallEvent);
        properties.setProperty("addressUri", voicemailEndpoint.getAddressUri());

		CallOptions callOptions = CallFactory.getInstance().createCallOptions();
		callOptions.setProperties(properties);
		try {
			// An existing listener for the call id is reused, else a new call-window listener is
			// created. With a window, the listener is added to its call before connecting; without
			// one, the call manager connects by call id. Failures are logged.
			CListener listener  = null;
			listener = CListener.getListener(callId);
			if( listener == null )
			{
				listener = new CallWindowCListener(callId);
			}

			if( callWindow != null ) {
				LOGGER.log(Level.FINE,"connecting call to voicemail where there is a call window");
				Call call = callWindow.getCall();
				call.addListener(listener);
				call.connectIncomingCall(callOptions);
			} else {
				LOGGER.log(Level.FINE,"connecting call to voicemail where there is no call window");
				TelephonyCallHandler.getCallManager().connectIncomingCall(callId, callOptions, listener);
		    }
		} catch (TelephonyServiceException e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
		}

		LOGGER.exiting("TelephonyUtil", MTAG);
	}

	public static String getTcspiProviderData() {
		return _tcspiProviderData;
	}

	public static void setTcspiProviderData(String providerData) {
		_tcspiProviderData = providerData;
	}

	public static Participant getOtherParticipant(Call call) throws TelephonyServiceException
	{
		// Only two-party calls have another participant; any other count gives null. The local
		// participant's id decides: if it equals the first entry's, the second is returned,
		// otherwise the first.
		if (call != null) {
			List participantList = call.getParticipants();
			if (participantList.size() != 2)
				return null;
			Participant p1 = (Participant) participantList.get(0);
			Participant lp = call.getLocalParticipant();
			if (lp.getId().equals(p1.getId()))
				return (Participant) participantList.get(1);
			return p1;
		} else {
			return null;
		}
	}

    /**
     * Checks if Call Actions should be visible.
     * @return true if telephony is allowed and, when VoiceChat is allowed too, the telephony UI is not hidden.
     */
    public static boolean isShowCallAction() {
    	// With voice chat off, telephony alone decides. With it on, the action is hidden when the
    	// telephony UI is hidden, and otherwise telephony decides. Example: voice on, UI shown,
    	// telephony off gives false.
    	if (CommunityAdapter.isAllowVoiceChat() == false) {
    		if (CommunityAdapter.isAllowTelephony() == true) {
        		return true;
    		}
    		else {
    			return false;
    		}
    	}
    	else if (TelephonyUIPlugin.isHideTelephonyUI()){
    		return false;
    	}
    	else if (CommunityAdapter.isAllowTelephony() == false) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }

    public static boolean isShowCallComputerAction() {
    	// Shown only with voice chat allowed; then shown when telephony is off or the preference
    	// asks for it.
    	boolean voiceEnabled = CommunityAdapter.isAllowVoiceChat();
    	if(!voiceEnabled) {
    		return false;
    	}
    	boolean telephonyEnabled = CommunityAdapter.isAllowTelephony();
    	boolean showCallComputer = isShowCallComputer();
    	return !telephonyEnabled || showCallComputer;
    }


	/**
	 * Determine if a call is using SUTLite conferencing service?
	 * @param call
	 * @return true/false
	 */
	public static boolean isSUTLiteCall(Call call) {
		// A call counts as SUTLite when its provider is the conferencing service and it is a
		// telephone call; the cast requires a CallInternal.
		if (call != null &&
				"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(((CallInternal)call).getServiceProvider().getId()) &&
				call.isTelephoneCall()) {
			return true;
		}
		return false;
	}


	/**
	 * Open telephony invite dialog to add participant to existing call
	 * @param persons - persons to be invited
	 * @param isVideoCall - to differentiate video and voice call dialog
	 */
	public static void openTelephonyInviteDialog(Person[] persons, boolean isVideoCall) {
		openTelephonyInviteDialog(persons, isVideoCall, null, null);
	}

	/**
	 * Open telephony invite dialog to add participant to existing call
	 * @param persons - persons to be invited
	 * @param isVideoCall - to differentiate video and voice call dialog
	 * @param connectButtonText - optional on some cases when person list is of 1
	 * @param headerMessage - if needed to set header message
	 */
	public static void openTelephonyInviteDialog(Person[] persons, boolean isVideoCall, String connectButtonText, String headerMessage) {

		// Same single-dialog rule as showInvite; the new dialog gets the persons, the video flag
		// and the optional button text and header, null values included.
		synchronized (_inviteDialogSynchLock) {
			if (_telephonyInviteDialog != null && _telephonyInviteDialog.getShell() != null) {
				_telephonyInviteDialog.getShell().setFocus();
			} else {
				_telephonyInviteDialog = new TelephonyInviteDialog(null, 0);
				_telephonyInviteDialog.setPersons(persons);
				_telephonyInviteDialog.setIsVideoCall(isVideoCall);
				_telephonyInviteDialog.setText(connectButtonText);
				_telephonyInviteDialog.setHeaderMessage(headerMessage);

				_telephonyInviteDialog.open();
				_telephonyInviteDialog = null;
			}
		}
	}

	/**
	 * Start a Sametime audio call with the persons using the computer endpoint.
	 * @param persons
	 */
	public static void startSTAudio(Person[] persons) {
		final String MTAG="startSTAudio";
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.entering(CNAME, MTAG, persons);
		}
		// Always uses the conferencing service and the softphone Computer endpoint. The call id
		// comes from the window listener, so properties and listener share it. A missing endpoint
		// becomes an empty address, and a call window opens only when startCall returns a call.
		String serviceProviderId = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
        String providerCommunityId = ServiceProviderUtil.getServiceProviderCommunityId(serviceProviderId, persons);
        EndpointDescriptor videoEndpoint = 
                EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
        CallWindowCListener windowHandler = new CallWindowCListener();
        String callId = windowHandler.generateCallId();
        Properties properties = CallUtil.createCallProperties(providerCommunityId, serviceProviderId, 
                            videoEndpoint == null? "" : videoEndpoint.getAddressUri(), callId);

        Call call;
        try {
            call = CallUtil.startCall(persons, videoEndpoint, false, false, windowHandler, new CallValidationHandlerImpl(), properties);
			if (call != null) {
				CallWindowHandler.openCallWindow(call);
			}
		} catch (TelephonyServiceException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.exiting(CNAME, MTAG, properties);
		}
	}

	/**
	 * Start Audio (PSTN of Sametime) call with persons
	 * @param persons
	 */
	public static void startAudioCall(Person[] persons) {
		final String MTAG="startAudioCall";
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.entering(CNAME, MTAG, persons);
		}
		EndpointDescriptor preferredEndpoint = EndpointManager.getPreferredEndpoint();

		// The provider follows the preferred endpoint, and getAudioProviderCommunityId picks the
		// community, with special handling for SIP trunk calls. A missing endpoint is replaced by
		// the provider's audio endpoint before the telephone-call decision.
		String serviceProviderId = ServiceProviderUtil.getAudioServiceProviderId(preferredEndpoint);
        String providerCommunityId = getAudioProviderCommunityId(serviceProviderId, persons);
        if (preferredEndpoint == null) {
            preferredEndpoint = EndpointManager.getAudioEndpoint(serviceProviderId, providerCommunityId);
        }
        boolean isTelephoneCall = ServiceProviderUtil.isTelephoneCall(serviceProviderId, providerCommunityId, persons, preferredEndpoint);
        CallWindowCListener windowHandler = new CallWindowCListener();
        String callId = windowHandler.generateCallId();
        Properties properties = CallUtil.createCallProperties(providerCommunityId, serviceProviderId, 
                            preferredEndpoint == null? "" : preferredEndpoint.getAddressUri(), callId);

        Call call;

        try {
        		 call = CallUtil.startCall(persons, preferredEndpoint, isTelephoneCall, false, windowHandler, new CallValidationHandlerImpl(), properties);
            if (call != null) {
    			CallWindowHandler.openCallWindow(call);
    		}
		} catch (TelephonyServiceException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.exiting(CNAME, MTAG, properties);
		}
	}

	public static void startVideoCall(Person[] persons) {
		final String MTAG="startVideoCall";
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.entering(CNAME, MTAG, persons);
		}
		// The endpoint is always the provider's video endpoint, not the preferred one. After the
		// window opens, its collapse area is hidden on the window found by the call id generated
		// above.
		String serviceProviderId = ServiceProviderUtil.getVideoServiceProviderId(EndpointManager.getPreferredEndpoint());
        String providerCommunityId = ServiceProviderUtil.getServiceProviderCommunityId(serviceProviderId, persons);
        EndpointDescriptor endpoint = EndpointManager.getVideoEndpoint(serviceProviderId, providerCommunityId);
        CallWindowCListener windowHandler = new CallWindowCListener();
        String callId = windowHandler.generateCallId();
        Properties properties = CallUtil.createCallProperties(providerCommunityId, serviceProviderId,
                                    endpoint == null ? "" : endpoint.getAddressUri(), callId);
        Call call;
        try {
			call = CallUtil.startCall(persons, endpoint, false, true, windowHandler, new CallValidationHandlerImpl(), properties);
			if (call != null) {
				CallWindowHandler.openCallWindow(call);
				CallWindowHandler.getCallWindow(callId).getCallActionBar().setCollapseButtonAreaVisible(false);
			}
		} catch (TelephonyServiceException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.exiting(CNAME, MTAG, properties);
		}
	}

	public static void startAudioCall(String phoneNumber) {
		final String MTAG="startAudioCall";
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.entering(CNAME, MTAG, phoneNumber);
		}
		// The number becomes a person through createIPerson, which may save it to contact storage.
		// The provider is chosen without an endpoint and the community without persons, and the
		// call is always started as a telephone call.
		Person _dial_person = createIPerson(phoneNumber);
        String serviceProviderId = ServiceProviderUtil.getAudioServiceProviderId(null);
        String providerCommunityId = ServiceProviderUtil.getServiceProviderCommunityId(serviceProviderId, null);
        EndpointDescriptor endpoint = EndpointManager.getAudioEndpoint(serviceProviderId, providerCommunityId);
        CallWindowCListener windowHandler = new CallWindowCListener();
        String callId = windowHandler.generateCallId();
        Properties properties = CallUtil.createCallProperties(providerCommunityId, serviceProviderId, 
                            endpoint == null? "" : endpoint.getAddressUri(), callId);

        Call call;

        try {
    		call = CallUtil.startCall(new Person[]{_dial_person}, endpoint, true, false, windowHandler, new CallValidationHandlerImpl(), properties);
            if (call != null) {
    			CallWindowHandler.openCallWindow(call);
    		}
		} catch (TelephonyServiceException e) {
			LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.exiting(CNAME, MTAG, properties);
		}
	}

	public static String getMyUnifiedNumber() {
		// Starts from the localized unavailable text. For a local SUT user, the sti provider's
		// "UnifiedNumber" configuration replaces it, with a "tel:" prefix stripped. If that
		// property is missing, null is returned instead of the default text.
		String number = Messages.sut_number_unavailable;
		PersonInternal user = getLocalSUTUSer();
		if (user != null) {
			try {
		        ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
		                .getProvider("com.ibm.collaboration.realtime.telephony.sti.service", user.getCommunityId());
		        if (provider != null) {
		            number = provider.getConfigurationProperty("UnifiedNumber");
		        }
	        	if (number != null) {
	        		if (TelephonyCoreUtil.isTelUri(number)) {
	        			number = number.substring("tel:".length());
	        		}
	        	}
			} catch (Throwable t) {
				// keep the number found so far
			}
		}
		return number;
	}

	public static PersonInternal getLocalSUTUSer() {
		PersonInternal me = null;

		// Null without SUT or without a community for the sti provider; otherwise the local person
		// of the first such community.
		if (CommunityAdapter.isSUTEnabled()) {
			List communities = CommunityAdapter.getCommunitiesForProvider("com.ibm.collaboration.realtime.telephony.sti.service");
			if (!communities.isEmpty() && communities.get(0) != null) {
	    		me = PeopleUtil.getLocalPerson((String)communities.get(0));
	    		if (me == null) {
	    			return null;
	    		}
			}
		}

		return me;
	}

	/**
     * Determine the community of the provider to use for an audio call. For a SIP
     * trunking call the community of a SUTLite-enabled conferencing provider is used.
     */
    private static String getAudioProviderCommunityId(String serviceProviderId, Person[] persons) {
        // For SIP trunk calls the telephony-capable providers are scanned for the conferencing
        // service in a SUT Lite-enabled community, and that community is used. If none is found, a
        // FINE message is logged and the usual lookup runs, as it does for every other call.
        if (ServiceProviderUtil.isSIPTrunkCall(serviceProviderId, persons)) {
            Iterator providers = ProviderFactory.getInstance().createServiceProviderManager()
                    .getProvidersByCapability(new String[]{"telephony"}).iterator();
            while (providers.hasNext()) {
                ServiceProvider provider = (ServiceProvider) providers.next();
                // Use conferencing plugin and make sure it supports SUTLite
                if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(provider.getId()) && CommunityAdapter.isSutLiteEnabled(provider.getCommunityId())) {
                    return provider.getCommunityId();
                }
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("WARNING: No telephony-enabled Sametime A/V provider found for SIP trunking call");
            }
            return ServiceProviderUtil.getServiceProviderCommunityId(serviceProviderId, persons);
        }
        
        return ServiceProviderUtil.getServiceProviderCommunityId(serviceProviderId, persons);
    } // getAudioProviderCommunityId(String, Person[])
}
