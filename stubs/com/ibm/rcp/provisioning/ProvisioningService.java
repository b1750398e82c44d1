/*
 * Requests run one after another on the calling thread: an install is skipped when a matching
 * feature is already configured, an uninstall is skipped when none is, and any other action is
 * ignored. The local site is saved once, after the last request, and only when something changed.
 * The first exception stops the loop and becomes the ERROR status, so save() is not reached for
 * the requests already carried out.
 */
package com.ibm.rcp.provisioning;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.OperationsManager;

/**
 * Stand-in for the RCP provisioning service: carries out install and uninstall requests with the
 * update manager on the platform's local site.
 */
public class ProvisioningService {
    public static final String ID = "com.ibm.rcp.provisioning";

    /**
     * @param prompt unused: requests run without asking
     * @return OK with code -1 when a feature was installed or removed (a restart is needed), OK
     *         with code 0 when nothing changed, ERROR when a request failed
     */
    public IStatus process(ProvisioningRequest[] requests, IProgressMonitor monitor, boolean prompt) {
        boolean changed = false;
        try {
            for (ProvisioningRequest r : requests) {
                if ("install".equals(r.getAction())) {
                    changed |= install(r, monitor);
                } else if ("uninstall".equals(r.getAction())) {
                    changed |= uninstall(r, monitor);
                }
            }
            if (changed) {
                SiteManager.getLocalSite().save();
            }
        } catch (Exception e) {
            return new Status(IStatus.ERROR, ID, IStatus.ERROR, String.valueOf(e.getMessage()), e);
        }
        return new Status(IStatus.OK, ID, changed ? -1 : 0, changed ? "restart needed" : "nothing to do", null);
    }

    private boolean install(ProvisioningRequest r, IProgressMonitor monitor) throws Exception {
        if (find(r, false) != null) {
            return false;
        }
        ISite site = SiteManager.getSite(new URL(r.getUrl()), monitor);
        for (ISiteFeatureReference ref : site.getFeatureReferences()) {
            if (matches(ref.getVersionedIdentifier(), r)) {
                IFeature feature = ref.getFeature(monitor);
                OperationsManager.getOperationFactory()
                        .createInstallOperation(targetSite(), feature, null, null, null).execute(monitor, null);
                return true;
            }
        }
        throw new CoreException(new Status(IStatus.ERROR, ID, "feature " + r.getId() + " " + r.getVersion() + " not on " + r.getUrl()));
    }

    private boolean uninstall(ProvisioningRequest r, IProgressMonitor monitor) throws Exception {
        Object[] found = find(r, true);
        if (found == null) {
            return false;
        }
        IConfiguredSite site = (IConfiguredSite) found[0];
        IFeature feature = ((IFeatureReference) found[1]).getFeature(monitor);
        if (site.isConfigured(feature)) {
            OperationsManager.getOperationFactory().createUnconfigOperation(site, feature).execute(monitor, null);
        }
        OperationsManager.getOperationFactory().createUninstallOperation(site, feature).execute(monitor, null);
        return true;
    }

    /** The configured site and feature reference the request names, or null. */
    private Object[] find(ProvisioningRequest r, boolean any) throws CoreException {
        for (IConfiguredSite site : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()) {
            for (IFeatureReference ref : site.getFeatureReferences()) {
                if (ref.getVersionedIdentifier().getIdentifier().equals(r.getId())
                        && (any && r.getVersion() == null || matches(ref.getVersionedIdentifier(), r))) {
                    return new Object[] { site, ref };
                }
            }
        }
        return null;
    }

    private static boolean matches(VersionedIdentifier vid, ProvisioningRequest r) {
        if (!vid.getIdentifier().equals(r.getId())) {
            return false;
        }
        if (r.getVersion() == null) {
            return true;
        }
        org.eclipse.core.runtime.PluginVersionIdentifier have = vid.getVersion();
        org.eclipse.core.runtime.PluginVersionIdentifier want = new org.eclipse.core.runtime.PluginVersionIdentifier(r.getVersion());
        String match = r.getMatch() == null ? "perfect" : r.getMatch();
        switch (match) {
        case "equivalent":
            return have.isEquivalentTo(want);
        case "compatible":
            return have.isCompatibleWith(want);
        case "greaterOrEqual":
            return have.isGreaterOrEqualTo(want);
        default:
            return have.isPerfect(want);
        }
    }

    /** The first configured site features can be installed to. */
    private static IConfiguredSite targetSite() throws CoreException {
        for (IConfiguredSite site : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()) {
            if (site.isUpdatable()) {
                return site;
            }
        }
        throw new CoreException(new Status(IStatus.ERROR, ID, "no updatable site"));
    }
}
