/*
 * Application entry point. start logs, remaps the JVM's time zones, creates the SWT display and
 * blocks in the workbench loop, then turns the workbench's return code into the application's exit
 * code. stop may be called from another thread, and it closes the workbench on the display thread.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.application.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The client's application: creates the display and runs the workbench until its window closes.
 */
public class RTCApplication implements IApplication {

	private static final Logger logger = Logger.getLogger(RTCApplication.class.getPackage().getName());

	public Object start(IApplicationContext context) throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info(LogMessages.RTCApplication_55);
		}
		RTCAppUtils.remapJvmTimezones();
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new RTCWorkbenchAdvisor());
			if (logger.isLoggable(Level.INFO)) {
				logger.info(LogMessages.RTCApplication_56 + rc);
			}
			// A restart code from the workbench becomes EXIT_RESTART; any other code ends with
			// EXIT_OK.
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// The display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread and waits for it; the disposed check covers a
		// display torn down in the meantime.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
