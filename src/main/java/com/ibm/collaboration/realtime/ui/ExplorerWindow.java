/*
 * Opens a url in an external workbench browser when the workbench runs. If it does not, or if that
 * fails, it asks the desktop to launch the url through SWT Program.
 */
package com.ibm.collaboration.realtime.ui;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens web pages for the client: in the workbench's browser while the workbench runs, else in
 * the program the desktop opens links with.
 */
public class ExplorerWindow {

	private static final Logger LOGGER = Logger.getLogger(ExplorerWindow.class.getName());

	/** Shows the page at the url under the title; false when nothing could show it. */
	public static boolean launchBrowser(String url, String title) {
		// Refuses null or empty urls before trying either way.
		if (url == null || url.length() == 0) {
			return false;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			try {
				PlatformUI.getWorkbench().getBrowserSupport()
						.createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, ExplorerWindow.class.getName(), title, title)
						.openURL(new URL(url));
				return true;
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "workbench browser failed for " + url, e);
			}
		}
		return Program.launch(url);
	}
}
