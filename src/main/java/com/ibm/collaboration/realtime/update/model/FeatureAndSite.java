package com.ibm.collaboration.realtime.update.model;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;

/**
 * This is used to pair a feature to the configured site where the feature is installed.
 * 
 */
public class FeatureAndSite 
{
	/**
	 * Public and mutable; the constructor stores both references as given, null included.
	 */
	public IFeature feature;
    public IConfiguredSite site;
    
    public FeatureAndSite( IFeature feature, IConfiguredSite site )
    {
    	this.feature = feature;
    	this.site = site;
    }
}
