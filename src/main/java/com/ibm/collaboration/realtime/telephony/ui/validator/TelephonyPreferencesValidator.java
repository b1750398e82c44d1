/*
 * Checks that a telephone call's service provider has every connection preference it requires, and
 * keeps prompting the user to fill them in before the call may go ahead. isValid decides from the
 * options' "ServiceProviderId" property whether this validator applies. validateCall then loops
 * over validateTelephonyPreferences, which reads the provider's property set from
 * TelephonyCallHandler and pairs each "…Required" flag with the stored preference from
 * Preferences. Each time a value is missing, the user is asked whether to open the connection
 * settings page.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyConnectionSettingsPreferencePage;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;

public class TelephonyPreferencesValidator extends AbstractCallValidator {

	private final static String CNAME = TelephonyPreferencesValidator.class.getName();
	private static final Logger LOGGER = Logger.getLogger( TelephonyPreferencesValidator.class.getPackage().getName() );
	
	@Override
	public boolean isValid(CallOptionsInternal options) {

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering( CNAME, "isValid", options );
		}

		// True unless "ServiceProviderId" equals one of the two literal ids. A missing property
		// gives null, and a literal's equals(null) is false, so such options count as valid.
		boolean result = 
				(!("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(options.getProperties().getProperty("ServiceProviderId")))) 
				&& (!("com.ibm.collaboration.realtime.telephony.sti.service".equals(options.getProperties().getProperty("ServiceProviderId"))));
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting( CNAME, "isValid", Boolean.valueOf(result) );
		}

		return result;
	}

	@Override
	public boolean validateCall(CallOptionsInternal options) {
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering( CNAME, "validateCall", options );
		}

		boolean result = true;
		
		// Calls that are not telephone calls get no checks and keep the result true.
		if (options.isTelephoneCall()) {
			
			// Get the call's service provider ID and the call community's ID
			String currentId = options.getServiceProviderId();
			// The community id comes from the options' properties, while the provider id comes
			// from getServiceProviderId. Together they select the property set that says which
			// preferences are required.
			String communityId = options.getProperties().getProperty("communityId");
			
			// Validate the required telephony preferences
			while (!validateTelephonyPreferences(communityId, currentId)) {
				LOGGER.log(Level.FINE, CNAME + " " + "validateCall" + " - Some telephony preferences still need to be set, prompting the user..");
				
				// Allow users to configure connection settings
				if (MessageDialog.openQuestion(null, com.ibm.collaboration.realtime.telephony.core.strings.Messages.could_not_start_call, Messages.prop_not_set_err)) {
					// The provider id is handed over before the page opens, so the connection
					// settings page can show this provider's settings.
					TelephonyConnectionSettingsPreferencePage.setFocusOnConnectionSettings(options.getServiceProviderId());
					WorkbenchAdapter.showPreferences(TelephonyConnectionSettingsPreferencePage.PREF_PAGE_ID);
				}
				// User chose not to configure the required preferences so return false
				else {
					LOGGER.log(Level.FINE, CNAME + " " + "validateCall" + " - Required telephony preferences have not been set.");
					// The break leaves the loop at once, so declining returns false even though
					// the preferences are still incomplete.
					result = false;
					break;
				}
			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting( CNAME, "validateCall", Boolean.valueOf(result) );
		}

		return result;
	}
	
	/**
	 * Returns true when no property set exists for this community and provider, since nothing is
	 * then required. Otherwise the checks run in order: client id, client password, passcode, then
	 * conference options 1 to 4. The first gap found logs its message and returns false.
	 * Boolean.valueOf treats a null flag, or any value other than a case-insensitive "true", as
	 * not required. Stored values are trimmed, so blanks count as empty. For example,
	 * ClientIdRequired="TRUE" with a client id of "  " returns false at the first check.
	 */
	private boolean validateTelephonyPreferences(String communityId, String serviceProviderId) {
		// Only validate if there are properties
		if (TelephonyCallHandler.getProperties(communityId, serviceProviderId) != null) {
			// Validate the Client ID
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ClientIdRequired"))
					&&(Preferences.getClientID(serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_9);
				}
				return false;
			}
			// Validate the Client Password
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ClientPasswordRequired"))
					&&(Preferences.getClientPassword(serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_11);
				}
				return false;
			}
			// Validate the Passcode
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("PasscodeRequired"))
					&&(Preferences.getPasscode(serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_13);
				}
				return false;
			}
			// Validate the available Conference Options 1 through 4
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ConferenceOption1Required"))
					&&(Preferences.getOption(1, serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_15);
				}
				return false;
			}
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ConferenceOption2Required"))
					&&(Preferences.getOption(2, serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_17);
				}
				return false;
			}
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ConferenceOption3Required"))
					&&(Preferences.getOption(3, serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_19);
				}
				return false;
			}
			if ((Boolean.valueOf(TelephonyCallHandler.getProperties(communityId, serviceProviderId).getProperty("ConferenceOption4Required"))
					&&(Preferences.getOption(4, serviceProviderId).trim().equals("")))) {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogMessages.TelephonyInviteDialog_21);
				}
				return false;
			}
		}
		return true;
	}

}
