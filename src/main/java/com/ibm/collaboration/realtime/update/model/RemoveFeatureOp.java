/*
 * Holds the settings for one feature to take out during feature version provisioning: the feature
 * id and version to match, the rule used to match them, whether to force the operation or only
 * disable the feature, and the resolved feature with its configured site. Every field is set and
 * read through plain accessors with no checks.
 */
package com.ibm.collaboration.realtime.update.model;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;

/**
 * Represents a feature that needs to be removed for feature version provisioning.
 *
 */
public class RemoveFeatureOp
{
	/**
	 * These are the accepted values for matchType, but setMatchType stores any string unchecked,
	 * so nothing limits matchType to these four.
	 */
	public static final String RULE_PERFECT         = "perfect";
	public static final String RULE_EQUIVALENT      = "equivalent";
	public static final String RULE_COMPATIBLE      = "compatible";
	public static final String RULE_GREATER_OR_EQUAL= "greaterOrEqual";

	private String       featureId;
	private String       featureVersion;
	private boolean      force;
	private boolean      disableOnly;		// if true, then disable but don't uninstall the feature
	/**
	 * A new operation matches by RULE_PERFECT until setMatchType replaces it.
	 */
	private String       matchType     = RULE_PERFECT;
	private IFeature     feature;
	private IConfiguredSite configSite;
	
	public String getFeatureId()
	{
		return featureId;
	}

	public void setFeatureId(String featureId)
	{
		this.featureId = featureId;
	}

	public String getFeatureVersion()
	{
		return featureVersion;
	}

	public void setFeatureVersion(String featureVersion)
	{
		this.featureVersion = featureVersion;
	}

	public boolean force()
	{
		return force;
	}

	public void setForce(boolean force)
	{
		this.force = force;
	}

	public boolean disableOnly()
	{
		return disableOnly;
	}

	public void setDisableOnly(boolean disableOnly)
	{
		this.disableOnly = disableOnly;
	}

	public IFeature getFeature()
	{
		return feature;
	}

	public void setFeature(IFeature feature)
	{
		this.feature = feature;
	}

	public String getMatchType()
	{
		return matchType;
	}

	public void setMatchType(String matchType)
	{
		this.matchType = matchType;
	}

	public IConfiguredSite getConfiguredSite()
	{
		return configSite;
	}

	public void setConfiguredSite( IConfiguredSite site )
	{
		this.configSite = site;
	}

}
