package com.ibm.collaboration.realtime.update;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.collaboration.realtime.update.internal.PluginManagementServiceImpl;

import org.osgi.framework.BundleContext;

/**
 *  <p>
 *  The main plug-in class of the update plug-in. Other code should only use it
 *  through its getDefault method.
 *  </p>
 *  
 */
public class UpdatePluginActivator extends RtcUIPlugin {
	// The plug-in ID
    public final static String PLUGIN_ID = "com.ibm.collaboration.realtime.update"; //$NON-NLS-1$       

    /**** 'Update Search Job' Preference Keys ******/ 
    
    public final static String ADMIN_UPDATE_POLICY_URL = "adminUpdatePolicyURL"; //$NON-NLS-1$

    public final static String ADMIN_UNINSTALL_URL = "uninstallUrl"; //$NON-NLS-1$
	
    public final static String SHARED_SITE_PATH = "shardSitePath"; //$NON-NLS-1$
	
    public final static String UPDATE_CHECK_DELAY_SECS = "updateCheckDelaySeconds";   //$NON-NLS-1$
    
	public final static String UPDATE_CHECK_INTERVAL_SECS = "updateCheckIntervalSeconds"; //$NON-NLS-1$

	public final static String PREF_OPTIONAL_UPDATE_STARTUP_CHECK = "checkForOptionalUpdatesOnStartup";  //$NON-NLS-1$
	
	public final static String OPTIONAL_UPDATE_POLICY_URL = "optionalUpdatePolicyURL"; //$NON-NLS-1$
    
	public final static String USE_XPD_PROVISIONING = "useXpdProvisioning"; //$NON-NLS-1$
	
	public final static String MIGRATION_SITE_URL = "migrationSiteURL"; //$NON-NLS-1$
	
	public final static String RUN_MANIFEST_UPDATE_JOB = "runManifestUpdateJob"; //$NON-NLS-1$
	
	public final static String SITE_PKG_DOWNLOAD_ATTEMPTS = "updateSitePkgDownloadAttempts"; //$NON-NLS-1$
	
	public final static String FORCE_UPDATE_SIGNAL = "forceUpdateSignal"; //$NON-NLS-1$
	
    public final static String PREF_RESTART_ACTION = "restartAction"; //$NON-NLS-1$
	
    public final static String PREF_RESTART_REMIND_DELAY = "restartRemindDelayMinutes"; //$NON-NLS-1$

    public final static String PREF_FIREST_TIME_RESTART_DELAY = "firstTimeRestartDelayMinutes"; //$NON-NLS-1$

    public final static String PREF_AUTO_UPDATE_PROCEEDS_AFTER_PROV_ERROR = "autoUpdateProceedsAfterProvisionError"; //$NON-NLS-1$
	
    public static final String ACTION_RESTART_NOW = "restart.now"; //$NON-NLS-1$
    public static final String ACTION_RESTART_NOW_OR_LATER = "restart.now.or.later"; //$NON-NLS-1$
    public static final String ACTION_RESTART_ON_NEXT_LOGIN = "restart.on.next.login"; //$NON-NLS-1$
    public static final String ACTION_RESTART_NOW_NO_PROMPT = "restart.now.no.prompt"; //$NON-NLS-1$
    public static final String ACTION_RESTART_OR_DO_NOT_RESTART = "restart.or.do.not.restart"; //$NON-NLS-1$

    /**
     * Read on login by ServiceListener. Only a stored false skips the update check.
     */
    public final static String RUNME = "runme"; //$NON-NLS-1$
    
    public final static String SametimeClientVersionIndicatorFeature = "SametimeClientVersionIndicatorFeature"; //$NON-NLS-1$
    
    private static UpdatePluginActivator plugin = null;
    
    /**
     * Created on the first getScheduler call and kept after that; stop does not clear it.
     */
    private static ServiceListener scheduler = null;
    
    public UpdatePluginActivator() {
        super();        
        // getDefault returns this instance from construction until stop and null afterwards.
        plugin = this;        
    }
    
    /**
     * Registers the scheduler as a listener of every community, so that a sign-in starts the
     * update check, and the plug-in management service.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        CommunityUtil.addListener(getScheduler());
        context.registerService(PluginManagementService.SERVICE_TYPE, new PluginManagementServiceImpl(), null);
    }

    @Override
	public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    } // end of stop 
    
	/** Returns the shared resource plug-in instance */
    public static UpdatePluginActivator getDefault() { return plugin; }
    
    /**
     * Get the single scheduler instance.
     * @return The scheduler
     */
    public static ServiceListener getScheduler() {
        if (scheduler == null) {
            scheduler = new ServiceListener();
        }
        return scheduler;
    } // end of getScheduler

    //add the desired jars and manifest.xml file to this folder
    public String getSharedSitePath() {
        return getPluginPreferences().getString( SHARED_SITE_PATH );
    } // end of getSharedSitePath 
    
    public int getUpdateCheckDelaySecs() {
    	// Value is in seconds; ServiceListener multiplies it by 1000 before scheduling.
    	return getPluginPreferences().getInt(UPDATE_CHECK_DELAY_SECS);
    } // end of getUpdateCheckDelaySecs 
    
	public int getUpdateCheckIntervalSecs() {
		return getPluginPreferences().getInt(UPDATE_CHECK_INTERVAL_SECS);
	} 
	
	public String getLocalDebugUpdateSite() {
		// A system property, not a preference, so it is null whenever the property is not set.
		return System.getProperty( "st.useTargetDebugSite" );		 //$NON-NLS-1$
	}
		    
    public boolean getUseXpdProvisioning() {
    	return getPluginPreferences().getBoolean(USE_XPD_PROVISIONING);
    }
    
    /**
     * Never returns null. A missing value becomes "", and surrounding spaces are trimmed, so "
     * restart.now " equals ACTION_RESTART_NOW.
     */
    public String getRestartAction() {
        String action = getDefault().getPref(PREF_RESTART_ACTION);
        if (action == null) {
            action = "";
        }
        return action.trim();
    }
}
