package com.ibm.collaboration.realtime.update.actions;

import com.ibm.collaboration.realtime.ui.DisplayLoop;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.update.ui.UpdateManagerUI;

/**
 *  <p>
 *  This class is the action handler that opens the update configuration manager
 *  </p>
 *  
 */
public class ConfigurationManagerAction extends PluginUpdateAction {
     
    public void run( IAction action ) {     
        // Parent is the display's active shell, which SWT gives as null when none of its shells is
        // active.
        UpdateManagerUI.openConfigurationManager( DisplayLoop.getDisplay().getActiveShell() );
    } // end of run
   
	/**
	 * The event is ignored, so both entry points behave the same.
	 */
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}
} // end of ConfigurationManagerAction class
