package com.ibm.collaboration.realtime.update;

import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.update.scheduler.UpdateJobMgr;
import com.ibm.collaboration.realtime.update.strings.LogMessages;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Community listener that does work only when the default community logs in. It then schedules
 * either the provisioning job or a search job that is loaded by class name.
 */
public class ServiceListener implements CommunityListener {

	private static final Logger logger = Logger.getLogger(ServiceListener.class
			.getName());

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
		// we don't care about lifecycle changes, while we can do something here
		// we don't need to
	}

	/**
	 * Every check below must pass before anything is scheduled. RUNME stops the check only when
	 * the key is stored and false; a missing key lets it run.
	 */
	public void handleCommunityLoginEvent(CommunityLoginEvent event) {

		// only react to logins
		if (event.getType() != 1) {
			return;
		}

		// if the logged on community is not us, ignore it.
		if (!CommunityUtil.isDefaultCommunity(event.getCommunityId())) {
			return;
		}

		// don't run if we should not run.
		if (UpdatePluginActivator.getDefault().getPluginPreferences()
				.contains(UpdatePluginActivator.RUNME)
				&& !UpdatePluginActivator.getDefault().getPluginPreferences()
						.getBoolean(UpdatePluginActivator.RUNME)) {
			return;
		}

		String communityId = event.getCommunityId();
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogMessages.ServiceListener_0
					+ communityId);
		}

		// schedule either the provisioning job or the update search job
		UpdatePluginActivator activator = UpdatePluginActivator.getDefault();
		// When the provisioning flag is set, the delay preference and this listener's own job
		// fields are not used.
		boolean useXpdProvisioning = activator.getUseXpdProvisioning();

		if (useXpdProvisioning) {
			UpdateJobMgr.getInstance().scheduleProvisioningUpdateJob();
		} else {
			scheduleUpdateJob();
		}

	} // end of handleCommunityLoginEvent

	public void scheduleUpdateJob() {

		int updateCheckDelaySecs = UpdatePluginActivator.getDefault()
				.getUpdateCheckDelaySecs();

		// The preference is in seconds and Job.schedule takes milliseconds, so 30 becomes 30000.
		// With no stored value or default, getInt gives 0 and the job runs at once.
		startSearch(updateCheckDelaySecs * 1000);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, NLS.bind(
					LogMessages.ServiceListener_1,
					String.valueOf(updateCheckDelaySecs)));
		}
	} // end of scheduleUpdateJob

	/**
	 * Family token passed to IJobManager.cancel. Only jobs whose belongsTo answers true for this
	 * object are cancelled.
	 */
	public static final Object sametimeAutomaticUpdateFamily = new Object();

	private Job job;

	private IJobChangeListener jobListener;

	/**
	 * Cancels earlier searches in the family, registers a listener and schedules a new job after
	 * delay milliseconds. It returns without scheduling when the listener cannot be created.
	 */
	public void startSearch(long delay) {
		if (job != null) {
			if (jobListener != null) {
				Job.getJobManager().removeJobChangeListener(jobListener);
				jobListener = null;
			}
			Job.getJobManager().cancel(sametimeAutomaticUpdateFamily);
		}
		// If jobListener is null, the update prerequisites are not installed
		if (jobListener == null) {
			jobListener = this.createJobChangeAdapter();
			if (jobListener == null) {
				return;
			}
		}
		Job.getJobManager().addJobChangeListener(jobListener);
		job = createUpdateJob("SametimeGetAdminFeatures", true); //$NON-NLS-1$
		if (job != null) {
			job.schedule(delay);
		}
	} // end of startSearch

	/**
	 * The job class needs a public constructor taking one String. A missing class, a missing
	 * constructor or a constructor that throws is logged at WARNING and yields null.
	 */
	private Job createUpdateJob(String jobName, boolean automatic) {
		try {
			Class<?> classDef = Class
					.forName("com.ibm.collaboration.realtime.update.scheduler.AutomaticUpdateJob");
			Constructor<?> constructor = classDef
					.getConstructor(new Class[] { String.class });
			return (Job) constructor.newInstance(new Object[] { jobName });
		} catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, ex.getMessage(), ex);
			}
			return null;
		}
	}

	/**
	 * Create a job listener for the update jobs.
	 * 
	 * @return a job change listener, or null if it could not be created.
	 */
	private IJobChangeListener createJobChangeAdapter() {
		Object jobListener;
		try {
			// The adapter class needs a public constructor taking a ServiceListener, which
			// receives this instance.
			Class<?> classDef = Class
					.forName("com.ibm.collaboration.realtime.update.scheduler.UpdateJobChangeAdapter");
			Constructor<?> constructor = classDef
					.getConstructor(new Class[] { ServiceListener.class });
			jobListener = constructor.newInstance(new Object[] { this });
		} catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, ex.getMessage(), ex);
			}
			return null;
		}
		return (IJobChangeListener) jobListener;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public void handleCommunityServiceEvent(CommunityServiceEvent event) {
		// we don't care about service changes, while we can do something here
		// we don't need to
	}

	public void handleCommunityStatusEvent(CommunityStatusEvent event) {
		// we don't care about status changes, while we can do something here
		// we don't need to
	}
}
