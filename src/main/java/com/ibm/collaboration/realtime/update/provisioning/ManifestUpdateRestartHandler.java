/*
 * Asks the user, in a modal information dialog, whether to restart now or wait five minutes after
 * a manifest update is found, and names the update given at construction.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import com.ibm.collaboration.realtime.update.strings.Messages;
import com.ibm.collaboration.realtime.update.util.RestartHandler;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * A RestartHandler for ManifestUpdates.
 * 
 */
public class ManifestUpdateRestartHandler implements RestartHandler
{
	private final ManifestUpdate update;
	
	ManifestUpdateRestartHandler( ManifestUpdate update )
	{
		this.update = update;
	}
	
	/**
	 * Prompt for a restart when a new manifest update is available.
	 * 
	 * @return index
	 */
	public int promptToRestart( Shell shell )
	{
    	String title = Messages.ibmLotusSametimeConnect;
		String message = Messages.manifestUpdatesFound;

		String name = "";
    	
    	// Shows the update's name, or its id when no name is set; with no update the name is
    	// empty.
    	if ( update != null )	
    		name = (update.getName() == null) ? update.getId() : update.getName();
    	
 	
		message = NLS.bind( message, name );
		String[] buttons = null;
		String buttonMsg1 = Messages.restartNow;
		String buttonMsg2 = Messages.bind( Messages.wait_x_minutes, "5" );
		buttons = new String[] {buttonMsg1, buttonMsg2};
		
		MessageDialog dlg = new MessageDialog( shell, title, null, message, MessageDialog.INFORMATION, buttons, 0 );
		// open() blocks until the dialog closes and returns the pressed button's index in buttons:
		// 0 for restart now, 1 for wait.
		int index = dlg.open();

		return index;
	}
}
