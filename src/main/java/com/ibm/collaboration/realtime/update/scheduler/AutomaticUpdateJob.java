package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.update.ServiceListener;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.strings.Messages;
import com.ibm.collaboration.realtime.update.util.AdminUpdatesSearchCategory;
import com.ibm.collaboration.realtime.update.util.ClientVersionFilter;
import com.ibm.collaboration.realtime.update.util.GreaterThanFilter;
import com.ibm.collaboration.realtime.update.util.PluginMngmntUtils;
import com.ibm.collaboration.realtime.update.util.UpdateURLDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.ISiteWithMirrors;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.eclipse.update.internal.operations.UpdateUtils;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.EnvironmentFilter;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.IUpdateSearchResultCollectorFromMirror;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;
import org.osgi.framework.Version;

/**
 * Searches the admin update site and collects one install operation per accepted feature. It then
 * filters the list down to the highest versions and assigns each operation a target site.
 */
public class AutomaticUpdateJob
    extends Job
{

    private class SearchResultCollector
        implements IUpdateSearchResultCollector
    {
        /**
         * Operations are created without a target site. initializeDefaultTargetSites fills that in
         * after filtering.
         */
        public void accept(IFeature candidate)
        {
            if (logger.isLoggable(Level.FINER))
            {
                String idAndVersion = PluginMngmntUtils.getIdAndVersion(candidate);
                String message = NLS.bind(LogMessages.creatingInstallOp,
                                          idAndVersion);
                logger.finer(message);
            }

            IInstallFeatureOperation operation =
                OperationsManager.getOperationFactory().createInstallOperation(null,
                                                                               candidate,
                                                                               null,
                                                                               null,
                                                                               null);
            // Synchronize while modifying the updates list, since the result collector
            // may be called from other threads.
            synchronized (updates)
            {
                updates.add(operation);
            }
        }
    }

    /**
     * Result collector that does not use mirrors.
     */
    private class ResultCollectorWithMirrors
        extends SearchResultCollector
        implements IUpdateSearchResultCollectorFromMirror
    {
        private final HashMap mirrors;

        private ResultCollectorWithMirrors()
        {
            this.mirrors = new HashMap(0);
        }

        public IURLEntry getMirror(ISiteWithMirrors site, String url)
            throws OperationCanceledException
        {
            // no mirror is used
            return null;
        }
    }

    static final Logger logger = Logger.getLogger(AutomaticUpdateJob.class.getName());
    private URL updateUrl;
    private String[] featuresToUpdate;
    private List updates;
    private IStatus jobStatus = Status.OK_STATUS;

    // The search request for the automatic search job
    private UpdateSearchRequest searchRequest;

    //default constructor
    public AutomaticUpdateJob(String name)
    {
        // Uses a fresh admin search request and always adds the client version filter.
        this(name, createNewUpdatesRequest(null), true);
    }

    //convenience constructor to make client version filter optional
    public AutomaticUpdateJob(String name, boolean addClientVersionFilter)
    {
        this(name, createNewUpdatesRequest(null), addClientVersionFilter);
    }

    //constructor with an explicit search request
    public AutomaticUpdateJob(String name, UpdateSearchRequest searchRequest,
                              boolean addClientVersionFilter)
    {
        super(name);

        updates = new ArrayList();

        // set up our update search request
        this.searchRequest = searchRequest;

        // Add the client version filter if requested
        if (addClientVersionFilter)
        {
            // The filter is added to the passed request itself, so each constructor call with the
            // same request adds another ClientVersionFilter.
            this.searchRequest.addFilter(new ClientVersionFilter());
        }

        //make the job a low priority, so it won't interfere with other activty
        setPriority(Job.DECORATE);
    }


    public void setUpdateUrl(URL updateUrl)
    {
        this.updateUrl = updateUrl;
    }

    public String[] getUpdateList()
    {
        String[] list = new String[updates.size()];
        for (int i = 0; i < list.length; i++)
        {
            list[i] = ((IInstallFeatureOperation) updates.get(i)).getFeature()
                      .getVersionedIdentifier().getIdentifier();
        }
        return list;
    }

    private URL getUpdateURL()
    {
        // Looked up once and cached. A null result is looked up again on the next call, so a later
        // policy or preference change can still take effect.
        if (updateUrl == null)
        {
            updateUrl = getUpdateMapURL();
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine(NLS.bind(LogMessages.updateSiteUrl, updateUrl));
            }
        }
        return updateUrl;
    }

    public void setFeaturesToUpdate(String[] fids)
    {
        featuresToUpdate = fids;
    }

    private ISiteFeatureReference[] getAllFeaturesFromUpdateSite(IProgressMonitor monitor)
    {
        try
        {
            List list = new ArrayList();
            ISiteFeatureReference[] siteFeatures =
                SiteManager.getSite(getUpdateMapURL(), monitor).getFeatureReferences();
            int n = siteFeatures.length;
            for (int i = 0; i < n; i++)
            {
                ISiteFeatureReference siteFeature = siteFeatures[i];
                // Only add those features that are valid for the platform
                if (UpdateManagerUtils.isValidEnvironment(siteFeature))
                {
                    list.add(siteFeature);
                }
            }
            return (ISiteFeatureReference[]) list
                   .toArray(new ISiteFeatureReference[0]);
        }
        catch (CoreException e)
        {
            if (logger.isLoggable(Level.WARNING))
            {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * True when the feature is not installed, or when the installed version is strictly higher
     * than the candidate. For example, installed 2.0.0 against candidate 1.5.0 gives true, while
     * installed 1.5.0 against 2.0.0, or equal versions, give false. Only the first configured
     * entry with the same id decides.
     */
    public static boolean checkFeature(IFeature updateFeature)
    {
        VersionedIdentifier versionedId = updateFeature.getVersionedIdentifier();
        String id = versionedId.getIdentifier();
        IPlatformConfiguration.IFeatureEntry[] siteFeatures =
            ConfiguratorUtils.getCurrentPlatformConfiguration().getConfiguredFeatureEntries();

        Version candidateVersion =
            new Version(versionedId.getVersion().toString());

        for (int n = 0; n < siteFeatures.length; n++)
        {
            if (id.equals(siteFeatures[n].getFeatureIdentifier()))
            {
                Version installedVersion = new Version(siteFeatures[n].getFeatureVersion());

                if (installedVersion.compareTo(candidateVersion) > 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Constructs a new <code>UpdateSearchRequest</code> initialized with an <code>AdminUpdatesSearchCategory</code>.
     */
    public static UpdateSearchRequest createNewUpdatesRequest(IFeature[] oldFeatures)
    {
        // Limit the search results to those that are greater and match our environment
        AdminUpdatesSearchCategory searchCategory = new AdminUpdatesSearchCategory(true);
        UpdateSearchScope searchScope = new UpdateSearchScope();
        UpdateSearchRequest updateSearchRequest = new UpdateSearchRequest(searchCategory, searchScope);

        // Filters run in order: GreaterThanFilter, then EnvironmentFilter.
        updateSearchRequest.addFilter(new GreaterThanFilter());
        updateSearchRequest.addFilter(new EnvironmentFilter());
        return updateSearchRequest;
    }

    /**
     * Gets the update map URL from the policy cache, if not there fetch
     * from preferences. If not there return null.
     *
     * @return the decoded update map URL, or null
     */
    public static URL getUpdateMapURL()
    {

        String updateMapURL = null;

        Policy policy = PolicyCache.getInstance().getPolicy(
            CommunityUtil.getDefaultCommunity().getId(),
            "ConnectUpdateUrl");
        if (policy != null)
        {
            updateMapURL = (String) policy.getAttrValue();
        }

        String updateMapFromPref = null;
        // A non-empty policy value wins. An absent or empty policy falls back to the preference.
        if (updateMapURL == null || updateMapURL.equals(""))
        {
            updateMapFromPref = UpdatePluginActivator.getDefault().getPluginPreferences().getString(
                "adminUpdatePolicyURL");
            updateMapURL = updateMapFromPref;
        }

        if (updateMapURL != null && updateMapURL.length() > 0)
        {
            try
            {
                // decode this URL to cater for special chars
                String decodedUpdateMapURL =
                    com.ibm.collaboration.realtime.update.util.UpdateURLDecoder.decode(
                    updateMapURL, "UTF-8"); //$NON-NLS-1$
                URL updateURL = new URL(decodedUpdateMapURL);
                return updateURL;
            }
            catch (MalformedURLException e)
            {
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        return null;
    }

    public boolean belongsTo(Object family)
    {
        // Compared by identity, so only the exact family object matches, not an equal one.
        if (ServiceListener.sametimeAutomaticUpdateFamily == family)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Searches the admin update site for new updates.
     */
    public IStatus run(IProgressMonitor monitor)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(LogMessages.runningUpdateJob);
        }

        // Add our update site to our update search request
        searchRequest.getScope().addSearchSite("Admin Update Site", getUpdateURL(), null);
        jobStatus = runUpdates(monitor);
        // The job manager always sees OK. The search outcome is kept in jobStatus for getStatus.
        return Status.OK_STATUS;
    }

    /**
     * Runs and searches for new updates.
     *
     * @param monitor
     * @return the status of the search
     */
    private IStatus runUpdates(IProgressMonitor monitor)
    {
        IPlatformConfiguration current = ConfiguratorUtils.getCurrentPlatformConfiguration();
        URL config = current.getConfigurationLocation();
        IPlatformConfiguration.IFeatureEntry[] siteFeatures =
            current.getConfiguredFeatureEntries();

        ArrayList statusList = new ArrayList();
        ResultCollectorWithMirrors collector = new ResultCollectorWithMirrors();
        try
        {
            searchRequest.performSearch(collector, monitor);
        }
        catch (CoreException ce)
        {
            // A search error is collected, not thrown, so filtering still runs on whatever the
            // collector received.
            statusList.add(ce.getStatus());
        }
        catch (OperationCanceledException e)
        {
            // Cancellation returns at once with updates unfiltered and no target sites assigned.
            return Status.CANCEL_STATUS;
        }

        if (logger.isLoggable(Level.FINE))
        {
            if (updates.size() > 0)
            {
                StringBuffer update = new StringBuffer(""); //$NON-NLS-1$
                for (int i = 0; i < updates.size(); i++)
                {
                    update.append(((IInstallFeatureOperation) updates.get(i)).getFeature().
                                  getVersionedIdentifier()).append(","); //$NON-NLS-1$
                }
                logger.log(
                    Level.FINE,
                    LogMessages.bind(com.ibm.collaboration.realtime.update.strings.LogMessages.newAdminUpdatesBeforeFiltering,
                                     Integer.toString(updates.size()),
                                     update.toString()));
            }
            else
            {
                logger.log(Level.FINE,
                           com.ibm.collaboration.realtime.update.strings.LogMessages.noNewAdminPushUpdatesFound);
            }
        }

        if (featuresToUpdate != null)
        {
            // The explicit feature list is applied before version filtering, so only the named
            // features compete for highest version.
            placeSpecifiedFeaturesInUpdatesList(featuresToUpdate, updates);
        }

        // First filter out any of our admin update feature, since we only want 1 of those
        // as there can only be 1 at any given time.
        if (!filterAdminUpdateFeature())
            // Only process and filter the other features if we dont discover the admin plugin
        {
            filterHighestFeatures();
        }

        if (updates.size() > 0)
        {
            initializeDefaultTargetSites(updates);

            if (logger.isLoggable(Level.INFO))
            {
                StringBuffer update = new StringBuffer(""); //$NON-NLS-1$
                for (int i = 0; i < updates.size(); i++)
                {
                    update.append(((IInstallFeatureOperation) updates.get(i)).getFeature().
                                  getVersionedIdentifier()).append(","); //$NON-NLS-1$
                }

                String logMessage = com.ibm.collaboration.realtime.update.strings.Messages.bind(
                    com.ibm.collaboration.realtime.update.strings.LogMessages.info_foundNewAdminUpdates,
                    Integer.toString(updates.size()), update.toString());
                logger.log(Level.INFO, logMessage);
            }
        }

        searchRequest = null;

        if (statusList.size() == 0)
        {
            return Status.OK_STATUS;
        }
        else if (statusList.size() == 1)
        {
            return (IStatus) statusList.get(0);
        }
        else
        {
            IStatus[] children = (IStatus[]) statusList
                                 .toArray(new IStatus[statusList.size()]);
            // Two or more search errors are combined into one MultiStatus with plugin id
            // "org.eclipse.update.ui" and code 42.
            return new org.eclipse.core.runtime.MultiStatus(
                "org.eclipse.update.ui", 42, children, //$NON-NLS-1$
                "Search Network Probems", null); //$NON-NLS-1$
        }
    }

    /**
     * Helper to set updates to include only the requested features. All
     * features in list that are not contained in the array will be removed.
     *
     * @param fids
     * @param list
     */
    private static void placeSpecifiedFeaturesInUpdatesList(String[] fids, List list)
    {
        ArrayList entriesToKeep = new ArrayList();
        IInstallFeatureOperation op;
        for (Iterator iter = list.iterator(); iter.hasNext(); )
        {
            op = (IInstallFeatureOperation) iter.next();
            if (containsItem(fids, op.getFeature().getVersionedIdentifier()
                             .getIdentifier()))
            {
                entriesToKeep.add(op);
            }
        }
        // Cleared and refilled in place, so the caller's list reference sees the result.
        list.clear();
        list.addAll(entriesToKeep);
    }

    /**
     * Checks if the array containst the string
     *
     * @param array
     * @return
     */
    private static boolean containsItem(String[] array, String item)
    {
        // Every element of array must be non-null, or equals throws.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].equals(item))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Filter out all but highest versions of the admin update feature in update list
     *
     * @return true if the admin update feature was found, false otherwise.
     */
    public boolean filterAdminUpdateFeature()
    {
        if (updates.size() == 0)
        {
            return false;
        }

        // Entries are keyed by label, not id. Of two operations with the same label, only the
        // higher version stays, for example 1.0 and 1.2 keep 1.2. With equal versions, the first
        // one seen stays.
        HashMap lastIds = new HashMap();

        Iterator iter = updates.iterator();
        while (iter.hasNext())
        {
            IInstallFeatureOperation update = (IInstallFeatureOperation) iter
                                              .next();
            String label = update.getFeature().getLabel();
            // VERIFY VERSION TO FIND THE LAST
            VersionedIdentifier last = update.getFeature()
                                       .getVersionedIdentifier();

            // Don't process any other feature other than the admin update feture
            if (last.getIdentifier().equals(AdminPushUpdateJob.ADMIN_UPDATE_FEATURE_PLUGIN))
            {
                IInstallFeatureOperation lastUpdate = null;
                if ( (lastUpdate = (IInstallFeatureOperation) lastIds.get(label)) != null)
                {
                    VersionedIdentifier lastVid = lastUpdate.getFeature().
                                                  getVersionedIdentifier();
                    if (last.getVersion().isGreaterThan(lastVid.getVersion()))
                    {
                        lastIds.put(label, update);
                    }
                }
                else
                {
                    lastIds.put(label, update);
                }
            }
        }

        // With no admin feature, updates stays unchanged and false is returned, so
        // filterHighestFeatures runs next.
        if (lastIds.size() > 0)
        {
            // clear the arrays then fill in with the correct update values
            updates.clear();
            // HashMap.values() has no defined order, so the result order need not match the search
            // order. The field now points to a new list.
            updates = new ArrayList(lastIds.values());
            return true;
        }

        return false;
    }

    private void filterHighestFeatures()
    {
        if (updates.size() == 0)
        {
            return;
        }

        // Keyed by label across all features, so features with different ids but the same label
        // collapse into one entry.
        HashMap lastIds = new HashMap();

        Iterator iter = updates.iterator();
        while (iter.hasNext())
        {
            IInstallFeatureOperation update = (IInstallFeatureOperation) iter
                                              .next();
            String label = update.getFeature().getLabel();
            // VERIFY VERSION TO FIND THE LAST
            VersionedIdentifier last = update.getFeature()
                                       .getVersionedIdentifier();

            IInstallFeatureOperation lastUpdate = null;
            if ( (lastUpdate = (IInstallFeatureOperation) lastIds.get(label)) != null)
            {
                VersionedIdentifier lastVid = lastUpdate.getFeature().
                                              getVersionedIdentifier();
                if (last.getVersion().isGreaterThan(lastVid.getVersion()))
                {
                    lastIds.put(label, update);
                }
            }
            else
            {
                lastIds.put(label, update);
            }
        }

        // clear the arrays then fill in with the correct update values
        updates.clear();
        updates = new ArrayList(lastIds.values());
    }


    /**
     * Initializes the default target sites so each operation is preinstalled.
     * Applies filters to add the correct available target sites.
     * @param updates
     */
    private void initializeDefaultTargetSites(List updates)
    {
        // get an install config for all preinstall procedures
        IInstallConfiguration cfig = null;
        try
        {
            // If the local site cannot be read, cfig stays null and is passed on to the site
            // lookups below.
            cfig = SiteManager.getLocalSite().getCurrentConfiguration();
        }
        catch (CoreException ce)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE,
                           LogMessages.bind(LogMessages.err_exceptionDownloadingUpdates, ce.getMessage()));
            }
        }

        // For each operation without a target site, use the affinity site, then the
        // shared site, then the default target site, then the first suitable site.
        Iterator iter = updates.iterator();
        while (iter.hasNext())
        {
            IInstallFeatureOperation op = (IInstallFeatureOperation) iter.next();
            // Operations that already have a target site are left unchanged.
            if (op.getTargetSite() != null)
            {
                continue;
            }

            // get updatable site where updating plugin is already installed
            IConfiguredSite affinitySite = UpdateUtils.getAffinitySite(cfig, op.getFeature());
            if (affinitySite != null)
            {
                op.setTargetSite(affinitySite);
            }
            // or get shared site where there are other updatable sites.
            else if ( (affinitySite = getSharedSite(cfig)) != null)
            {
                op.setTargetSite(affinitySite);
            }
            else
            {
                // else get default site location
                IConfiguredSite defaultTarget = UpdateUtils.getDefaultTargetSite(cfig,
                    op, false);
                if (defaultTarget != null)
                {
                    op.setTargetSite(defaultTarget);
                }
                else
                {
                    // Can set null when no configured site passes getSiteVisibility.
                    op.setTargetSite(getFirstTargetSite(op, cfig));
                }
            }
        }
    }

    /**
     * Returns the debug site target, creating and adding it if it is not configured yet
     */
    private IConfiguredSite getDebugSiteTarget(IInstallConfiguration cfig)
    {
        // Returns an existing site whose URL contains the debug path. Otherwise it creates and
        // links the directory, and adds it to the configuration only if it is updatable. If an
        // exception occurs, the site is returned as far as it was built, possibly null.
        String debugPath =
            UpdatePluginActivator.getDefault().getLocalDebugUpdateSite();

        // means it's not running in debug mode
        if (debugPath == null)
        {
            return null;
        }
        // The regex "\\\\" matches one backslash, so "C:\dbg\site" becomes "C:/dbg/site" and can
        // match forward-slash URLs.
        debugPath = debugPath.replaceAll("\\\\", "/");

        IConfiguredSite site = null;

        // Search all sites for our debug site entry.
        IConfiguredSite[] allSites = cfig.getConfiguredSites();
        for (int j = 0; j < allSites.length; j++)
        {
            IConfiguredSite currentSite = allSites[j];
            String target = currentSite.getSite().getURL().toString().replaceAll("\\\\", "/");
            if (target.indexOf(debugPath) > -1)
            {
                return currentSite;
            }
        }

        // create a new feature set up under the debug site
        File debugSiteDir = new File(debugPath);
        if ( (debugSiteDir != null) && (! (debugSiteDir.exists())))
        {
            debugSiteDir.mkdirs();
        }

        try
        {
            site = cfig.createLinkedConfiguredSite(debugSiteDir);
            site.setEnabled(true);
            if (site.verifyUpdatableStatus().isOK())
            {
                cfig.addConfiguredSite(site);
            }
        }
        catch (CoreException ce)
        {
            if (logger.isLoggable(Level.WARNING))
            {
                logger.log(Level.WARNING, ce.getMessage(), ce);
            }
        }
        return site;
    }

    private IConfiguredSite getSharedSite(IInstallConfiguration cfig)
    {
        // sharedPath must be non-null, or indexOf throws. It is matched as a substring, and the
        // first configured site that contains it wins.
        String sharedPath = UpdatePluginActivator.getDefault().getSharedSitePath();
        IConfiguredSite site = null;

        // Search all sites for our shared site entry.
        IConfiguredSite[] allSites = cfig.getConfiguredSites();
        for (int j = 0; j < allSites.length; j++)
        {
            IConfiguredSite currentSite = allSites[j];
            String target = currentSite.getSite().getURL().toString();

            // Only the site URL is normalized to forward slashes; sharedPath is used as given.
            if (target.indexOf('\\') > -1)
            {
                target = target.replace('\\', '/');
            }
            if (target.indexOf(sharedPath) > -1)
            {
                site = currentSite;
                break;
            }
        }
        return site;
    }

    /**
     * Assigns a default targert site where updatable sites are avalialbe.
     * Depending on the sites given, the operation can be hindered from completion.
     * @param op
     * @param cfg
     * @return
     */
    private IConfiguredSite getFirstTargetSite(IInstallFeatureOperation op,
                                               IInstallConfiguration cfg)
    {
        // Returns the first site in configured order that passes getSiteVisibility, or null if
        // none does.
        IConfiguredSite[] allSites = cfg.getConfiguredSites();
        for (int j = 0; j < allSites.length; j++)
        {
            if (getSiteVisibility(allSites[j], op, cfg))
            {
                return allSites[j];
            }
        }

        return null;
    }

    /**
     * Given a configured site and an preinstall operation, return if the feature can be updated there
     *
     * @param site
     * @param operation
     * @return
     */
    private boolean getSiteVisibility(IConfiguredSite site,
                                      IInstallFeatureOperation operation,
                                      IInstallConfiguration cfig)
    {
        // site is read-only
        if (!site.isUpdatable())
        {
            return false;
        }
        // site is not in the same location as the feature to update
        // then no go
        IConfiguredSite pre = UpdateUtils.getAffinitySite(cfig, operation.getFeature());
        // When an affinity site exists, it is the only acceptable target.
        if (pre != null)
        {
            // can use only that site for the current feature
            return site.getSite().equals(pre.getSite());
        }

        // site does not have old version of the feature
        if (operation.getOldFeature() != null)
        {
            // Compared by reference with the site that holds the old feature.
            if (site != UpdateUtils.getSiteWithFeature(cfig,
                operation.getOldFeature().getVersionedIdentifier().getIdentifier()))
            {
                // Old version only exists in another site, do not set a target site
                // as it can be assigned manually.
                return false;
            }
        }
        // condition says it can be updatable here.
        return true;
    }


    /**
     * Return the updates available.
     *
     * @return IInstallFeatureOperation[]
     */
    public IInstallFeatureOperation[] getUpdates()
    {
        // Returns a new array, so callers cannot change the internal list through it.
        return (IInstallFeatureOperation[]) updates.toArray(new IInstallFeatureOperation[updates.size()]);
    }

    public IStatus getStatus()
    {
        return jobStatus;
    }

}
