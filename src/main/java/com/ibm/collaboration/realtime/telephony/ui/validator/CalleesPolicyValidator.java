package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates that callees can receive a call based on their status and capabilities.
 * With a single callee that cannot be called, a message dialog is shown and the
 * validation fails; otherwise the callee is recorded as not callable.
 *
 */
public class CalleesPolicyValidator extends AbstractCallValidator {

	private static final String CNAME = CalleesPolicyValidator.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CalleesPolicyValidator.class.getPackage().getName());   
	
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
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean validateCall(CallOptionsInternal callOptions) {        
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CNAME, "validateCall", callOptions); //$NON-NLS-1$
        }
        boolean bvalidate = true;         
        
        Person[] callees = callOptions.getCallees();              
        
        for (int i = 0; i < callees.length; i++) 
        {
        	Person callee = callees[i];
        	boolean bcallable = false;
        	
        	// When sipUri is supported, a display name starting with "sip" bypasses both the
        	// status and the capability checks.
        	if (callOptions.getCallManager().isCapabilitySupported("sipUri") && callee.getDisplayName().startsWith("sip")) { //$NON-NLS-1$ //$NON-NLS-2$
        		bcallable = true;
        	}
        	else { 
        		bcallable = isCallable(callee.getStatus(), CallUtil.getCallType(callOptions));
        		// Telephone calls rely on status alone. Video calls also need the video chat
        		// capability, and any other call type needs voiceChat. The callee must be a
        		// PersonInternal for these casts.
        		if(callOptions.isTelephoneCall()) {
        			;//status alone decides for telephone calls
        		}
        		else if(callOptions.isVideoCall()) {
        			bcallable = (bcallable && ((PersonInternal)callee).isCapabilitySupported("com.ibm.st.capVideoChat")); //$NON-NLS-1$
        		}
        		else {
        			bcallable = (bcallable && ((PersonInternal)callee).isCapabilitySupported("voiceChat")); //$NON-NLS-1$
        		}
        		
            }
        	if(!bcallable){
            	if(callees.length == 1){
                	CallValidationError err = new CallValidationError(2, Messages.cannot_call_title, Messages.cannot_participate_warning); 
                    handleValidationMessageError(err);                    
                    bvalidate = false;                   
            	}
            	else{
            		// Special case for DND.
            		String msg = Messages.bind(Messages.no_voice_or_video, callee.getDisplayName());
            		// Statuses 3 and 8 get the dnd title as the reason instead of the generic
            		// no-voice-or-video text.
            		if((callee.getStatus() == 3) || (callee.getStatus() == 8)) {
            			msg = Messages.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName());
            		}
                	CallValidationError err = new CallValidationError(2, Messages.cannot_call_title, msg);
            		setNotCallableWithReason(callee, err);
            	}
            }            	        
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CNAME, "validateCall", bvalidate); //$NON-NLS-1$
        }
        return bvalidate;
    }
	
	/**
	 * Checks whether a callee with the given status can be called.
	 * For c2c calls some further statuses are also callable.
	 * 
	 * @param status
	 * @param callType
	 * @return
	 */
	private boolean isCallable(int status, String callType) {
		
		if (status == 1 || status == 2 || 
				status == 4 || status == 5) {
			return true;
		}
		else if("c2c".equals(callType) && ( //$NON-NLS-1$
				((status == 6) ||
				 (status == 7) ||
				 (status == 10) ||
				 (status == 0)
				))) {
			return true;
		}
				
		return false;
	}
}
