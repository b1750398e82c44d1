/*
 * Restarts the client through the workbench, always on the display thread. restartClient queues
 * the restart with asyncExec, and the prompt shows a blocking yes/no dialog through syncExec and
 * calls restartClient when the user answers yes.
 */
package com.ibm.collaboration.realtime.ui.util;

import com.ibm.collaboration.realtime.ui.DisplayLoop;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Restarts the client.
 */
public class EclipseRestartUtil {

	/** Closes the workbench with a restart request; the application returns EXIT_RESTART. */
	public static void restartClient() {
		// asyncExec lets the caller, and the prompt's dialog, return before the workbench closes.
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// A workbench that is not running, or is already closing, is left alone.
				if (PlatformUI.isWorkbenchRunning()) {
					PlatformUI.getWorkbench().restart();
				}
			}
		});
	}

	/**
	 * Asks on the display thread, and waits for the answer, whether to restart the client now
	 * for a changed setting to take effect; restarts it on yes.
	 */
	public static void displaySyncRestartUIPrompt() {
		DisplayLoop.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (MessageDialog.openQuestion(DisplayLoop.getDisplay().getActiveShell(), "Restart",
						"The client must be restarted for the changes to take effect. Restart now?")) {
					restartClient();
				}
			}
		});
	}
}
