package com.ibm.collaboration.realtime.update.util;

import org.eclipse.swt.widgets.Shell;

/**
 * Prompt the restart 
 * 
 */
public interface RestartHandler
{
	/**
	 * Command the prompt to be displayed in the UI.
	 * @param shell
	 */
    public int promptToRestart(Shell shell);
}
