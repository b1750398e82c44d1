package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.provisioning.ProvisioningManifestUpdateJob;
import com.ibm.collaboration.realtime.update.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;

/**
 * Manages the scheduling and cancellation of different
 * updates jobs.  Only allows 1 prerequisite update job 
 * to be schedule at a time.
 *
 */
public class UpdateJobMgr extends JobChangeAdapter {
	
	final static Logger logger = Logger.getLogger(UpdateJobMgr.class.getName());

	/**
	 * Created eagerly. The private constructor makes this the only instance, and every listener
	 * and job family below refers to it.
	 */
	private static UpdateJobMgr listener = new UpdateJobMgr();
	
	// true if we are allowed to schedule a new update job
	// or false if updates are being installed.
	private boolean canScheduleUpdateJobs = true;
	
	// true once the initial update job has been scheduled
	private boolean scheduledUpdateJob = false;
	
	private UpdateJobMgr() {}
	
	public static UpdateJobMgr getInstance() {
		return listener;
	}

	/**
	 * Starts the JobChangeAdapter that will automatically
	 * schedule subsequent UpdateJobs when the current ones
	 * complete.
	 */
	public synchronized void scheduleProvisioningUpdateJob() {
		// register us as a listener
		if (!scheduledUpdateJob) {
			// first schedule the Admin Push UpdateJob which
			// will trigger us moving through all of the other
			// update jobs
			int delay = UpdatePluginActivator.getDefault().getUpdateCheckDelaySecs();
			Job updateJob = new AdminPushUpdateJob();
			updateJob.addJobChangeListener(this);
			// Delay is in seconds. For example, 60 becomes 60000 ms. The value must stay at or
			// below 2147483 to fit in an int.
			updateJob.schedule(delay * 1000);
			
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, NLS.bind(LogMessages.ServiceListener_1, String.valueOf(delay)));
			}
			
			// listen for the force update signal preference
			UpdatePluginActivator.getDefault().getPluginPreferences().addPropertyChangeListener(new PreferenceAdapter());
			
			scheduledUpdateJob = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.JobChangeAdapter#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public synchronized void done(IJobChangeEvent event) {	
		// Do nothing if the job is cancelled.
		if (event.getResult() == Status.CANCEL_STATUS) {
			// A cancelled job ends its chain here. This is how cancelIdleUpdateJobs() stops old
			// chains while the forced job starts a new one.
			return;
		}
		
		if (event.getJob() instanceof UpdateJob) {
			UpdateJob updateJob = (UpdateJob) event.getJob();
			if (!updateJob.canNextJobProceed()) {
				// No code in this class sets this back to true. After this, the chain stops and
				// every forced-update signal is ignored.
				canScheduleUpdateJobs = false;
				if (logger.isLoggable(Level.FINER)) { 
					logger.finer(NLS.bind(LogMessages.jobHasUpdates, updateJob));
				}
				return;
			}
		}
		
