/*
 * Runs the base search for optional features using the ConnectOptionalUpdateUrls policy key and
 * the optionalUpdatePolicyURL preference. Behaviour depends on isStartupJob. At startup, found
 * updates raise a confirm popup with a toggle, and an empty result or a missing site stays silent.
 * Run on demand, it opens the update manager installer or shows an information popup. All UI work
 * is posted with asyncExec to the default display, so every handler returns before its dialog
 * appears.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.strings.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.update.search.IUpdateSearchSite;
import org.eclipse.update.ui.UpdateManagerUI;

public class OptionalUpdateSearchJob extends BaseUpdateSearchJob {
	static final Logger logger = Logger.getLogger(OptionalUpdateSearchJob.class
			.getName());

	private boolean isStartupJob = false;

	/**
	 * Set false only after the user confirms the startup popup and the installer is opened;
	 * canNextJobProceed reports it.
	 */
	private boolean canNextJobProceed = true;

	public OptionalUpdateSearchJob(String jobName) {
		this(jobName, false);
	}

	public OptionalUpdateSearchJob(String jobName, boolean isStartupJob) {
		super(jobName, "ConnectOptionalUpdateUrls",
				"optionalUpdatePolicyURL");
		// Marks the job as a system job, so the Eclipse Jobs framework does not show it in normal
		// progress UI.
		setSystem(true);

		this.isStartupJob = isStartupJob;

		// DECORATE is the lowest job priority, so this search yields to other scheduled jobs.
		setPriority(Job.DECORATE);
	}

	public void handleUpdates() {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(LogMessages.runningOptionalUpdateJob);
			logger.finer(LogMessages.bind(LogMessages.foundOptionalUpdates,
					String.valueOf(getAvailableUpdates().size())));
		}

		if (this.isStartupJob) {
			showUpdateAvailablePopup();
		} else {
			showUpdateManager();
		}
	}

	public void handleNoUpdates() {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(LogMessages.runningOptionalUpdateJob);
			logger.finer(LogMessages.noOptionalUpdatesFound);
		}

		if (!this.isStartupJob) {
			showNoUpdatesAvailablePopup();
		}
	}
	
	public void handleNoUpdateSites() {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(LogMessages.noUpdateSitesOptionalUpdateJob);
		}

		if (!this.isStartupJob) {
			showOptionalSitesUnavailablePopup();
		}
	}
	
	private void showUpdateManager() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {

				// Narrows the cached request to the sites that actually returned features, so the
				// installer searches only those.
				OptionalUpdateSearchJob.this.getUpdateSearchRequest().setScope(OptionalUpdateSearchJob.this.getFilteredSearchScope());

				if (logger.isLoggable(Level.FINER)) {
					IUpdateSearchSite[] sites = OptionalUpdateSearchJob.this.getFilteredSearchScope().getSearchSites();
					String sitesString = "";
					for (int j = 0; j < sites.length; j++) {
						sitesString += "        "
								+ sites[j].getURL().toString() + "\n";
					}

					logger.finer(LogMessages.bind(LogMessages.optionalUpdateSitesFilteredList,
							sitesString));
				}

				/* Get the shell to use for the update manager ui */
				Shell dialogShell = DisplayLoop.getDisplay().getActiveShell();
				// Falls back to the first shell of the UI-thread display; if no shells exist, the
				// array index throws.
				if (dialogShell == null)
					dialogShell = Display.getCurrent().getShells()[0];

				// The installer reuses the same, already narrowed search request instead of
				// building a new one.
				UpdateManagerUI.openInstaller(dialogShell, new org.eclipse.update.ui.UpdateJob(
						"Optional Feature Update Job",
						OptionalUpdateSearchJob.this
								.getUpdateSearchRequest()));
			}
		});
	}

	public void showUpdateAvailablePopup() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				/* Show a popup that an optional feature update is available */
				MessageDialogWithToggle dialog = MessageDialogWithToggle
						.openOkCancelConfirm(DisplayLoop.getDisplay()
								.getActiveShell(), Messages.optional_popup_title,
								Messages.optional_popup_desc,
								Messages.optional_disable_checking, false, null,
								null);
				// Stored as the inverse of the toggle, so ticking the box turns startup checks
				// off. It is saved whether the user picks OK or Cancel.
				UpdatePluginActivator
						.getDefault()
						.getPluginPreferences()
						.setValue("checkForOptionalUpdatesOnStartup",
								!dialog.getToggleState());
				UpdatePluginActivator.getDefault().savePluginPreferences();

				if (logger.isLoggable(Level.FINER)) {
					logger.finer(LogMessages.bind(
							LogMessages.optionalUpdateSitesSetPref, String.valueOf(!dialog
									.getToggleState())));
				}
				// Only OK leads on to the installer; Cancel just closes the popup after saving the
				// preference.
				if (dialog.getReturnCode() == IDialogConstants.OK_ID) {

					OptionalUpdateSearchJob.this.canNextJobProceed = false;
					showUpdateManager();
				}
			}
		});
	}

	public void showNoUpdatesAvailablePopup() {
		showMessage(Messages.optional_popup_title, Messages.optional_no_updates_available);
	}

	public void showOptionalSitesUnavailablePopup() {
		showMessage(Messages.optional_popup_title, Messages.optional_site_unavailable);
	}
	
	/**
	 * Asynchronous: the message shows later on the UI thread, with whatever shell is active then.
	 */
	public void showMessage(final String dialogTitle, final String dialogMsg) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(DisplayLoop.getDisplay()
						.getActiveShell(), dialogTitle, dialogMsg);
			}
		});
	}

	public boolean canNextJobProceed() {
		return this.canNextJobProceed;
	}
}
