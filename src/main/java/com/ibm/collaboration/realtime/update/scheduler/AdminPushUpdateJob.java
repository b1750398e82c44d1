package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.util.PluginMngmntUtils;
import com.ibm.collaboration.realtime.update.util.WaitAndRestartJob;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;

/**
 * Job that checks for updates that are available on the admin update site.
 */
public class AdminPushUpdateJob extends BaseUpdateSearchJob
{
    static final Logger logger = Logger.getLogger(AdminPushUpdateJob.class.getName());

    // our admin update feature id
    static final String ADMIN_UPDATE_FEATURE_PLUGIN = "com.ibm.collaboration.realtime.adminupdate.feature";

    // Cleared while provisioning runs; set again only when provisioning failed with an
    // error and the preference allows the automatic updates to proceed anyway.
    private boolean canNextJobProceed = true;

    public AdminPushUpdateJob() {
        // job name, update URL policy name and preference key of the update URL
        super("SametimeGetAdminFeatures", "ConnectUpdateUrl",
              "adminUpdatePolicyURL");

        //make this job silent, so user is not prompted for job information
        setSystem(true);
        // DECORATE is the lowest Job priority, so this search yields to other scheduled work.
        setPriority(Job.DECORATE);
    }

    /**
     * Hook to add any additional update sites.
     */
    @Override
    protected void addUpdateSites()
    {
        // Add our migration friendly default site first if it exists
        addMigrationUpdateSite();

        super.addUpdateSites();
    }

    /**
     * Adds the migration update site from the plugin preferences, if set.
     * This site will be tried first if it exists, then the policy URL.
     */
    private void addMigrationUpdateSite()
    {
        String migrationSiteUrl = UpdatePluginActivator.getDefault()
                                 .getPluginPreferences().getString("migrationSiteURL");

        // Adds the site only when it is set, non-empty and not already listed, so repeated calls
        // never duplicate it. It is appended before super.addUpdateSites runs.
        if (migrationSiteUrl != null && migrationSiteUrl.length() > 0 && !updateSites.contains(migrationSiteUrl))
        {
            updateSites.add(migrationSiteUrl);
        }
    }

    /**
     * Admin update search is completed, provision the available updates.
     * If the admin update feature is among them, only that feature is provisioned.
     */
    public void handleUpdates()
    {
        // Cleared before anything else so that every path, including an exception from
        // provisioning, leaves the next job blocked. Only the ERROR branch below can set it back
        // to true.
        canNextJobProceed = false;

        // if there are updates avail
        ProvisioningRequest[] requests = new ProvisioningRequest[getAvailableUpdates().size()];

        // create provisioning request object and give it all the data
        // about the update we want req'ed and the update site (URL) its on
        Iterator iterator = getAvailableUpdates().iterator();

        // Holds the list of updates up to the admin update feature.
        List updates = new ArrayList();

        // Keeps requests in step with the iterator. Without the admin feature, all
        // getAvailableUpdates().size() slots are filled in iteration order.
        int i = 0;
        while (iterator.hasNext())
        {
            // get the update feature
            IFeature update = (IFeature) iterator.next();

            // save provisioning data
            requests[i] = new ProvisioningRequest();
            requests[i].setId(PluginMngmntUtils.getId(update));
            requests[i].setVersion(PluginMngmntUtils.getVersion(update));
            requests[i].setMatch("perfect");

            // tell ps we want to add (install) this feature from that update site
            requests[i].setAction("install");
            requests[i].setUrl(PluginMngmntUtils.getUpdateSite(update));

            if (logger.isLoggable(Level.FINER))
            {
                logger.finer(LogMessages.bind(LogMessages.preparingProvisioningRequest,
                                              new String[]
                        {
                            PluginMngmntUtils.getId(update),
                            PluginMngmntUtils.getVersion(update),
                            PluginMngmntUtils.getUpdateSite(update)
                        }));
            }

            // Send only our admin update feature for processing.
            if (PluginMngmntUtils.getId(update).equals(ADMIN_UPDATE_FEATURE_PLUGIN))
            {
                // We encountered the admin update feature, so update it only
                ProvisioningRequest updateRequest = requests[i];
                // Replacing the array drops every request built before the admin feature. The
                // break means features after it are never read, so exactly one request is sent.
                requests = new ProvisioningRequest[1];
                requests[0] = updateRequest;

                // create a new update list with just the admin update feature in it.
                updates = new ArrayList();
                // The list must match requests, because WaitAndRestartJob is handed this list
                // after a successful provisioning.
                updates.add(update);

                break;
            }
            else // not a admin update feature.
            {
                updates.add(update);
            }
            i++;
        }

        // If anything in this block throws, the rest is skipped and the exception is only logged.
        // The UI bundle is still restarted and "completed" is still posted.
        try
        {
            // Stop the provisioning UI bundle while provisioning runs
            Platform.getBundle("com.ibm.rcp.provisioning.ui").stop();

            setProvisioningProgress("inProgress");

            IStatus status = ProvisioningServiceFactory.getInstance()
                             .process(requests, new NullProgressMonitor(), false);

            if (status.isOK())
            {
                // The restart job is scheduled only for an OK status whose code is -1. Other OK
                // codes end here.
                if (status.getCode() == -1)
                {
                    new WaitAndRestartJob("WaitAndRestartJob", updates,
                                          true).schedule(0);
                }
            }
            else
            {
                logger.warning(NLS.bind(LogMessages.warn_provisioningNotOk,
                                        new Integer(status.getCode()), status.getMessage()));

                // On an error status, the automatic update may only proceed if the
                // preference allows it.
                if (status.getCode() == IStatus.ERROR)
                {
                    // Only an ERROR code consults the preference. Other non-OK codes, such as
                    // WARNING or CANCEL, keep the next job blocked.
                    if (UpdatePluginActivator.getDefault().getPrefAsBoolean("autoUpdateProceedsAfterProvisionError"))
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(LogMessages.autoUpdateProceedingDespiteProvError);
                        }
                        canNextJobProceed = true;
                    }
                    else
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.fine(LogMessages.autoUpdateHaltingForProvError);
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
            {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        finally
        {
            try
            {
                // Restart the provisioning UI bundle
                Platform.getBundle("com.ibm.rcp.provisioning.ui").start();
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
            setProvisioningProgress("completed");
        }
    }

    /**
     * Sets the progress state for MTS updates
     */
    private void setProvisioningProgress(String state)
    {
        // States posted here are "inProgress" before provisioning and "completed" after it.
        MessageEvent progressMsg = new MessageEvent(MessageEventConstants.UpdateProvisioningProgress);
        // set provisioning state
        progressMsg.setProperty("state", state); //$NON-NLS-1$
        MessageProcessor.getInstance().postMessageEvent(progressMsg);
    }

    /**
     * No updates handler. Do nothing on no updates found for admin updates.
     */
    public void handleNoUpdates()
    {
    }

    /**
     * Called when no update sites are set for the admin update job.
     */
    public void handleNoUpdateSites()
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(LogMessages.noUpdateSitesAdminUpdateJob);
        }
    }

    /**
     * Indicates if the next update job may proceed after this one.
     */
    public boolean canNextJobProceed()
    {
        // True until handleUpdates runs. After that it is true only if provisioning returned ERROR
        // and the preference allowed proceeding.
        return canNextJobProceed;
    }

}
