/*
 * Reacts to the end of an AutomaticUpdateJob by acting on the install operations it found. When
 * that job found nothing, a RemoveFeaturesJob is scheduled; when its status is not OK, the found
 * features are logged and the adapter's state is cleared. Otherwise a background job installs all
 * found features as one batch, configures those that still need it, and then asks the UI thread to
 * schedule a WaitAndRestartJob. The fields startup and theJob are shared across done, that
 * background job and the UI runnable, and each is cleared once its part of the flow is finished.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.update.ServiceListener;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.util.JarVerificationService;
import com.ibm.collaboration.realtime.update.util.WaitAndRestartJob;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.model.InstallAbortedException;
import org.eclipse.update.operations.IBatchOperation;
import org.eclipse.update.operations.IConfigFeatureOperation;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.OperationsManager;

/**
 * An IJobChangeListener that is used to track when the
 * AutomaticUpdateJob completes successfully.  When it does,
 * launch a job to install and configure the found updates
 * and prompt the user to restart Sametime.
 *
 */
public class UpdateJobChangeAdapter extends JobChangeAdapter {
	
	final static Logger logger = Logger.getLogger(UpdateJobChangeAdapter.class.getName());

	/**
	 * Source of the job whose updates are installed; done does nothing while it is null.
	 */
	private ServiceListener startup;
	private AutomaticUpdateJob theJob;
	
	public UpdateJobChangeAdapter(ServiceListener startup) {
		this.startup = startup;
	}
	
	/**
	 * Only sets theJob, so done returns at once for an adapter built this way, but
	 * installAndConfigure can still be called directly.
	 */
	public UpdateJobChangeAdapter(AutomaticUpdateJob theJob) {
		this.theJob = theJob;
	}
	
