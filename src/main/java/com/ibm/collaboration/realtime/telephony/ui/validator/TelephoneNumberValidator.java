/*
 * Makes sure the callees of a telephone call carry a telephone number. isValid applies the check
 * only to telephone calls. validateCall either fills the Telephone directory entry of each callee
 * that lacks one and returns true, or, when TelephonyUtil says a phone number is required, opens
 * the invite dialog for the callees and returns false.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TelephoneNumberValidator extends AbstractCallValidator {
    
	private static final String CNAME = TelephoneNumberValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(TelephoneNumberValidator.class.getPackage().getName());
    
	@Override
	public boolean isValid(final CallOptionsInternal callOptions) 
	{
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"isValid",callOptions);
		}
		boolean isValid = callOptions.isTelephoneCall();
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME,"isValid",isValid);
		}
		return isValid;
	}

	
	@Override
	public boolean validateCall(CallOptionsInternal callOptions) {
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"validateCall",callOptions);
		}
		
        boolean isValid = true;
        if (!TelephonyUtil.isPhoneNumberRequired(callOptions.getCallees())) {
        	for (Person callee:callOptions.getCallees()){
	        	DirectoryInfo directoryInfo = callee.getDirectoryInfo();
	        	// Only absent entries are filled. A Telephone value already in the directory info
	        	// is kept as it is.
	        	if (directoryInfo.get("Telephone") == null) {
		            directoryInfo.put("Telephone", TelephonyUtil.getTelephone(callee));
	        	}
        	}
        } else{
        	// No directory entries are changed on this branch. The callees go to the invite dialog
        	// as they are.
        	isValid = false;
            handleInviteDialog(callOptions.getCallees(), 
            		"c2c");
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME,"validateCall",isValid);
        }
        return isValid;		
	}
}
