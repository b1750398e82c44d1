/*
 * Creates the tray item once the workbench has a window, wires its selection to restore the given
 * shell, and publishes itself as the static instance. The static setToolTipText goes through that
 * instance and does nothing when there is no instance, no tray item, or a disposed item.
 * updateTrayIcon only stores and logs the status.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.application.strings.LogMessages;
import com.ibm.collaboration.realtime.application.strings.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The client's icon in the system tray: its tooltip and the status it shows. Selecting it brings
 * the main window up. Where the display has no tray, nothing is shown and calls are ignored.
 */
public class RTCMenuManager {

	private static final Logger logger = Logger.getLogger(RTCMenuManager.class.getPackage().getName());

	private static RTCMenuManager instance;

	private TrayItem trayItem;

	private int status;

	public RTCMenuManager(final Shell shell) {
		Tray tray = Display.getDefault().getSystemTray();
		if (tray == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info(LogMessages.RTCMenuManager_2);
			}
		} else {
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setImage(Display.getDefault().getSystemImage(SWT.ICON_INFORMATION));
			trayItem.setToolTipText(Messages.ibmLotusSametimeConnect);
			trayItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The shell is null when no window was active at startup, and selecting the
					// icon then does nothing.
					if (shell != null && !shell.isDisposed()) {
						// Showing the window, un-minimizing it and then forcing activation brings
						// back a window that was hidden or minimized.
						shell.setVisible(true);
						shell.setMinimized(false);
						shell.forceActive();
					}
				}
			});
		}
		// The instance is set even without a tray, so getInstance is non-null after construction;
		// trayItem then stays null and the static calls skip it.
		instance = this;
	}

	/**
	 * @return the tray manager, or null before the workbench has started it
	 */
	public static RTCMenuManager getInstance() {
		return instance;
	}

	public static void setToolTipText(String text) {
		if (instance != null && instance.trayItem != null && !instance.trayItem.isDisposed()) {
			instance.trayItem.setToolTipText(text);
		}
	}

	/**
	 * Records the status the tray shows.
	 */
	public void updateTrayIcon(int status) {
		this.status = status;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(LogMessages.RTCMenuManager_4 + status);
		}
	}
}