		// Jobs of any other type finish without a successor.
		if (event.getJob() instanceof AdminPushUpdateJob) {
			handleAdminPushUpdateJob((AdminPushUpdateJob) event.getJob());
		} else if (event.getJob() instanceof RemoveFeaturesJob) {
			handleRemoveFeaturesJob((RemoveFeaturesJob) event.getJob());
		} else if (event.getJob() instanceof PluginCustomizationUpdateJob) {
			handlePluginCustomizationUpdateJob((PluginCustomizationUpdateJob) event.getJob());		
		} else if (event.getJob() instanceof ProvisioningManifestUpdateJob) {
			handleProvisioningManifestUpdateJob((ProvisioningManifestUpdateJob) event.getJob());
		} else if (event.getJob() instanceof OptionalUpdateSearchJob) {
			handleOptionalUpdateSearchJob((OptionalUpdateSearchJob) event.getJob());
		}
	}

	private void handleAdminPushUpdateJob(AdminPushUpdateJob job) {
		// next: remove features job
		RemoveFeaturesJob removeJob = new RemoveFeaturesJob();
		removeJob.addJobChangeListener(this);
		removeJob.schedule();
	}
	
	private void handleRemoveFeaturesJob(RemoveFeaturesJob job) {
		// next: plugin customization job
		PluginCustomizationUpdateJob pluginUpdateJob = new PluginCustomizationUpdateJob();
		pluginUpdateJob.addJobChangeListener(this);
		pluginUpdateJob.schedule();			
	}
	
	private void handlePluginCustomizationUpdateJob(PluginCustomizationUpdateJob job) {
		// next: update the provisioning manifest file
		ProvisioningManifestUpdateJob manifestUpdateJob = new ProvisioningManifestUpdateJob();
		manifestUpdateJob.addJobChangeListener(this);
		manifestUpdateJob.schedule();			
	}
	
	private void handleOptionalUpdateSearchJob(OptionalUpdateSearchJob job) {
		// next: reschedule the admin push update job
		rescheduleAdminUpdateJob();
	}
	
	private void handleProvisioningManifestUpdateJob(ProvisioningManifestUpdateJob job) {
		// next: search for optional updates if the preference
		// to check for them at startup is set.  Otherwise just
		// reschedule the AdminPushUpdates job.
		if (UpdatePluginActivator.getDefault().getPluginPreferences().getBoolean("checkForOptionalUpdatesOnStartup")) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(LogMessages.runningOptionalUpdateStartupJob);
			}
			OptionalUpdateSearchJob optionalJob = new OptionalUpdateSearchJob("OptionalUpdateStartupSearch", true); //$NON-NLS-1$
			optionalJob.addJobChangeListener(this);
			optionalJob.schedule();
		} else {
			rescheduleAdminUpdateJob();
		}		
	}
	
	private void rescheduleAdminUpdateJob() {
		// last: admin updates jobs.  Do this last so that we wait for the 
		// provisioning manifest to be updated
		int delay = UpdatePluginActivator.getDefault().getUpdateCheckIntervalSecs();
		// An interval of 0 or less ends the chain, and no further admin checks happen. For
		// example, 3600 reschedules after 3600000 ms.
		if (delay > 0) {
			Job updateJob = new AdminPushUpdateJob();
			updateJob.addJobChangeListener(this);
			updateJob.schedule(delay * 1000);
			
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, NLS.bind(LogMessages.reschedulingAdminUpdateJob, String.valueOf(delay)));
			}
		} else {			
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, NLS.bind(LogMessages.notReschedulingAdminUpdateJob, String.valueOf(delay)));
			}

		}
	}

	
	/**
	 * Handles a forced update.  If no update job is running,
	 * cancels the idle update jobs and schedules a new
	 * admin update job right away.
	 * 
	 * The signal is ignored once an update job has reported
	 * that the next job may not proceed.
	 */
	public synchronized void handleForceUpdateSignal() {
		if (logger.isLoggable(Level.FINER)) { 
			logger.finer(LogMessages.receivedForceUpdateSignal);
		}
		
		// Set false in done() once an UpdateJob reports that the next job may not proceed.
		if (!canScheduleUpdateJobs) {
			if (logger.isLoggable(Level.FINER)) { 
				logger.finer(LogMessages.ignoringForceUpdateSignal2);
			}
			return;
		}
		
		printJobStatus();
		
		// if there are no update jobs running then cancel
		// the ones that have been scheduled and start our own.
		if (anyUpdateJobsRunning()) {
			if (logger.isLoggable(Level.FINER)) { 
				logger.finer(LogMessages.ignoringForceUpdateSignal);
			}
			return;
		} else {
			// cancel any idle jobs that are sitting around
			// so that they don't run alongside the forced job.
			cancelIdleUpdateJobs();
		}
		
		// check if any jobs started up while we canceled
		if (!anyUpdateJobsRunning()) {
			if (logger.isLoggable(Level.FINER)) { 
				logger.finer(LogMessages.schedulingForcedUpdateJob);
			}
			Job updateJob = new AdminPushUpdateJob();
			updateJob.addJobChangeListener(this);
			updateJob.schedule();
		} else {
			if (logger.isLoggable(Level.FINER)) { 
				logger.finer(LogMessages.ignoringForceUpdateSignal);
			}
		}
	}
	
	private boolean anyUpdateJobsRunning() {
		boolean found = false;
		// Finds jobs whose belongsTo() accepts this manager as their family.
		Job[] allUpdateJobs = Job.getJobManager().find(this);
		for (int j = 0; j < allUpdateJobs.length; j++) {		
			if (Job.RUNNING == allUpdateJobs[j].getState()) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private void cancelIdleUpdateJobs() {
		Job[] allUpdateJobs = Job.getJobManager().find(this);
		for (int j = 0; j < allUpdateJobs.length; j++) {
			Job updateJob = allUpdateJobs[j];
		
			// NONE is included so that jobs created but not scheduled are cancelled as well.
			if (Job.SLEEPING == updateJob.getState() || Job.WAITING == updateJob.getState() ||
				updateJob.getState() == Job.NONE) {
				
				if (logger.isLoggable(Level.FINER)) {
					logger.finer(NLS.bind(LogMessages.cancelingUpdateJob, updateJob));
				}
				updateJob.cancel();
				
			}
			
		}
	}
	
	private void printJobStatus() {
		if (!logger.isLoggable(Level.FINEST)) return;
		
		Job[] allUpdateJobs = Job.getJobManager().find(this);
		if (allUpdateJobs.length == 0) {
			logger.finest("No admin update jobs found");
		}
		for (int j = 0; j < allUpdateJobs.length; j++) {
			Job updateJob = allUpdateJobs[j];
		
			if (Job.RUNNING == updateJob.getState()) {
				logger.finest("Job " + updateJob + " is RUNNING");
			} else if (Job.WAITING == updateJob.getState()) {
				logger.finest("Job " + updateJob + " is WAITING");
			} else if (Job.SLEEPING == updateJob.getState()) {
				logger.finest("Job " + updateJob + " is SLEEPING");
			} else if (updateJob.getState() == Job.NONE) {
				logger.finest("Job " + updateJob + " is NONE");
			}	
		}
	}
	
	private class PreferenceAdapter implements Preferences.IPropertyChangeListener {
		public void propertyChange(Preferences.PropertyChangeEvent event) {
			// Only the property name is checked. Any change to this key, whatever its value,
			// triggers a forced update.
			if (event.getProperty().equals("forceUpdateSignal")) {
				// handle the signal in a separate system job
				Job forceUpdateJob = new Job("handleForceUpdateSignalJob") {

					protected IStatus run(IProgressMonitor monitor) {
						handleForceUpdateSignal();
						return Status.OK_STATUS;
					}
					
				};
				// Running the signal in its own system job keeps the manager's lock off the thread
				// that changed the preference, and hides the job from the progress UI.
				forceUpdateJob.setSystem(true);
				forceUpdateJob.schedule();
			}
		}
	}
}
