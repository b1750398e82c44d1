/*
 * Update search filter, combinable with other BaseFilter filters, that accepts a feature only if
 * its version is strictly greater than every installed feature with the same identifier. Installed
 * features are looked up through UpdateUtils.getInstalledFeatures on every call rather than
 * cached, so each answer reflects the installation as it is at that moment.
 */
package com.ibm.collaboration.realtime.update.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.search.BaseFilter;

/**
 * Filter class that accepts only features newer than every installed version.
 * It extends BaseFilter so users can combine several filters
 *
 */
public class GreaterThanFilter extends BaseFilter {
	static final Logger logger = Logger.getLogger(GreaterThanFilter.class.getName());


	public GreaterThanFilter() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.update.search.IUpdateSearchFilter#accept(org.eclipse.update.core.IFeature)
	 */
	public boolean accept(IFeature feature) {

		PluginVersionIdentifier available = feature.getVersionedIdentifier().getVersion();
		// Example: with 3.0.0 installed, an available 3.0.0 is rejected and 3.0.1 is accepted;
		// with nothing installed, every version passes.
		IFeature[] installedFeatures = org.eclipse.update.internal.operations.UpdateUtils.getInstalledFeatures(
				feature.getVersionedIdentifier(), false);
		// no installed feature can be older
		if (installedFeatures.length == 0) {
			return true;
		}

		// verify that at least one installed feature isn't newer
		for (int nInstalled = 0; nInstalled < installedFeatures.length; nInstalled++) {
			PluginVersionIdentifier installed = installedFeatures[nInstalled].getVersionedIdentifier().getVersion();
			if (available.isGreaterThan(installed) == false) {
				//old version already installed
				return false;
			}
		}
		// accept filter
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.update.search.IUpdateSearchFilter#accept(org.eclipse.update.core.IFeatureReference)
	 */
	public boolean accept(IFeatureReference featureRef) {
		try {
			// The string form starts with the id followed by one separator character, so dropping
			// the id plus one character leaves the version; for example, com.x.feat_1.2.0 with id
			// com.x.feat becomes 1.2.0. The result is used only in the FINER log.
			String feat_ver = featureRef.getVersionedIdentifier().toString();
			String feat_id = featureRef.getVersionedIdentifier().getIdentifier();

			// An empty id means there is no prefix to strip.
			if (!feat_id.equals("")) { //$NON-NLS-1$
				feat_ver = feat_ver.substring(feat_id.length()+1);
			}
			if ( (logger!=null) && (logger.isLoggable(Level.FINER)) )
				logger.log(Level.FINER, "******* greater than Filter match = " + feat_id + ";;;" + feat_ver);

			// A CoreException from reading the reference's identifier rejects the feature.
			PluginVersionIdentifier available = featureRef.getVersionedIdentifier().getVersion();
			IFeature[] installedFeatures = org.eclipse.update.internal.operations.UpdateUtils.getInstalledFeatures(
					featureRef.getVersionedIdentifier(), false);
			// no installed feature can be older
			if (installedFeatures.length == 0) {
				return true;
			}

			// verify that at least one installed feature isn't newer
			for (int nInstalled = 0; nInstalled < installedFeatures.length; nInstalled++) {
				PluginVersionIdentifier installed = installedFeatures[nInstalled].getVersionedIdentifier().getVersion();
				if (available.isGreaterThan(installed) == false) {
					//old version already installed
					return false;
				}
			}
			// accept filter
			return true;
		} catch (CoreException e) {
		}
		// do not accept filter
		return false;
	}
}
