/*
 * Update search filter that rejects any feature whose version is not strictly greater than every
 * installed feature with the same identifier. The installed features are read once, in the
 * constructor, from every configured site of the current local configuration and kept as a list.
 * Both accept methods then compare against that snapshot through getInstalledFeatures, so features
 * installed later are not seen.
 */
package com.ibm.collaboration.realtime.update.util;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.search.IUpdateSearchFilter;

/**
 *
 * Accepts only features that are newer than every installed version of the same feature.
 *
 */
public class BackLevelFilter2 implements IUpdateSearchFilter {
	private static final Logger logger = Logger.getLogger(BackLevelFilter2.class.getPackage().getName());
	/**
	 * Snapshot of installed IFeature objects; stays null if computing it failed, in which case
	 * size is 0 and every candidate is treated as having no installed versions.
	 */
	ArrayList installedFeatures = null;
	int size;

	public BackLevelFilter2() {
		installedFeatures = null;
		size = 0;
		// Any CoreException, including one from fetching a single feature, discards the whole
		// list.
		try {
			installedFeatures = computeFeatures(false);
			size = installedFeatures.size();
		} catch (CoreException e) {
			if( logger.isLoggable( Level.WARNING ) ) {
				logger.log( Level.WARNING, "Exception computing features. Update searches may cause failures.", e );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.update.search.IUpdateSearchFilter#accept(org.eclipse.update.core.IFeature)
	 */
	public boolean accept(IFeature feature) {
		// Example: with installed versions 1.0.0 and 2.0.0, an available 1.5.0 is rejected because
		// it is not greater than 2.0.0; 2.0.0 is also rejected because the comparison is strict,
		// while 2.1.0 is accepted.
		PluginVersionIdentifier available = feature.getVersionedIdentifier().getVersion();

		IFeature[] installedFeatures = getInstalledFeatures(feature.getVersionedIdentifier());

		// no installed feature can be older
		if (installedFeatures.length == 0) {
			return true;
		}

		// verify that at least one installed feature isn't newer
		for (int nInstalled = 0; nInstalled < installedFeatures.length; nInstalled++) {
			PluginVersionIdentifier installed = installedFeatures[nInstalled].getVersionedIdentifier().getVersion();
			if (available.isGreaterThan(installed) == false) {
				// old version already installed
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
		// Same comparison as accept(IFeature), but only the reference's identifier is read; a
		// CoreException while reading it rejects the feature.
		try {
			PluginVersionIdentifier available = featureRef.getVersionedIdentifier().getVersion();

			IFeature[] installedFeatures = getInstalledFeatures(featureRef.getVersionedIdentifier());

			// no installed feature can be older
			if (installedFeatures.length == 0) {
				return true;
			}

			// verify that at least one installed feature isn't newer
			for (int nInstalled = 0; nInstalled < installedFeatures.length; nInstalled++) {
				PluginVersionIdentifier installed = installedFeatures[nInstalled].getVersionedIdentifier().getVersion();
				if (available.isGreaterThan(installed) == false) {
					// old version already installed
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


	/**
	 * Search all Features in the Configured Sites of the Current Configurations.
	 */
	private ArrayList computeFeatures(boolean firstLevelOnly) throws CoreException {
	      ArrayList result = new ArrayList();

	      // Look for installed features
	      IConfiguredSite[] configuredSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();

	      for (int i=0; i<configuredSites.length; i++){
	         IConfiguredSite site = configuredSites[i];
	         IFeatureReference[] references;
	         // The inner loop below belongs to neither branch and runs in both cases, over the
	         // configured features or over every feature reference of the site.
	         if (firstLevelOnly)
	            references = site.getConfiguredFeatures();
	         else
	            references = site.getSite().getFeatureReferences();
	            for (int j=0; j<references.length; j++) {
	               IFeatureReference ref = references[j];
	               // Each reference is resolved to a full feature, which can throw and abort the
	               // whole computation.
	               result.add(ref.getFeature(null));
	            }
	      }
	      return result;
	   }


	private IFeature[] getInstalledFeatures(VersionedIdentifier feature) {

		Vector installed = new Vector();
		String id = feature.getIdentifier();

		// Linear scan that matches by identifier only; the caller compares versions.
		for (int i = 0; i < size; i++) {
			IFeature feat = (IFeature) installedFeatures.get(i);
			String id2 = feat.getVersionedIdentifier().getIdentifier();
			if (id2.equals(id)) {
				installed.add(feat);
			}
		}

		return (IFeature[]) installed.toArray(new IFeature[installed.size()]);
	}

}
