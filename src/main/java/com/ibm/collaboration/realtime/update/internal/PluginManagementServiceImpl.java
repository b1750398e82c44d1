/*
 * Installs, lists, updates, enables, disables and uninstalls update-manager features, and records
 * in PluginManagmentDataStore which feature ids it has installed. listFeatures and
 * findFeatureUpdates report only the ids recorded in that store, so installFeatures must record
 * ids after an install and uninstallFeature(String) must drop them. An update lookup reads an
 * installed feature's update-site URL and queries that site through getInfoForFeatures, which
 * picks the highest version of each requested id. Each configure, unconfigure or remove is
 * followed by saving the local site, so the change is persisted.
 */
package com.ibm.collaboration.realtime.update.internal;

import com.ibm.collaboration.realtime.update.PluginManagementService;
import com.ibm.collaboration.realtime.update.ServiceListener;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.model.FeatureAndSite;
import com.ibm.collaboration.realtime.update.model.FeatureInfo;
import com.ibm.collaboration.realtime.update.scheduler.AutomaticUpdateJob;
import com.ibm.collaboration.realtime.update.scheduler.UpdateJobChangeAdapter;
import com.ibm.collaboration.realtime.update.strings.Messages;
import com.ibm.collaboration.realtime.update.util.PluginMngmntUtils;
import com.ibm.collaboration.realtime.update.util.UserPolicyUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.UpdateManagerUtils;

public class PluginManagementServiceImpl implements PluginManagementService {

	private static final Logger logger = Logger.getLogger(PluginManagementServiceImpl.class.getName());
	/**
	 * Selectors for the private listFeatures: FEATUREINFO yields FeatureInfo summaries and FEATURE
	 * yields the raw IFeature objects.
	 */
	private static final int FEATUREINFO = 1;
	private static final int FEATURE = 2;

