/*
 * Checks a call's callees for more than one phone number and, when it finds them, opens the invite
 * dialog instead of letting the call validate. isValid looks only at the ServiceProviderId entry
 * of the call properties and returns false for the conference service. validateCall looks only at
 * the callees.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplePhoneNumbersValidator extends AbstractCallValidator {

	private static final String CNAME = MultiplePhoneNumbersValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(MultiplePhoneNumbersValidator.class.getPackage().getName());
    
	/**
	 * The provider is read from the ServiceProviderId property, not from getServiceProviderId(),
	 * so only the property value decides whether the conference service is excluded.
	 */
	public boolean isValid(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"isValid",callOptions);
		}
		// Not applied to calls through the conference service provider
        boolean isValid = !"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(
        		callOptions.getProperties().getProperty("ServiceProviderId"));
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME,"isValid",isValid);
        }
        return isValid;
	}
	
	public boolean validateCall(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"validateCall",callOptions);
		}
        // Starts true, so the call passes unless TelephonyUtil reports multiple phone numbers
        // among the callees.
        boolean isValid = true;
		if (TelephonyUtil.isMultiplePhoneNumbersFound(callOptions.getCallees())) {
			// multiple phone numbers found, show the invite dialog instead
			handleInviteDialog(CallUtil.getCallType(callOptions));
			isValid = false;
		}
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME,"validateCall",isValid);
        }
        return isValid;
	}

}
