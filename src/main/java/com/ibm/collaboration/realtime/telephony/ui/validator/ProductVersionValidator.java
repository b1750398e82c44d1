/*
 * Rejects callees whose advertised product version is missing, unknown or in the 8.0 line. isValid
 * limits the check to calls that are neither telephone calls nor SIP trunk calls for the call's
 * service provider and callees. validateCall reads each callee's prodVersion capability. With one
 * callee, a failure shows an error message and returns false. With several callees, the failing
 * ones are only marked not callable and the call still validates.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductVersionValidator extends AbstractCallValidator {
	
	private static final String CNAME = ProductVersionValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(ProductVersionValidator.class.getPackage().getName());
    
	@Override
	public boolean isValid(final CallOptionsInternal callOptions) 
	{
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CNAME,"isValid",callOptions);
		}
		boolean isValid = !callOptions.isTelephoneCall() && !ServiceProviderUtil.isSIPTrunkCall(callOptions.getServiceProviderId(), callOptions.getCallees());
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
        Person[] persons = callOptions.getCallees();
        for(int i=0; i<persons.length; i++)
        {
        	Person person = persons[i];
        	// Every callee must implement PersonInternal, or this cast throws ClassCastException.
        	PersonInternal pi = (PersonInternal)person;

        	// The test below is a prefix match, so "8.0.3" and "8.01" are rejected while "8.5.1"
        	// and "80" pass. Null is checked first, so startsWith never sees a null value.
        	String productVersion = pi.getCapablityValue("com.ibm.st.cap.prodVersion");
        	
        	// -- Reject callees whose product version is undefined, unknown or 8.0.x
        	if (productVersion == null || productVersion.startsWith("8.0") || productVersion.equals("unknown")) { //$NON-NLS-1$ //$NON-NLS-2$
        		CallValidationError error = new CallValidationError(2, Messages.incompatible_version, 
        				Messages.bind(Messages.person_incompatible_version_msg, person.getDisplayName()));
        		if (persons.length == 1){
        			// With a single callee an error dialog is presented to the end user
            		handleValidationMessageError(error);
               		isValid = false;
        		}
        		else {
        			// isValid is left true here, so with several callees the method returns true
        			// even when every callee fails. An empty callee array also returns true.
        			setNotCallableWithReason(person, error);
        		}
        	}
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME,"validateCall",isValid);
        }
        return isValid;
	}

}
