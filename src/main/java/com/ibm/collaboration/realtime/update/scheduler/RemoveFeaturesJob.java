/*
 * Finds installed features named in uninstall.xml descriptors, removes them, and then asks for a
 * restart. The descriptor locations come from a preference or from the default community's
 * update-site policy. Each site URL is turned into an uninstall.xml URL, parsed into
 * RemoveFeatureOp entries, and matched by id and version rule against the feature references of
 * the local configuration. Matched ops are either sent as uninstall requests to the provisioning
 * service or unconfigured and removed through the Eclipse update operations API. The removeOps
 * list holds the operations that still need a restart; it is handed to a restart job and also
 * drives canNextJobProceed and getRemovedFeatures.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.model.RemoveFeatureOp;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.strings.Messages;
import com.ibm.collaboration.realtime.update.util.PluginMngmntUtils;
import com.ibm.collaboration.realtime.update.util.UpdateURLDecoder;
import com.ibm.collaboration.realtime.update.util.WaitAndRestartJob;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;

import java.io.BufferedInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IUnconfigFeatureOperation;
import org.eclipse.update.operations.IUninstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;
import org.xml.sax.InputSource;

class RemoveFeaturesJob extends BaseUpdateJob {

    private static final Logger     logger      = Logger.getLogger(RemoveFeaturesJob.class.getPackage().getName());
    /**
     * Operations that were executed or queued and still need a restart to finish. It is null until
     * a removal run finds at least one op, and it is recreated empty only on such a run, so a
     * later run that finds nothing keeps the previous list.
     */
    private List                    removeOps;
    /**
     * When true, run only prompts again for a restart with the current removeOps instead of
     * searching for features.
     */
    private boolean                 isWaiting;

    RemoveFeaturesJob() {
        super("UninstallJob");
        // Marks the job as a system job, so the platform progress UI does not list it.
        setSystem(true);
    }

    /**
     * Always reports OK; failures inside removal are logged, not returned as a status.
     */
    protected IStatus run(IProgressMonitor monitor) {

        if (isWaiting) {
            promptForRestart(removeOps);
        } else {
            doFeatureRemoval(monitor);
        }
        return Status.OK_STATUS;
    }

    /**
     * True only when nothing awaits a restart. That is when removeOps is null because no run found
     * ops, or empty because nothing was recorded or a failed provisioning call cleared it.
     */
    public boolean canNextJobProceed() {
        boolean result = false;
        if (removeOps == null || removeOps.size() == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the matched ops, then picks the provisioning path or the update-operations path by
     * the activator's getUseXpdProvisioning flag. removeOps is reset only when ops exist, because
     * both paths append to it.
     */
    private void doFeatureRemoval(IProgressMonitor monitor) {

        RemoveFeatureOp[] uninstallFeatureOps = getUninstallFeatureOps();
        if (uninstallFeatureOps.length > 0) {

            removeOps = new ArrayList();
            if (UpdatePluginActivator.getDefault().getUseXpdProvisioning()) {
                unprovisionFeatures(uninstallFeatureOps, monitor);
            } else {
                removeFeatures(uninstallFeatureOps, monitor);
            }
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Found no features to remove");
        }
    }

    /**
     * Handles each op that canUninstall accepts. A configured feature is unconfigured and recorded
     * in removeOps on success. An unconfigured one is skipped when disableOnly is set, and
     * otherwise removed from its site directly. Direct removals are not recorded, so they alone
     * never trigger a restart prompt. An exception on one op is logged at FINE and the loop moves
     * to the next.
     */
    private void removeFeatures(RemoveFeatureOp[] ops, IProgressMonitor monitor) {

        OperationAdapter adapter = new OperationAdapter();
        for (int i = 0; i < ops.length; i++) {
            RemoveFeatureOp op = ops[i];
            if (canUninstall(op)) {
                try {
                    IConfiguredSite configuredSite = op.getConfiguredSite();
                    if (configuredSite.isConfigured(op.getFeature())) {
                        unconfigureFeature(op, monitor, adapter);
                    } else {
                        if (op.disableOnly()) {
                            if (logger.isLoggable(Level.FINE)) {
                                String id = PluginMngmntUtils.getId(op.getFeature());
                                logger.fine("Feature " + id + " is already unconfigured. Taking no further action.");
                            }
                            continue;
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            String id = PluginMngmntUtils.getId(op.getFeature());
                            logger.fine("Feature " + id + " is already unconfigured. Removing feature.");
                        }
                        configuredSite.remove(op.getFeature(), monitor);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Exception removing feature " + op.getFeatureId(), e);
                    }
                }
            }
        }

        // Prompts only if at least one unconfigure succeeded in this run.
        if (removeOps.size() > 0) {
            promptForRestart(removeOps);
        }
    }

    /**
     * Builds one uninstall ProvisioningRequest per eligible op and submits them all in a single
     * process call. For each request an uninstall operation is created and queued in removeOps
     * without being executed here; that list goes to the restart job. On a non-OK status the list
     * is cleared, so no restart is prompted and the next job may proceed.
     */
    private void unprovisionFeatures(RemoveFeatureOp[] ops, IProgressMonitor monitor) {

        List list = new ArrayList(ops.length);
        for (int i = 0; i < ops.length; i++) {
            RemoveFeatureOp op = ops[i];
            if (canUninstall(op)) {
                IFeature feature = op.getFeature();
                if (logger.isLoggable(Level.FINE)) {
                    String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);
                    logger.fine("Creating uninstall ProvisioningRequest for " + idAndVersion);
                }
                // The request carries only the feature id, its version and the action string
                // uninstall.
                ProvisioningRequest request = new ProvisioningRequest();
                request.setId(PluginMngmntUtils.getId(feature));
                request.setVersion(PluginMngmntUtils.getVersion(feature));
                request.setAction("uninstall");
                list.add(request);

                IConfiguredSite configuredSite = op.getConfiguredSite();
                IUninstallFeatureOperation operation = OperationsManager.getOperationFactory().createUninstallOperation(
                        configuredSite, feature);
                removeOps.add(operation);
            }
        }

        // success turns false only on a non-OK status. An exception from stopping the bundle or
        // from process is logged at WARNING and leaves it true.
        boolean success = true;
        if (list.size() > 0) {

            try {
                // Stop the provisioning UI bundle while the requests are processed
                Platform.getBundle("com.ibm.rcp.provisioning.ui").stop();

                // Listeners of UpdateProvisioningProgress get inProgress before processing and
                // completed from the finally block, so completed is posted even when processing
                // throws.
                setProvisioningProgress("inProgress");
                IStatus status = ProvisioningServiceFactory.getInstance().process(
                        (ProvisioningRequest[]) list.toArray(new ProvisioningRequest[list.size()]), new NullProgressMonitor(), false);
                if (!status.isOK()) {
                    System.out.println("Error unprovisioning features: " + status.getMessage());
                    success = false;
                }

            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            } finally {
                // The UI bundle start sits in finally, so it is attempted whether or not
                // processing failed. Its own failure is logged and does not stop the completed
                // event.
                try {
                    Platform.getBundle("com.ibm.rcp.provisioning.ui").start();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    }
                }
                setProvisioningProgress("completed");
            }

            if (success) {
                promptForRestart(removeOps);
            } else {
                removeOps.clear();
            }
        }
    }

    /**
     * Posts a MessageEvent with a single state property through the shared MessageProcessor.
     */
    private void setProvisioningProgress(final String state) {
        MessageEvent event = new MessageEvent(MessageEventConstants.UpdateProvisioningProgress);
        event.setProperty("state", state);
        MessageProcessor.getInstance().postMessageEvent(event);
    }

    /**
     * Creates and executes an unconfigure operation for the op's feature on its configured site,
     * and adds it to removeOps only when execute returns true. Returns that result; exceptions
     * from execute propagate to the caller.
     */
    private boolean unconfigureFeature(RemoveFeatureOp op, IProgressMonitor monitor, OperationAdapter adapter)
            throws InvocationTargetException, CoreException {

        IFeature feature = op.getFeature();
        IConfiguredSite configuredSite = op.getConfiguredSite();

        IUnconfigFeatureOperation operation = OperationsManager.getOperationFactory()
                .createUnconfigOperation(configuredSite, feature);

        String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);
        if (logger.isLoggable(Level.FINE))
            logger.fine("Unconfiguring feature " + idAndVersion);

        boolean execute = operation.execute(monitor, adapter);
        if (execute) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Successfully unconfigured feature " + idAndVersion);
            removeOps.add(operation);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Did not unconfigure feature " + idAndVersion);
        }
        return execute;
    }

    /**
     * Same pattern as unconfigureFeature but with an uninstall operation. A successful operation
     * is added to removeOps, and the execute result is returned.
     */
    private boolean uninstallFeature(RemoveFeatureOp op, IProgressMonitor monitor, OperationAdapter adapter)
            throws InvocationTargetException, CoreException {

        IFeature feature = op.getFeature();
        IConfiguredSite configuredSite = op.getConfiguredSite();
        IUninstallFeatureOperation operation = OperationsManager.getOperationFactory().createUninstallOperation(
                configuredSite, feature);

        String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);

        if (logger.isLoggable(Level.FINE))
            logger.fine("Uninstalling feature " + idAndVersion);

        boolean execute = operation.execute(monitor, adapter);
        if (execute) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Successfully uninstalled feature " + idAndVersion);
            removeOps.add(operation);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Did not uninsteall feature " + idAndVersion);
        }
        return execute;
    }

    /**
     * Forced ops are always accepted. Otherwise the feature must be configured on its site, and
     * the validator's pending-unconfig check must return null or an OK status. A rejection is only
     * logged at FINE.
     */
    private boolean canUninstall(RemoveFeatureOp op) {

        boolean result = true;

        if (!op.force()) {
            IFeature feature = op.getFeature();
            IConfiguredSite configuredSite = op.getConfiguredSite();

            result = configuredSite.isConfigured(feature);
            if (result) {

                IStatus status = OperationsManager.getValidator().validatePendingUnconfig(feature);
                // A null status counts as acceptance and keeps result true.
                if (status != null) {

                    result = status.isOK();
                    if (!result) {

                        String statusMessage = PluginMngmntUtils.getStatusMessage(status);
                        String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);
                        String message = "Cannot remove feature " + idAndVersion + ". " + statusMessage;
                        if (logger.isLoggable(Level.FINE))
                            logger.fine(message);
                    }
                }
            } else {
                String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);
                String message = "Cannot remove feature [" + idAndVersion + "] because it is already disabled.";
                if (logger.isLoggable(Level.FINE))
                    logger.fine(message);
            }
        }

        return result;
    }

    /**
     * Resolves each parsed op to an installed feature. The first local reference that
     * featuresMatch accepts supplies the IFeature and, if its site is known, the current
     * configured site. A CoreException stops matching but keeps the ops already added. Returns an
     * empty array, never null.
     */
    private RemoveFeatureOp[] getUninstallFeatureOps() {

        ArrayList list = new ArrayList();

        // Get the remove feature ops described from uninstall.xml
        List removeFeatureOps = getRemoveFeatureOps();
        if (removeFeatureOps != null && removeFeatureOps.size() > 0) {

            try {

                // Get references to the actual configured features installed...
                List localFeatureReferences = getLocalFeatureReferences();

                // Now match them with the remove feature ops
                NullProgressMonitor monitor = new NullProgressMonitor();
                for (Iterator iter = removeFeatureOps.iterator(); iter.hasNext();) {

                    RemoveFeatureOp op = (RemoveFeatureOp) iter.next();
                    // Ops without both an id and a version are dropped without a log entry.
                    if (op.getFeatureId() != null && op.getFeatureVersion() != null) {

                        // Find the remove feature op's feature reference
                        IFeatureReference featureRef = getFeatureRef(op, localFeatureReferences, monitor);

                        // If got a ref to feature, save the op for uninstall
                        if (featureRef != null) {

                            IFeature feature = featureRef.getFeature(monitor);
                            if (feature != null) {

                                String idAndVersion = PluginMngmntUtils.getIdAndVersion(feature);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.fine("Located feature to remove: " + idAndVersion);
                                }
                                // Later steps read the feature and configured site from the op.
                                // When the reference has no site, the configured site is not set
                                // here.
                                op.setFeature(feature);

                                ISite site = featureRef.getSite();
                                if (site != null) {
                                    op.setConfiguredSite(site.getCurrentConfiguredSite());
                                }

                                list.add(op);

                            } else {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.fine("Could not locate feature to remove: " + op.getFeatureId());
                                }
                            }
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine("Could not locate feature to remove: " + op.getFeatureId());
                            }
                        }
                    }
                }

            } catch (CoreException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception getting local feature references", e);
                }
            }

        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found no features to remove.");
            }
        }

        return (RemoveFeatureOp[]) list.toArray(new RemoveFeatureOp[list.size()]);
    }

    /**
     * Linear search that returns the first matching reference, or null. The order follows
     * getLocalFeatureReferences, site by site.
     */
    private IFeatureReference getFeatureRef(RemoveFeatureOp op, List list, IProgressMonitor monitor) throws CoreException {

        IFeatureReference reference = null;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            IFeatureReference ref = (IFeatureReference) iter.next();
            if (featuresMatch(op, ref)) {
                reference = ref;
                break;
            }
        }
        return reference;
    }

    /**
     * Ids must be exactly equal. The installed version is then compared with the op's version by
     * match type, ignoring case, and an unknown or missing type is treated as perfect. Example
     * with required 1.2.0: installed 1.2.3 passes compatible, equivalent and greaterOrEqual but
     * not perfect; 1.3.0 fails equivalent; 2.0.0 passes only greaterOrEqual.
     */
    private boolean featuresMatch(RemoveFeatureOp op, IFeatureReference reference) throws CoreException {

        boolean matches = false;

        VersionedIdentifier versionedIdentifier = reference.getVersionedIdentifier();
        // A reference without a versioned identifier never matches.
        if (versionedIdentifier != null) {

            String featureId = op.getFeatureId();
            String identifier = versionedIdentifier.getIdentifier();

            if (featureId.equals(identifier)) {

                PluginVersionIdentifier requiredVersion = new PluginVersionIdentifier(op.getFeatureVersion());
                PluginVersionIdentifier version = versionedIdentifier.getVersion();

                String matchType = op.getMatchType();
                if ("compatible".equalsIgnoreCase(matchType)) {
                    matches = version.isCompatibleWith(requiredVersion);

                } else if ("equivalent".equalsIgnoreCase(matchType)) {
                    matches = version.isEquivalentTo(requiredVersion);

                } else if ("greaterOrEqual".equalsIgnoreCase(matchType)) {
                    matches = version.isGreaterOrEqualTo(requiredVersion);

                } else if ("perfect".equalsIgnoreCase(matchType)) {
                    matches = version.isPerfect(requiredVersion);

                } else {
                    // Use perfect by default
                    matches = version.isPerfect(requiredVersion);
                }

                // Log message if did not find a match
                if (!matches && logger.isLoggable(Level.FINE)) {
                    logger.fine(NLS.bind(LogMessages.featureDidNotMatchUninstallVersion, identifier + "_" + version, requiredVersion
                            .toString()));
                }
            }
        }

        return matches;
    }

    /**
     * Runs on the SWT display thread via asyncExec, so this method returns at once. The
     * WaitAndRestartJob it schedules with no delay receives this same list object.
     */
    private void promptForRestart(final List removeOps) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                String ibmLotusSametimeConnect = Messages.ibmLotusSametimeConnect;
                String removalRestartDialoMesage = Messages.removalRestartDialoMesage;
                new WaitAndRestartJob("WaitAndRestartJob", ibmLotusSametimeConnect, removalRestartDialoMesage, removeOps, false, true)
                        .schedule(0);
            }
        });
    }

    /**
     * Parses every uninstall URL and joins their ops in URL order; the list from the first
     * successful parse becomes the accumulator. A null URL, or a failed open or parse, is logged
     * and skipped. Returns null rather than an empty list when no URL parsed, which
     * getUninstallFeatureOps checks.
     */
    private List getRemoveFeatureOps() {

        List list = null;
        for (Iterator iter = getUninstallFeatureUrls().iterator(); iter.hasNext();) {

            URL url = (URL) iter.next();
            if (url != null) {
                try {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Parsing " + url.toExternalForm());
                    InputSource inputSource = FileUtils.getInputSource(new BufferedInputStream(url.openStream()), true);

                    RemoveFeatureParser parser = new RemoveFeatureParser();
                    parser.parse(inputSource);
                    if (list == null) {
                        list = parser.getRemoveFeatureOps();
                    } else {
                        list.addAll(parser.getRemoveFeatureOps());
                    }

                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Could not open uninstall URL: " + url.toExternalForm());
                    }
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No uninstall url found");
                }
            }
        }

        return list;
    }

    /**
     * A non-blank uninstallUrl preference wins; otherwise the ConnectUpdateUrl policy of the
     * default community supplies the value. Either way the string is split on commas or
     * semicolons, and each site entry is mapped to its uninstall.xml location. An entry whose URL
     * cannot be built adds null to the list, which getRemoveFeatureOps skips.
     */
    private List getUninstallFeatureUrls() {

        List list = new ArrayList();

        // First, check to see if an uninstallUrl has been provided in the
        // plugin preferences
        String urls = UpdatePluginActivator.getDefault().getPluginPreferences().getString("uninstallUrl");
        if (urls == null || "".equals(urls.trim())) {

            // Otherwise, attempt to get the uninstallUrls from the update site
            // policy

            Policy policy = null;
            // The policy is looked up only when a default community with an id exists; otherwise
            // policy stays null.
            if (CommunityUtil.getDefaultCommunity() != null && CommunityUtil.getDefaultCommunity().getId() != null) {
                String id = CommunityUtil.getDefaultCommunity().getId();
                policy = PolicyCache.getInstance().getPolicy(id, "ConnectUpdateUrl");
            }
            if (policy != null) {

                // get the uninstall.xml url from the update site url

                urls = (String) policy.getAttrValue();
                if (urls != null && urls.trim().length() > 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Getting uninstall.xml from update site URLs:" + "\n\n" + urls.replaceAll(",|;", "\n"));
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Update site URL value is invalid. No uninstall.xml can be found.");
                    }
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Did not receive update site URL policy. No uninstall.xml can be found.");
                }
            }
        }

        // Now, convert the update site urls to location of uninstall.xml file
        // and create the corresponding URLs...
        if (urls != null && urls.trim().length() > 0) {
            // Entries are not trimmed, so a space after a separator stays part of the next entry.
            String[] siteUrls = urls.split(",|;");
            for (int i = 0; i < siteUrls.length; i++) {
                String uninstallUrlFromUpdateSiteUrl = getUninstallUrlFromUpdateSiteUrl(siteUrls[i]);
                if (uninstallUrlFromUpdateSiteUrl != null && uninstallUrlFromUpdateSiteUrl.trim().length() > 0) {
                    list.add(getURL(uninstallUrlFromUpdateSiteUrl));
                }
            }
        }

        return list;
    }

    /**
     * Example: a/b/site.xml is cut to a/b/, giving a/b/uninstall.xml; a/b gets a slash added, also
     * giving a/b/uninstall.xml. A name ending in .xml with no slash is cut to the empty string,
     * giving /uninstall.xml.
     */
    private String getUninstallUrlFromUpdateSiteUrl(String siteUrl) {
        StringBuffer buffer = new StringBuffer(128);

        // In case the siteUrl is pointing to the xml file itself, cut off the
        // xml file name
        if (siteUrl.endsWith(".xml")) {
            siteUrl = siteUrl.substring(0, siteUrl.lastIndexOf('/') + 1);
        }

        // Only prepend 'uninstall.xml' with a '/' if that was not already
        // appended to the update url
        buffer.append(siteUrl);
        if (!siteUrl.endsWith("/")) {
            buffer.append('/');
        }
        buffer.append("uninstall.xml");
        return buffer.toString();
    }

    /**
     * Decodes the value as UTF-8 before building the URL. Any failure is logged at FINE and yields
     * null.
     */
    private URL getURL(String value) {

        URL url = null;
        try {
            String decodedValue = UpdateURLDecoder.decode(value, "UTF-8");
            url = new URL(decodedValue);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed to get URL for value " + value, e);
            }
        }

        return url;
    }

    /**
     * Returns the field itself, so callers see later changes. It is null until a removal run finds
     * ops.
     */
    public List getRemovedFeatures() {
        return removeOps;
    }

    /**
     * Flattens the feature references of every configured site in the local site's current
     * configuration, in site order.
     */
    private List getLocalFeatureReferences() throws CoreException {
        ArrayList list = new ArrayList();

        IConfiguredSite[] configuredSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
        for (int i = 0; i < configuredSites.length; i++) {
            IFeatureReference[] featureReferences = configuredSites[i].getFeatureReferences();
            for (int j = 0; j < featureReferences.length; j++) {
                list.add(featureReferences[j]);
            }
        }

        return list;
    }

    /**
     * Listener passed to each executed operation; both callbacks do nothing and return false.
     */
    private class OperationAdapter implements IOperationListener {

        public boolean beforeExecute(IOperation operation, Object o) {
            return false;
        }

        public boolean afterExecute(IOperation operation, Object o) {
            return false;
        }
    }
}
