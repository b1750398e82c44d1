/*
 * Carries out the user-facing side of call validation with SWT and JFace dialogs. Validators
 * report problems through this handler, which opens the matching dialog and turns the user's
 * choice into a boolean that tells the validator whether to go on or stop. getCallValidators loads
 * the validators contributed to the callValidator extension point and gives each one this handler,
 * so the dialogs they raise later come back through these methods. Methods that take their parent
 * shell from Display.getCurrent() must run on the SWT UI thread, where getCurrent is not null.
 * handleWarningStatus also reads warning flags from the telephony UI plug-in's preference store
 * and may clear them.
 */
package com.ibm.collaboration.realtime.telephony.ui.validator;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationHandler;
import com.ibm.collaboration.realtime.telephony.internal.CallValidator;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.EndpointSelectionDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.EnterPhoneNumberDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.WarningStatusDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.WhoIsCallableDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Default implementation.
 * 
 *
 */
public class CallValidationHandlerImpl implements CallValidationHandler {

    private static final String sourceClass = CallValidationHandlerImpl.class.getName();
    private static final Logger logger = Logger.getLogger(sourceClass);
    
    /**
     * Extension point whose contributions getCallValidators turns into validators; each
     * contribution must name its implementation in a "class" attribute.
     */
    private static final String EXTENSION_POINT_ID = "com.ibm.collaboration.realtime.telephony.core.callValidator"; //$NON-NLS-1$
    
