package com.ibm.collaboration.realtime.ui.util;

import com.ibm.collaboration.realtime.ui.DisplayLoop;

import org.eclipse.ui.PlatformUI;

/**
 * Restarts the client.
 */
public class EclipseRestartUtil {

	/** Closes the workbench with a restart request; the application returns EXIT_RESTART. */
	public static void restartClient() {
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (PlatformUI.isWorkbenchRunning()) {
					PlatformUI.getWorkbench().restart();
				}
			}
		});
	}
}
