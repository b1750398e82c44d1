/*
 * A background update job that checks the installed provisioning manifest and looks for manifest
 * updates on the admin update sites. run exits first if the client installation directory is not
 * writable. Otherwise it checks the install manifest; then, only when the runManifestUpdateJob
 * preference is true, it builds the manifest-updates.xml URL for each admin site, keeps the ones
 * that exist and passes them to ManifestUpdateMgr. When the manager reports an update to apply,
 * the job marks that following jobs must not proceed and schedules a restart prompt.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.scheduler.BaseUpdateJob;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.strings.Messages;
import com.ibm.collaboration.realtime.update.util.ManifestMgr;
import com.ibm.collaboration.realtime.update.util.UpdateUtils;
import com.ibm.collaboration.realtime.update.util.WaitAndRestartJob;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Looks for and installs IBM Lotus Sametime Connect client provisioning manifest.xml updates
 */
public class ProvisioningManifestUpdateJob extends BaseUpdateJob
{
	private static final String PROVISIONING_MANIFEST = "install.xml";
	private static final Logger logger= Logger.getLogger( ProvisioningManifestUpdateJob.class.getName());
	/**
	 * Starts true and is set to false only in run, after a manifest update has been processed.
	 * Nothing on this object resets it.
	 */
	private boolean canNextJobProceed = true;
	
	public ProvisioningManifestUpdateJob()
	{
		super( "ProvisioningManifestUpdateJob" );
	}
	
	public boolean canNextJobProceed()
	{
		return canNextJobProceed;
	}

	/**
	 * Every exit path returns OK_STATUS, so callers learn the outcome through canNextJobProceed
	 * rather than through the status.
	 */
	public IStatus run(IProgressMonitor monitor) 
	{
	    if (logger.isLoggable(Level.FINER))
			logger.finer(LogMessages.runningProvisioningManifestJob);
	    
        if ( !UpdateUtils.canWriteToRcpDir() )
        {
        	// Log something, but otherwise just exit, if it turns out that we
        	// can't write to the client installation directory, don't try
        	// looking for provisioning manifest updates
    	    if (logger.isLoggable(Level.FINE))
    			logger.log(Level.FINE,LogMessages.cantWriteToRcp);
    	    return Status.OK_STATUS;
        }
        
        // Runs before the preference check, so the install manifest is checked even when the
        // update lookup is switched off.
        checkProvisioningManifest();
     
        // Skip looking for manifest updates unless the runManifestUpdateJob preference is set
        boolean runJob =  UpdatePluginActivator.getDefault().getPluginPreferences().getBoolean("runManifestUpdateJob");
        if (!runJob) {
        	return Status.OK_STATUS;
        }
        // Collect the reachable manifest-updates URLs of the admin update sites
        List adminUpdateUrls = UpdateUtils.getAdminUpdateUrls();
    	ArrayList updateUrlList = new ArrayList( adminUpdateUrls.size() );

    	for ( Iterator iter=adminUpdateUrls.iterator(); iter.hasNext(); )
		{
    		String urlStr = (String)iter.next();
    		urlStr = UpdateUtils.getFileUrlFromUpdateSiteUrl(urlStr, "manifest-updates/manifest-updates.xml" );
    		// get the full URL for the admin site
    		URL updateUrl = UpdateUtils.getURL(urlStr);
    		if ( updateUrl != null )
    		{
    			// if we can access the update URL
    			if ( UpdateUtils.urlExists(updateUrl, true) )
    				// add it to list of URLs
    				updateUrlList.add( updateUrl );
    	        else if (logger.isLoggable(Level.FINE)) 
    	        {
    				String message = NLS.bind( LogMessages.urlDoesntExist,updateUrl.toExternalForm() );
    				logger.log( Level.FINE,  message );
    			}
    		}
		}
    	
    	// Can be an empty array when no site is reachable; it is still passed to the manager.
    	URL[] updateUrls = (URL [])updateUrlList.toArray( new URL[updateUrlList.size()]);
    	
        if ( ManifestUpdateMgr.getInstance().processManifestUpdateUrls(updateUrls) )
        {
        	canNextJobProceed = false;
        	// The prompt names the merged update, using its id when it has no name, or an empty
        	// name when there is no merged update.
        	ManifestUpdate manifestUpdate = ManifestUpdateMgr.getInstance().getMergedUpdate();
        	String title = Messages.ibmLotusSametimeConnect;
        	String message = Messages.manifestUpdatesFound;
        	
        	String name = "";
        	
        	if ( manifestUpdate != null )	
        		name = (manifestUpdate.getName() == null) ? manifestUpdate.getId() : manifestUpdate.getName();
        	
	    	message = NLS.bind( message, name );
	    	
	    	// Runs as a separate job with no delay, so run returns without waiting for the user's
	    	// answer.
	    	new WaitAndRestartJob( "WaitAndRestartJob", title, message, new ArrayList(), false, false ).schedule(0);
        }
        
        return Status.OK_STATUS;
	}

	private void checkProvisioningManifest() 
	{
		checkProvisioningManifest(ManifestUpdateMgr.getInstance().getInstallManifest());
	}
	
	private void checkProvisioningManifest(File manifestFile ) 
	{
		try {
		    if (logger.isLoggable(Level.FINER))
				logger.finer( LogMessages.runningManifestTypoFixup );
		    new ManifestMgr().checkProvisioningManifest( manifestFile );
		}
		catch ( IOException ex ) {
    	    // A failed check is logged without the exception details, and run carries on with the
    	    // update lookup.
    	    if (logger.isLoggable(Level.FINER))
				logger.finer( LogMessages.exCheckingProvManifest );
		}
	}
}
