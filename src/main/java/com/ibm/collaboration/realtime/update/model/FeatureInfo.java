/*
 * A plain mutable bean for one feature's name, version, id, description, enabled flag, update
 * site, licence text, size and install state. It only stores what its setters are given and does
 * no checking or conversion.
 */
package com.ibm.collaboration.realtime.update.model;

/**
 * What the plug-in management service reports of a feature: installed or found on an update site.
 */
public class FeatureInfo {

	private String name;
	private String version;
	private String featureId;
	private String description;
	/**
	 * Like featureCanBeInstalled, false until a setter runs.
	 */
	private boolean enabled;
	private String updateSiteUrl;
	private String licenseText;
	private String size;
	private boolean featureCanBeInstalled;
	/**
	 * Free text shown beside featureCanBeInstalled; nothing here keeps the two consistent.
	 */
	private String installStatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUpdateSiteUrl() {
		return updateSiteUrl;
	}

	public void setUpdateSiteUrl(String updateSiteUrl) {
		this.updateSiteUrl = updateSiteUrl;
	}

	public String getLicenseText() {
		return licenseText;
	}

	public void setLicenseText(String licenseText) {
		this.licenseText = licenseText;
	}

	/** The download size as the update site gives it. */
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Named like the field, without an is or get prefix, so bean introspection does not find this
	 * property.
	 */
	public boolean featureCanBeInstalled() {
		return featureCanBeInstalled;
	}

	public void setFeatureCanBeInstalled(boolean featureCanBeInstalled) {
		this.featureCanBeInstalled = featureCanBeInstalled;
	}

	/** Why the feature can or cannot be installed. */
	public String getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(String installStatus) {
		this.installStatus = installStatus;
	}
}
