/*
 * Marks callees who cannot receive a chat message as not callable, with a reason chosen from their
 * status. isValid turns the check off for telephone calls and for calls that ServiceProviderUtil
 * judges to be SIP trunk calls. validateCall compares the callees with
 * PeopleUtil.getChattablePersons. Only when the two counts differ does it look up each callee in
 * the chattable list by equals. With a single callee the reason also goes to
 * handleValidationMessageError and the result is false, which ends the chain in
 * CallableCalleesValidator. With several callees the result stays true, and the reasons are left
 * for the summary dialog.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates that callees can receive a chat message based on an administrative policy or
 * person's off-line status
 *
 */
public class ChattableCalleesValidator extends AbstractCallValidator {

    private static final String CNAME = ChattableCalleesValidator.class.getName();
    private static final Logger LOGGER = Logger.getLogger(ChattableCalleesValidator.class.getPackage().getName());
    
    @Override
    public boolean isValid(CallOptionsInternal callOptions) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CNAME, "isValid", callOptions); //$NON-NLS-1$
        }           
        // 'True' for all cases, unless...
        final boolean bvalid = !(callOptions.isTelephoneCall() || ServiceProviderUtil.isSIPTrunkCall(callOptions.getServiceProviderId(), callOptions.getCallees()));

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME, "isValid", bvalid); //$NON-NLS-1$
        }
        return bvalid;
    }

    
    @Override
    public boolean validateCall(CallOptionsInternal callOptions) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CNAME, "validateCall", callOptions); //$NON-NLS-1$
        }
        boolean bvalidate = true;    

        Person[] callees = callOptions.getCallees(); 
        
        PersonInternal chattablePersons[] = PeopleUtil.getChattablePersons(callees);                
        
        // Equal counts are taken to mean every callee is chattable, so no one is marked.
        if (chattablePersons.length != callees.length) {
            
            for (int i = 0; i < callees.length; i++) 
            {
                Person callee = callees[i];
                boolean bcallable = false;
                
                // A linear search by equals: n callees against m chattable persons take up to n×m
                // comparisons.
                for (int j = 0; j < chattablePersons.length; j++) {
                    if (callee.equals(chattablePersons[j])) {
                        bcallable = true;
                        break;
                    }
                }
                   
                if(!bcallable){
                    final String defaultTooltip = Messages.tooltip_cannot_chat;                   
                    String tootlipText = defaultTooltip;
                    // Reasons are checked in order: status 0 gives the offline text, status 3 or 8
                    // the DND title, an external callee the external text, and anyone else the
                    // default cannot-chat tooltip. Example: an external callee with status 3 gets
                    // the DND text, because status is checked before isExternal.
                    if (callee.getStatus() == 0) {
                        tootlipText = Messages.bind(Messages.IsOffline, callee.getDisplayName());
                    }
                    else if (callee.getStatus() == 3 || callee.getStatus() == 8) {
                        tootlipText = Messages.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName());}
                    else if (callee.isExternal())
                        tootlipText = Messages.cannot_call_external;
                   
                    // Type 2 is the type that CallValidationHandlerImpl shows as an information
                    // dialog.
                    final CallValidationError err = new CallValidationError(2, Messages.cannot_call_title, tootlipText);
                    
                    // Display a message dialog when there is a single callee
                    if (callees.length == 1) {
                        handleValidationMessageError(err);                    
                        bvalidate = false;                   
                    }
                    
                    // The reason is recorded even for a single callee, so it is still kept after
                    // the dialog.
                    setNotCallableWithReason(callee, err);
                }
            }            
                        
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME, "validateCall", bvalidate); //$NON-NLS-1$
        }
        // False only when there is a single callee who cannot chat; otherwise true, with the
        // findings held as not-callable reasons.
        return bvalidate;
    }
 
}