    /**
     * Shows who can and cannot be called. Only a CANCEL result returns false; any other way of
     * closing the dialog lets the call go on.
     */
    @Override
    public boolean handleNotCallablePeople(Map<Person, CallValidationError> notCallable, Set<Person> callablePeople) {
        WhoIsCallableDialog callableTeammatesDlg = new WhoIsCallableDialog(notCallable, callablePeople);
        int dialogStatus = callableTeammatesDlg.open();
        if (dialogStatus == Dialog.CANCEL) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles the validation error with error message dialogs.
     */
    @Override
    public void handleValidationMessageError(CallValidationError err) {
        
        // Picks the dialog kind from the error type: 1 opens an error, 2 an information and 4 a
        // warning dialog. Any other type shows nothing and returns without a result. The parent is
        // null, so the dialog has no owning shell.
        switch(err.getType()) {
        case 1:
            MessageDialog.openError(null, err.getTitle(), err.getMessage());
            break;
        case 2:
            MessageDialog.openInformation(null, err.getTitle(), err.getMessage());
            break;
        case 4:
            MessageDialog.openWarning(null, err.getTitle(), err.getMessage());
            break;
        }
        
    }  
    
    /**
     * Same rule as handleNotCallablePeople: only CANCEL stops the call, and any other result
     * returns true.
     */
    @Override
    public boolean handleEndpointValidationDialog(CallOptionsInternal callOptions, Map<String, EndpointDescriptor> endpoints) {
        EndpointSelectionDialog endpointSelectionDialog = new EndpointSelectionDialog(callOptions, endpoints);
        int dialogStatus = endpointSelectionDialog.open();
        if (dialogStatus == Dialog.CANCEL) {
            return false;
        }
        return true;
    }
    
    @Override
    public void handleInviteDialog(String callType) {    
        // Opens the invite dialog for the call type alone, with no callees passed.
        TelephonyUtil.showInvite(callType);
    }
    
    @Override
    public void handleInviteDialog(Person[] compositeCallees, String callType) {    
    	
    	// A click-to-call with exactly one callee asks for that person's number directly.
    	// Otherwise the callees go to the invite dialog: video passes true, c2c passes false with
    	// the missing-numbers message, and any other type passes false. Example: two c2c callees
    	// reach the c2c invite branch, not EnterPhoneNumberDialog.
    	if("c2c".equals(callType) && compositeCallees.length == 1){ //$NON-NLS-1$
			EnterPhoneNumberDialog enterPhoneNumberDlg = new EnterPhoneNumberDialog(Display.getCurrent().getActiveShell(), compositeCallees[0]);
			enterPhoneNumberDlg.open();
		}else{
			if("video".equals(callType)) { //$NON-NLS-1$
				TelephonyUtil.openTelephonyInviteDialog(compositeCallees, true);
			}else if("c2c".equals(callType)) { //$NON-NLS-1$
				TelephonyUtil.openTelephonyInviteDialog(compositeCallees, false, null, Messages.enter_missing_numbers_msg);
			}else {
				TelephonyUtil.openTelephonyInviteDialog(compositeCallees, false);
			}
		}
    }
    
    @Override
    public boolean handleWarningStatus(Person callee, String callType) {
    	
	   	// All four warning flags are read before any branch; each one gates one of the warnings
	   	// below.
	   	boolean bWarnCallAway = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("warnCallAway"); //$NON-NLS-1$
		boolean bWarnCallInTheMeeting = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("warnCallInTheMeeting"); //$NON-NLS-1$
		boolean bWarnCallOnThePhone = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("warnCallOnThePhone"); //$NON-NLS-1$
		boolean bWarnCallDND = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("warnCallDND"); //$NON-NLS-1$
    	
		// Branches are tried in order and only the first match runs, so a callee with status 2
		// gets the away warning even if a phone status is also set. Each warning branch returns
		// whether the call-anyway button was pressed. A dialog result of 64 sets the matching flag
		// to false in the preference store, so later calls skip that warning.
		if((callee.getStatus() == 2 || callee.getStatus() == 4) && bWarnCallAway) {
    		WarningStatusDialog dialog = new WarningStatusDialog(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_away_title, callee.getDisplayName()), NLS.bind(Messages.person_to_call_is_away_msg, callee.getDisplayName()), callee, callType);
        	int res = dialog.open();
        	if(res == 64){
        		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("warnCallAway", false); //$NON-NLS-1$
        	}
        	return dialog.isCallAnywayButtonPressed();
        }else if((callee.getStatus() == 5) && bWarnCallInTheMeeting) {
        	WarningStatusDialog dialog = new WarningStatusDialog(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_IAM_title, callee.getDisplayName()), NLS.bind(Messages.person_to_call_is_IAM_msg, callee.getDisplayName()), callee, callType);
        	int res = dialog.open();
        	if(res == 64){
        		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("warnCallInTheMeeting", false); //$NON-NLS-1$
        	}
        	return dialog.isCallAnywayButtonPressed();
        }else if((callee.getStatus() == 3) && "video".equals(callType)) { //$NON-NLS-1$
        	MessageDialog.openError(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName()), NLS.bind(Messages.person_to_video_call_is_dnd_msg, callee.getDisplayName()));
        	return false;    	
        }else if(callee.getStatus() == 3 && "voice".equals(callType)) { //$NON-NLS-1$
        	MessageDialog.openError(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName()), NLS.bind(Messages.person_to_voicechat_call_is_dnd_msg, callee.getDisplayName() ));
        	return false;
        }else if((callee.getStatus() == 3 ) && bWarnCallDND) {
            WarningStatusDialog dialog = new WarningStatusDialog(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_dnd_title, callee.getDisplayName()), NLS.bind(Messages.person_to_call_is_dnd_msg, callee.getDisplayName() ), callee, callType);
            int res = dialog.open();
            if(res == 64){
            	TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("warnCallDND", false); //$NON-NLS-1$
            }
            return dialog.isCallAnywayButtonPressed();
        }else if((((PersonInternal)callee).getData("com.ibm.collaboration.realtime.telephony.status/status") != null) && bWarnCallOnThePhone) { //$NON-NLS-1$
	  		//check the status of the callee
	   		String status = (String)((PersonInternal)callee).getData("com.ibm.collaboration.realtime.telephony.status/status"); //$NON-NLS-1$
    		if(status != null) {
	    		if(status.equals("2")) { //$NON-NLS-1$
	    			WarningStatusDialog dialog = new WarningStatusDialog(Display.getCurrent().getActiveShell(), NLS.bind(Messages.person_to_call_is_on_phone_title, callee.getDisplayName()), NLS.bind(Messages.person_to_call_is_on_phone_msg, callee.getDisplayName()), 
	    					callee, callType);
	    			int res = dialog.open();
	    			if(res == 64){
	    				TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("warnCallOnThePhone", false); //$NON-NLS-1$
	    			}
	    			return dialog.isCallAnywayButtonPressed();
	        	}
	    		return true;
	    	}//if status != null
    		return false;
	    }
	   	// Reached when no branch matches, or when the matching warning has been switched off, so
	   	// the call goes ahead.
	   	return true;
    }

    @Override
    public boolean handleUpdateEndpoint(EndpointDescriptor desiredEndpoint) {
	    
	    String title = Messages.title_call;
	    EndpointDescriptor preferredEndpoint = EndpointManager.getPreferredEndpoint();
	    
	    String preferredname = ""; //$NON-NLS-1$
	    // The message names the preferred endpoint's label, then the desired endpoint's label.
	    // When EndpointManager has no preferred endpoint, preferredname takes the first slot.
	    String msg = (preferredEndpoint == null ? NLS.bind(Messages.unsupported_preferred_device, preferredname, desiredEndpoint.getLabel()) : NLS.bind(Messages.unsupported_preferred_device, preferredEndpoint.getLabel(), desiredEndpoint.getLabel()));	    
	    // Returns true only when the user confirms the switch.
	    return MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), title, msg);
    }
    
	@Override
	public List<CallValidator> getCallValidators() {
        
        List<CallValidator> callValidatorList = new ArrayList<CallValidator>();        

        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] extensions = reg.getConfigurationElementsFor(EXTENSION_POINT_ID);

        for (IConfigurationElement extension : extensions) {
            try {               
                // Each contribution is created from its class attribute. Objects that are not a
                // CallValidator are dropped without any log entry.
                Object o = extension.createExecutableExtension("class"); //$NON-NLS-1$
                if (o instanceof CallValidator) {
                    ((CallValidator) o).setCallValidationHandler(this);
                    // Each validator is bound to this handler before it is returned, so the
                    // dialogs it raises come back to these methods.
                    callValidatorList.add((CallValidator) o);
                }
            }
            catch (Throwable e) {
                // Catching Throwable keeps one broken contribution from stopping the rest: it is
                // logged at WARNING and left out of the list.
                final String message = NLS.bind(LogMessages.load_callvalidator_failed, extension);
                logger.log(Level.WARNING, message, e);
            }
        }

        // A new list is built on every call. It is empty when nothing is contributed or nothing
        // loads.
        return callValidatorList;
    }

}
