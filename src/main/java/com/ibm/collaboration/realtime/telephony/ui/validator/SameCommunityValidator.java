/*
 * Marks callees whose community differs from the call's community as not callable. isValid limits
 * the check to non-telephone calls. validateCall compares each callee's community id with the
 * communityId call property and attaches an error to each callee that does not match. isValid is
 * never set to false, so validateCall always returns true, and the outcome is carried only by the
 * per-callee marks.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SameCommunityValidator extends AbstractCallValidator {
	
	private static final String CNAME = SameCommunityValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(SameCommunityValidator.class.getPackage().getName());
    
	public boolean isValid(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"isValid",callOptions);
		}
		// Only applied to non telephone calls
		boolean isValid = !callOptions.isTelephoneCall();
		if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME,"isValid",isValid);
        }
		return isValid;
	}

	public boolean validateCall(CallOptionsInternal callOptions) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"validateCall",callOptions);
		}
		boolean isValid = true;
		Person[] calleeArr = callOptions.getCallees();
		// Read once and compared against every callee in the loop below.
		String communityId = callOptions.getProperties().getProperty("communityId");
        for (int i=0; i < calleeArr.length; i++) {
        	// -- Lets validate all community associations for each member
        	Person p = calleeArr[i];
        	// If the communityId property is missing, this comparison is false for every callee,
        	// so all of them are marked.
        	if (!p.getCommunityId().equals(communityId)) {
        		String senderMsg = Messages.bind(Messages.diff_community, p.getDisplayName());
            	setNotCallableWithReason(p, new CallValidationError(2, Messages.cannot_call_title, senderMsg));
        	}
        }
        
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CNAME,"validateCall",isValid);
		}
		return isValid;
	}

}