	public void done(IJobChangeEvent event) {
		// automatic update job has completed
		if (startup == null || !(event.getJob() instanceof AutomaticUpdateJob)) {
			return;
		}
		// The updates come from the listener's current job, not from the job carried by the event.
		theJob = (AutomaticUpdateJob) startup.getJob();
		if (theJob == null) return;
		
		
		// check if updates were found
		if (theJob.getUpdates().length > 0) {
			// This is a reference comparison with the shared OK_STATUS instance, so any other
			// status object is handled as a failure, even one whose severity is OK.
			if (theJob.getStatus() != Status.OK_STATUS) {
				// only list the failed updates when fine logging is on
				if (logger.isLoggable(Level.FINE)) {
					StringBuffer msg = new StringBuffer("Error with AdminPushUpdates: ");
					for (int i = 0; i < theJob.getUpdates().length; i++) {
						msg.append(theJob.getUpdates()[i].getFeature().getLabel()).append(",");
					}
					logger.log(Level.FINE, msg.toString());
				}
				
				// Clearing startup makes every later done call return early, so this adapter
				// handles no further completions.
				theJob = null;
				startup = null;
				return;
			}
			// install the updates and configure the ones
			// that need configuration.
			Job configure = new Job("Install Updates Job") {
				protected IStatus run(IProgressMonitor monitor) {
					try {
						installAndConfigure();
						// startup must still be set here, because the UI runnable reads it later
						// and clears it itself.
						promptForRestart();
						theJob = null;
					} catch (CoreException e) {
						logger.log(Level.SEVERE, LogMessages.err_exceptionDownloadingUpdates ,e);
					}
					return Status.OK_STATUS;
				}				
			};
			configure.setPriority(Job.INTERACTIVE);
			configure.schedule(); 
		} else {			
			// no updates found, run the uninstall job
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("no updates found, running uninstall job"); //$NON-NLS-1$
			}
			// No change listener is attached to this job here.
			new RemoveFeaturesJob().schedule();
		}		
		
	}
	
	/**
	 * Installs and configures all updates found by the
	 * AutomaticUpdateJob
	 * @throws CoreException
	 */
	public void installAndConfigure() throws CoreException{
		// Requires theJob to be set; the same array drives both install and configure, so
		// configure sees every found feature.
		IInstallFeatureOperation[] jobs = theJob.getUpdates();				
		IProgressMonitor monitor = new NullProgressMonitor();
		install(jobs, monitor);
		// Runs whatever install returned, because the boolean result is not checked; features left
		// unconfigured are filtered out in getConfigureOperations.
		configure(jobs, monitor);			
	}
	
	private boolean install(IInstallFeatureOperation[] operations, IProgressMonitor monitor) throws CoreException{
		IBatchOperation installActivity = getBatchInstallOperation(operations);	
		// The monitor passed in is replaced, so no progress reaches the caller.
		monitor = new NullProgressMonitor();
		boolean installed = install(monitor, installActivity);		
		return installed;
	}

	private boolean install(IProgressMonitor monitor, IBatchOperation operation)
			throws CoreException {
		boolean installed = true;
		try {
			operation.execute(monitor, new OperationListener());
		} catch (InvocationTargetException e) {			
			// An aborted install is not logged, and other causes are logged only at FINE; both
			// paths return false.
			if (!(e.getTargetException() instanceof InstallAbortedException)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, LogMessages.bind(LogMessages.err_exceptionDownloadingUpdates, e.getMessage()));
				}
			}
			installed = false;
		} 	
		return installed;
	}

	private void configure(IInstallFeatureOperation[] operations, IProgressMonitor monitor) {
		IConfigFeatureOperation[] configActivities = getConfigureOperations(operations);
		// Each operation runs on its own, and an exception is logged at INFO and WARNING with the
		// feature label, then the loop moves on, so one failing feature does not stop the rest.
		for (int i = 0; i < configActivities.length; i++) {				
			IConfigFeatureOperation element = configActivities[i];
			String label = element.getFeature().getLabel();
			try {
				element.execute(monitor, new OperationListener());
			} catch (Exception e) {
				if (logger.isLoggable(Level.INFO)) { 
					logger.log(Level.INFO, e.getMessage(), e); 
				}
				if (logger.isLoggable(Level.WARNING)) { 
					logger.log(Level.WARNING, LogMessages.UpdateJobChangeAdapter_3 + label, e);
				}
			} 				
		}
	}
	
	/**
	 * A new instance is passed to each execute call; it holds no state.
	 */
	private class OperationListener implements IOperationListener {
		public boolean afterExecute(IOperation operation, Object arg1) {
			return false;
		}
		public boolean beforeExecute(IOperation operation, Object arg1) {
			return false;
		}						
	}
	
	/**
	 * Builds a batch install operation for the given update operations.
	 */
	private IBatchOperation getBatchInstallOperation(IInstallFeatureOperation[] jobs) {	
		// One verifier is shared by every install operation in the batch.
		JarVerificationService verifier = new JarVerificationService(null);
		IInstallFeatureOperation[] installActivities = new IInstallFeatureOperation[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			IInstallFeatureOperation op = jobs[i];		
			IFeature[] optionalFeatures = null;
			IFeatureReference[] oldFeatures = null;	
			// Rebuilds each operation from its target site and feature, passing null for both old
			// and optional features, so only the feature itself is installed; installActivities[i]
			// matches jobs[i].
			IInstallFeatureOperation activity = OperationsManager.getOperationFactory().createInstallOperation(op.getTargetSite(), op.getFeature(), oldFeatures, optionalFeatures, verifier);
			installActivities[i] = activity;		
		}
		
		IBatchOperation batchActivity = OperationsManager.getOperationFactory().createBatchInstallOperation(installActivities);
		return batchActivity;
	}
	
	/**
	 * Creates config operations for the features that still need configuring.
	 */
	private IConfigFeatureOperation[] getConfigureOperations(IInstallFeatureOperation[] jobs) {
		// Holds only the features that pass needsToBeConfigured; if none pass, an empty array is
		// returned.
		ArrayList configActivities = new ArrayList();
		for (int i = 0; i < jobs.length; i++) {		
			IInstallFeatureOperation op = jobs[i];
			IConfiguredSite jobTarget = op.getTargetSite();
			if (needsToBeConfigured(op, jobTarget)) {
				IFeature feature = op.getFeature();
				IConfigFeatureOperation configActivity = OperationsManager.getOperationFactory().createConfigOperation(jobTarget, feature);
				configActivities.add(configActivity);
			}
		}
		IConfigFeatureOperation[] ops = 
			(IConfigFeatureOperation[])configActivities.toArray(new IConfigFeatureOperation[configActivities.size()]);
		
		return ops;
	}
	
	/**
	 * A feature needs configuring if it is not configured on the site
	 * and its pending configuration validates without problems.
	 */
	private boolean needsToBeConfigured(
			IInstallFeatureOperation op, IConfiguredSite jobTarget) {
		boolean needsConfig = false;
		IFeature feature = op.getFeature();
		// A feature that is already configured on its target site returns false without being
		// validated.
		if (!jobTarget.isConfigured(feature)) {
			IStatus status = OperationsManager.getValidator().validatePendingConfig(feature);
			// Only a null result counts as valid; a returned status of any severity leaves the
			// feature unconfigured.
			if (status == null) {
				needsConfig = true;
			}
		}
		return needsConfig;
	}
	
	
	/**
	 * Asynchronously prompts the user to restart Sametime
	 */
	private void promptForRestart() {
		// asyncExec queues the runnable on the UI thread and returns at once, so the install job
		// ends before the restart job is scheduled.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Reads startup when the runnable runs, which is why startup is cleared only after
				// this point.
				List listUpdate = Arrays.asList(((AutomaticUpdateJob)startup.getJob()).getUpdates());
				WaitAndRestartJob job = new WaitAndRestartJob(
						"WaitAndRestartJob", listUpdate, false); //$NON-NLS-1$
				job.schedule(0);
				startup = null;
			}

		});
	}		
	
	
}
