/*
 * Starts an audio call for the people selected in a buddy list by handing them to a person action
 * looked up by its id. Visibility and toolbar enablement depend on telephony settings and on
 * whether voice chat or telephony is allowed in the community. A delegate initialised with type 1
 * is kept in a static field so other code can reach the toolbar instance.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.actions.PersonAction;
import com.ibm.collaboration.realtime.people.internal.PeopleInternalUtil;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.List;

public class CallViewActionDelegate extends BaseTelephonyBuddyListDelegate
{
	private PersonAction callAction;
    private static CallViewActionDelegate toolBarInstance;
    
    public CallViewActionDelegate(){
       super();
    }
    
    public void run() {
        // The action is looked up again on every run and given the current selection just before
        // it runs.
        callAction = PeopleInternalUtil.getPersonAction("com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyPersonAction");        
        callAction.setPersons(getPersons());
        
         callAction.run();
    }
    
    public boolean isVisible() {        
        return TelephonyUtil.isShowCallAction();
    }
    
    public String getToolTipText() {
        return SwtUtils.removeMnemonic(Messages.call);
    }
    
    public void init(int delegateType)
    {
    	super.init( delegateType );
    	
    	// Only type 1 registers; a later type 1 delegate replaces the earlier one in the static
    	// field, and other types leave it unchanged.
    	if(1 == delegateType)
    	{
    		setToolBarInstance(this);
    	}
    }
  
    /**
     * @param toolBarInstance The toolBarInstance to set.
     */
    private static void setToolBarInstance(CallViewActionDelegate toolBarInstance) 
    {
        CallViewActionDelegate.toolBarInstance = toolBarInstance;
    }

    /**
     * Make the toolbar delegate available externally
     * @return Returns the toolBarInstance.
     */
    public static CallViewActionDelegate getToolBarInstance() 
    {
        return toolBarInstance;
    }

	protected boolean isEnabledForToolBar(List<Person> selectedPersons) {
         

         // Disabled only when both are disallowed; either permission alone is enough to go on to
         // the selection check.
         if ( !CommunityAdapter.isAllowVoiceChat() && !CommunityAdapter.isAllowTelephony() ) {
                       return false;            
                        }
         //The call button is enabled if the current selection is valid for an audio call
         
         return TelephonyUtil.isValidAudioCallSelection(getPersons());
		
	}
    
}