	@Override
	public boolean installFeatures(String updateSiteUrl, String[] arrayOfFeatures) throws MalformedURLException, CoreException {
		// The permission check comes first and a refusal throws a RuntimeException, so a normal
		// return is always true.
		boolean answer = UserPolicyUtil.canUserInstallPlugins(false);
		if (answer) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "installFeatures: siteUrl: '" + updateSiteUrl + "' features: '" + arrayOfFeatures[0] + "' start");
			}
			IProgressMonitor monitor = new NullProgressMonitor();
			// for now, if the feature is already installed just delete
			// it. then install the incoming version
			for (int index = 0; index < arrayOfFeatures.length; index++) {
				// Any installed copy of a requested id is unconfigured and removed before the new
				// version goes in; ids that are not installed are skipped.
				FeatureAndSite featureAndSite = PluginMngmntUtils.findFeature(arrayOfFeatures[index]);
				if (featureAndSite != null) {
					uninstallFeature(featureAndSite, monitor);
				}
			}
			ServiceListener serviceListener = new ServiceListener();
			// While a scheduled job exists, jobs of the automatic update family are cancelled so
			// they do not run alongside this install.
			if (UpdatePluginActivator.getScheduler().getJob() != null) {
				Job.getJobManager().cancel(ServiceListener.sametimeAutomaticUpdateFamily);
			}
			// The job runs directly on the calling thread with the given site URL and ids; old
			// copies have already been removed by the time the URL is parsed.
			AutomaticUpdateJob job = new AutomaticUpdateJob("InstallNewFeature", false);
			job.setUpdateUrl(new URL(updateSiteUrl));
			job.setFeaturesToUpdate(arrayOfFeatures);
			// set the service listener
			serviceListener.setJob(job);
			// run the job
			job.run(monitor);
			// install and configure the plugin
			new UpdateJobChangeAdapter(job).installAndConfigure();

			// Recording the ids makes listFeatures and findFeatureUpdates report these features
			// later.
			PluginManagmentDataStore dataStore = new PluginManagmentDataStore();
			dataStore.addFeaturesToList(arrayOfFeatures);

			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "installFeatures: siteUrl: '" + updateSiteUrl + "' features: '" + arrayOfFeatures[0] + "' complete");
			}
		} else {
			throw new RuntimeException(Messages.noPermissionToInstallPlugins);
		}
		return answer;
	}

	@Override
	public FeatureInfo[] listFeatures() throws CoreException, MalformedURLException {
		List tmpFeatures = listFeatures(FEATUREINFO);
		return (FeatureInfo[]) tmpFeatures.toArray(new FeatureInfo[tmpFeatures.size()]);
	}

	/**
	 * Walks every configured site of the current local configuration and keeps only references
	 * whose id is recorded in the store. One store instance serves the whole walk, so its settings
	 * document is loaded once.
	 */
	private List listFeatures(int requestedType) throws CoreException, MalformedURLException {
		PluginManagmentDataStore dataStore = new PluginManagmentDataStore();

		List tmpFeatures = new ArrayList();
		IProgressMonitor monitor = new NullProgressMonitor();
		IConfiguredSite[] sites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
		for (int siteIndex = 0; siteIndex < sites.length; siteIndex++) {
			IFeatureReference[] featureReferences = sites[siteIndex].getFeatureReferences();
			for (int refIndex = 0; refIndex < featureReferences.length; refIndex++) {
				IFeatureReference reference = featureReferences[refIndex];
				if (dataStore.isFeatureInList(reference.getVersionedIdentifier().getIdentifier())) {
					addFeature(requestedType, tmpFeatures, monitor, sites, reference);
				}
			}
		}

		return tmpFeatures;
	}

	private static String getCorrectFile(String sourceFiles, String fileToFind) {
		File f1 = new File(sourceFiles);
		if (!f1.exists()) {
			File[] files = f1.listFiles();
			for (int index = 0; index < files.length; index++) {
				File selectedFile = files[index];
				if (selectedFile.getName().indexOf(fileToFind) != -1) {
					return selectedFile.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the feature through the reference, then adds a FeatureInfo or the IFeature itself
	 * depending on requestedType; any other type adds nothing. The enabled flag comes from
	 * PluginMngmntUtils.isConfigured over all the given sites.
	 */
	private void addFeature(int requestedType, List tmpFeatures, IProgressMonitor monitor, IConfiguredSite[] sites, IFeatureReference reference) throws CoreException {
		IFeature feature = reference.getFeature(monitor);
		if (requestedType == FEATUREINFO) {
			FeatureInfo featureInfo = new FeatureInfo();
			featureInfo.setName(reference.getName());
			featureInfo.setVersion(reference.getVersionedIdentifier().getVersion().toString());
			featureInfo.setFeatureId(reference.getVersionedIdentifier().getIdentifier().toString());

			IURLEntry description = feature.getDescription();
			// Without a description entry, a localized placeholder text is used.
			if (description != null) {
				String annotation = description.getAnnotation();
				featureInfo.setDescription(annotation);
			} else {
				featureInfo.setDescription(Messages.no_description_available);
			}
			featureInfo.setEnabled(PluginMngmntUtils.isConfigured(sites, feature));
			tmpFeatures.add(featureInfo);
		} else if (requestedType == FEATURE) {
			tmpFeatures.add(feature);
		}
	}

	@Override
	public FeatureInfo[] findFeatureUpdates(boolean ignoreMissingUpdateSites) throws MalformedURLException, CoreException {
		// Only tracked features are checked. Features whose lookup yields null are left out:
		// either no newer version exists, or there is no update site and missing sites are
		// ignored.
		List installedFeatures = listFeatures(FEATURE);
		List updatableFeatures = new ArrayList();
		for (Iterator featureIterator = installedFeatures.iterator(); featureIterator.hasNext();) {
			IFeature feature = (IFeature) featureIterator.next();
			FeatureInfo featureInfo = findUpdate(feature, ignoreMissingUpdateSites);
			if (featureInfo != null) {
				updatableFeatures.add(featureInfo);
			}
		}
		return (FeatureInfo[]) updatableFeatures.toArray(new FeatureInfo[updatableFeatures.size()]);
	}

	@Override
	public FeatureInfo findFeatureUpdate(String featireID, boolean ignoreMissingUpdateSites) throws MalformedURLException, CoreException {
		FeatureAndSite featureAndSite = PluginMngmntUtils.findFeature(featireID);
		// Delegates to findUpdate for the installed feature found for this id.
		return findUpdate(featureAndSite.feature, ignoreMissingUpdateSites);
	}

	/**
	 * Returns the site's highest version only when it is newer than the installed one. For
	 * example, installed 1.0.0 and site 1.2.0 gives 1.0.0 not >= 1.2.0, so the info is returned;
	 * with 1.2.0 on both sides it returns null. A feature with no update-site URL throws unless
	 * ignoreMissingUpdateSites is true, in which case the result is null.
	 */
	private FeatureInfo findUpdate(IFeature feature, boolean ignoreMissingUpdateSites) throws MalformedURLException, CoreException {
		IURLEntry updateSiteEntry = feature.getUpdateSiteEntry();
		if (updateSiteEntry != null && updateSiteEntry.getURL() != null) {
			String updateSiteURL = updateSiteEntry.getURL().toString();
			FeatureInfo featureInfo = getInfoForFeatures(updateSiteURL, new String[] { feature.getVersionedIdentifier().getIdentifier() })[0];
			// Null when the site lists no feature with this id, because that slot of the result
			// array is left empty.
			if (featureInfo == null) {
				return null;
			}
			featureInfo.setUpdateSiteUrl(updateSiteURL);

			// only add it if its version is higher
			if (!feature.getVersionedIdentifier().getVersion().isGreaterOrEqualTo(new PluginVersionIdentifier(featureInfo.getVersion()))) {
				return featureInfo;
			}
		} else if (!ignoreMissingUpdateSites) {
			throw new RuntimeException(Messages.update_site_not_found);
		}
		return null;
	}

	// gets feature information from the update site
	@Override
	public FeatureInfo[] getInfoForFeatures(String siteUrl, String[] featuresToSearchForArray) throws MalformedURLException, CoreException {
		IProgressMonitor npm = new NullProgressMonitor();
		URL url = new URL(siteUrl);
		ISite site = SiteManager.getSite(url, npm);
		ISiteFeatureReference[] featureReferences = site.getFeatureReferences();

		// Maps each requested id to the highest-version reference the site lists for it; for
		// example, references 1.0 and 1.1 for one id leave 1.1.
		Map uniqueList = new HashMap();
		for (int index = 0; index < featureReferences.length; index++) {
			ISiteFeatureReference reference = featureReferences[index];
			for (int arrayIndex = 0; arrayIndex < featuresToSearchForArray.length; arrayIndex++) {
				String feature = featuresToSearchForArray[arrayIndex];
				if (reference.getVersionedIdentifier().getIdentifier().equals(feature)) {
					ISiteFeatureReference tmpFeatureReference = (ISiteFeatureReference) uniqueList.get(feature);
					if (tmpFeatureReference == null || reference.getVersionedIdentifier().getVersion().isGreaterThan(tmpFeatureReference.getVersionedIdentifier().getVersion())) {
						uniqueList.put(feature, reference);
					}
				}
			}
		}

		// One slot per requested id, filled in map iteration order rather than request order. Ids
		// absent from the site leave null slots at the end.
		FeatureInfo[] returnValues = new FeatureInfo[featuresToSearchForArray.length];

		int index = 0;
		for (Iterator featureRefIterator = uniqueList.values().iterator(); featureRefIterator.hasNext();) {
			ISiteFeatureReference featureReference = (ISiteFeatureReference) featureRefIterator.next();
			String featureId = featureReference.getVersionedIdentifier().getIdentifier();
			FeatureInfo featureInfo = new FeatureInfo();
			IFeature feature = featureReference.getFeature(npm);

			featureInfo.setName(feature.getLabel());
			featureInfo.setFeatureId(featureId);
			if (feature.getLicense() != null) {
				featureInfo.setLicenseText(feature.getLicense().getAnnotation());
			}
			featureInfo.setVersion(feature.getVersionedIdentifier().getVersion().toString());

			// The size is stored as the decimal string of the value getDownloadSize reports.
			long downloadSize = feature.getDownloadSize();
			featureInfo.setSize(Long.toString(downloadSize));
			// set the update site url
			featureInfo.setUpdateSiteUrl(siteUrl);

			// can it be installed?
			featureInfo.setFeatureCanBeInstalled(true);
			// does it match the environment
			if (featureInfo.featureCanBeInstalled()) {
				featureInfo.setFeatureCanBeInstalled(UpdateManagerUtils.isValidEnvironment(featureReference));
				if (!featureInfo.featureCanBeInstalled()) {
					featureInfo.setInstallStatus(Messages.plugin_env_not_supported);
				}
			}
			// does the feature already exist
			if (featureInfo.featureCanBeInstalled()) {
				featureInfo.setFeatureCanBeInstalled(PluginMngmntUtils.canFeatureBeInstalled(featureReference.getVersionedIdentifier()));
				if (!featureInfo.featureCanBeInstalled()) {
					featureInfo.setInstallStatus(Messages.plugin_already_installed);
				}
			}
			// set the installed status message
			if (featureInfo.featureCanBeInstalled()) {
				// Only a feature that passes both checks gets the will-install status.
				featureInfo.setInstallStatus(Messages.will_install_plugin);
			}

			returnValues[index] = featureInfo;

			index++;
			// Stops once every slot is filled. The map holds at most one entry per distinct id, so
			// filled slots never exceed the array length.
			if (index == featuresToSearchForArray.length) {
				break;
			}// in the case that we have duplicates
		}
		return returnValues;
	}

	@Override
	public void uninstallFeature(String featureId) throws CoreException {
		IProgressMonitor monitor = new NullProgressMonitor();
		FeatureAndSite featureAndSite = PluginMngmntUtils.findFeature(featureId);
		uninstallFeature(featureAndSite, monitor);
		// After removal the id is dropped from the store, so it no longer appears in listFeatures.
		PluginManagmentDataStore dataStore = new PluginManagmentDataStore();
		dataStore.removeFeatures(featureId);
	}

	private void uninstallFeature(FeatureAndSite featureAndSite, IProgressMonitor monitor) throws CoreException {
		IFeature feature = featureAndSite.feature;
		// Unconfigures before removing, then saves the local site so the removal is persisted.
		featureAndSite.site.unconfigure(feature);
		featureAndSite.site.remove(feature, monitor);
		ILocalSite localSite = SiteManager.getLocalSite();
		localSite.save();
	}

	@Override
	public void enableFeature(String featureId) throws CoreException {
		FeatureAndSite featureAndSite = PluginMngmntUtils.findFeature(featureId);
		IFeature feature = featureAndSite.feature;
		// Configure followed by a save makes the feature active in the persisted configuration;
		// disableFeature mirrors this with unconfigure.
		featureAndSite.site.configure(feature);
		ILocalSite localSite = SiteManager.getLocalSite();
		localSite.save();
	}

	@Override
	public void disableFeature(String featureId) throws CoreException {
		FeatureAndSite featureAndSite = PluginMngmntUtils.findFeature(featureId);
		IFeature feature = featureAndSite.feature;
		featureAndSite.site.unconfigure(feature);
		ILocalSite localSite = SiteManager.getLocalSite();
		localSite.save();
	}

	@Override
	public void revertFeatureToPreviousVersion(String featureId) throws CoreException {
	}

	@Override
	public void setAlertUserOfUpdates(String enable) {
		PluginManagmentDataStore dataStore = new PluginManagmentDataStore();
		// Stored as a string attribute on the settings root; isAlertUserForUpdatesEnabled supplies
		// the default.
		dataStore.setAlertUserOfUpdates(enable);
	}

	@Override
	public String isAlertUserForUpdatesEnabled() {
		PluginManagmentDataStore dataStore = new PluginManagmentDataStore();
		return dataStore.isAlertUserForUpdatesEnabled();
	}
}
