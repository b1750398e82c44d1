/*
 * Runs a fixed chain of sub-validators over the callees and merges what they find into one
 * decision. isValid switches the whole check off when the call options name the STI service
 * provider. validateCall gives each sub-validator this validator's own handler and skips any whose
 * isValid is false. It collects each sub-validator's not-callable callees and their reasons into
 * the state inherited from AbstractCallValidator. The call goes on only if no sub-validator
 * cancelled it, the summary dialog was not cancelled, and at least one callee can still be called.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates that callees are all callable. 
 *
 */
public class CallableCalleesValidator extends AbstractCallValidator {

    private static final String CNAME = CallableCalleesValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CallableCalleesValidator.class.getPackage().getName());   

    @Override
    public boolean isValid(CallOptionsInternal callOptions) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CNAME, "isValid", callOptions); //$NON-NLS-1$
        }
        // Ignore this validation if STI is the service provider.
        final boolean bvalid = !"com.ibm.collaboration.realtime.telephony.sti.service".equals(callOptions.getProperties().getProperty("ServiceProviderId")); //$NON-NLS-1$ //$NON-NLS-2$
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME, "isValid", bvalid); //$NON-NLS-1$
        }
        return bvalid;
    }

    
    @SuppressWarnings("deprecation")
	@Override
    public boolean validateCall(CallOptionsInternal callOptions) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CNAME, "validateCall", callOptions); //$NON-NLS-1$
        }
        boolean bvalidate = true;        
        boolean valid;
        Person[] callees = callOptions.getCallees();
       
        // The callee count is used to tell when every callee has been ruled out.
        final int length = callees.length;                
        List<CallValidator> callValidators = new ArrayList<CallValidator>();  
        
        // Order matters: the first sub-validator to return false stops the rest, and the loop also
        // ends once every callee is marked.
        callValidators.add(new com.ibm.collaboration.realtime.telephony.ui.validator.ProductVersionValidator());
        callValidators.add(new CalleesPolicyValidator());
        callValidators.add(new com.ibm.collaboration.realtime.telephony.ui.validator.SameCommunityValidator()); 
        callValidators.add(new com.ibm.collaboration.realtime.telephony.ui.validator.ChattableCalleesValidator());
        
        for (CallValidator callValidator : callValidators) {
            
            if (!callValidator.isValid(callOptions)) {
                continue;
            }
            
            callValidator.setCallValidationHandler(getCallValidationHandler());

            // False from a sub-validator ends the chain and skips the summary dialog below.
            if (!callValidator.validateCall(callOptions)) {
                bvalidate = false;                
                break;
            }                        
            
            // Set the not callable people
            setNotCallableWithReason(callValidator.getNotCallablePeopleWithReasons());
            
            // If all people failed to call - we can stop validation
            if (getNotCallablePeople().size() == length)                
                break;            
        }
        
        // If not cancelled by the new-dialog or error/info message dialogs        
        if (bvalidate) {

            // Display the callable people dialog when some callees are not callable
        	if(getNotCallablePeopleWithReasons().size() > 0) {                
                // Example: with three callees and one of them marked, the dialog lists one reason
                // and two callable people; cancelling it returns false.
                valid = handleNotCallablePeople(getNotCallablePeopleWithReasons(), getCallablePeople(callOptions.getCallees()));                
                if (!valid) {
                    bvalidate = false;
                }
            }
            
            // A call where every callee has been ruled out fails, even if the dialog was accepted.
            if(getNotCallablePeople().size() == length){
                bvalidate = false;
            } 
        }       

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME, "validateCall", bvalidate); //$NON-NLS-1$
        }
        return bvalidate;
    }
}
