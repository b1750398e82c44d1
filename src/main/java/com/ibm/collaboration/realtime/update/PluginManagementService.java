package com.ibm.collaboration.realtime.update;

import com.ibm.collaboration.realtime.update.model.FeatureInfo;

import java.net.MalformedURLException;

import org.eclipse.core.runtime.CoreException;

/**
 * 
 * Simple service interface meant for external plugins to install/find/manage
 * other optional plugins.
 * 
 * The model objects which back this API (like FeatureInfo) are returned by the
 * methods declared below.
 * 
 */
public interface PluginManagementService {

	/**
	 * Lookup key for this service. It is the interface's fully qualified class name, so renaming
	 * or moving the interface changes the key, and any code holding the old string will no longer
	 * find the service.
	 */
	static final String SERVICE_TYPE = PluginManagementService.class.getName();

	/**
	 * Given a url, get the details about the features hosted at that url. This
	 * lets you see if a url is even reachable and it also lists the feature ids
	 * available on that url. You can then use that feature id to download /
	 * install the feature.
	 * 
	 * All exceptions from the provisioning system are thrown back as core
	 * exceptions
	 * 
	 * @param manifestUrl
	 *            the location of the Sametime update manifest.xml
	 * @return information about provisionable items from the url you passed in.
	 */
	public abstract FeatureInfo[] getInfoForFeatures(String manifestUrl,
			String[] featureIds) throws MalformedURLException,
			CoreException;

	/**
	 * Install the optional feature with the specified id from the specified
	 * manifest url. If the feature is already installed the feature will be
	 * updated and require a restart.
	 * 
	 * @param manifestUrl
	 *            the location of the Sametime update manifest.xml
	 * @param optionalFeatureId
	 *            the feature id you want to install (for example:
	 *            "com.ibm.collaboration.realtime.update")
	 * @return true if a restart is required false otherwise
	 * @throws MalformedURLException
	 * @throws CoreException
	 */
	boolean installFeatures(String manifestUrl, String[] optionalFeatureId)
			throws MalformedURLException, CoreException;

	/**
	 * Get a detailed listing of every feature currently installed.
	 * 
	 * @return all the features currently installed
	 * @throws CoreException
	 * @throws MalformedURLException
	 */
	FeatureInfo[] listFeatures() throws CoreException,
			MalformedURLException;

	/**
	 * Disable a certain feature.
	 * 
	 * @param featureId
	 * @throws CoreException
	 */
	void disableFeature(String featureId) throws CoreException;

	/**
	 * Enable a certain feature.
	 * 
	 * @param featureId
	 * @throws CoreException
	 */
	void enableFeature(String featureId) throws CoreException;

	/**
	 * Uninstall a certain feature.
	 * 
	 * @param featureId
	 * @throws CoreException
	 */
	void uninstallFeature(String featureId) throws CoreException;

	/**
	 * Find out any potential update for a given feature. A core exception will
	 * be thrown if you pass the wrong feature id to a particular url / feature
	 * id combination pointing at a feature jar that does not exists.
	 * 
	 * @param featureId
	 *            the feature you want to install (for example:
	 *            "com.ibm.collaboration.realtime.update").
	 * @param firePluginUpdateEvents
	 *            if true a set of plugin updating / restarting events will be
	 *            fired to inform the plugin if an update is present and / or
	 *            when the core update job has decided to actually apply an
	 *            update.
	 * @return null if no updates are present otherwise returns an object
	 *         wrapping the update update site and id.
	 * @throws MalformedURLException
	 * @throws CoreException
	 */
	FeatureInfo findFeatureUpdate(String featureId,
			boolean firePluginUpdateEvents) throws MalformedURLException,
			CoreException;

	/**
	 * If for some reason a plugin update does not go as planned, a user can
	 * revert the plugin to the previous version that was installed on the
	 * machine. This method will do that.
	 * 
	 * @param featureId
	 *            The id of the feature that was updated.
	 * @throws CoreException
	 */
	void revertFeatureToPreviousVersion(String featureId)
			throws CoreException;

	/**
	 * Find out any potential update for all optional features.
	 * 
	 * @param firePluginUpdateEvents
	 *            if true a set of plugin updating / restarting events will be
	 *            fired to inform the plugin if an update is present and / or
	 *            when the update system has decided to actually apply an update.
	 * @return null if no updates are present otherwise returns an object
	 *         wrapping the update update site and id.
	 * @throws CoreException
	 * @throws MalformedURLException
	 */
	FeatureInfo[] findFeatureUpdates(boolean firePluginUpdateEvents)
			throws CoreException, MalformedURLException;

	/**
	 * Allows you to specify via an API if you want to be alerted to minor/major
	 * updates being present if a new update or optional feature is installed.
	 */
	void setAlertUserOfUpdates(String serviceId);

	/**
	 * Gets if you've enabled or disabled being notified about various minor or
	 * major updates being present using the feature management system.
	 */
	String isAlertUserForUpdatesEnabled();
}
