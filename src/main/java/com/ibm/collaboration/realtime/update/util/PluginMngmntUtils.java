/*
 * Static helpers over the Eclipse Update Manager API. findFeature walks the configured sites of
 * the local site's current configuration, and canFeatureBeInstalled uses it to compare an
 * installed version with one being offered. getStatusMessage flattens an IStatus and its direct
 * children into one string. getFullFeature uses getFeatureReference to swap a LiteFeature for the
 * full feature from its site; the other helpers format identifiers or read a preference.
 */
package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.update.model.FeatureAndSite;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.core.LiteFeature;

public class PluginMngmntUtils
{
	private static String lineSeparator = System.getProperty("line.separator");
	
	/** Class logger */
	static final Logger logger = Logger.getLogger(PluginMngmntUtils.class.getName());
	
	/**
	 * Returns true at the first site that reports the feature configured and stops there; an empty
	 * array gives false.
	 */
	public static boolean isConfigured(IConfiguredSite[] configuredSite, IFeature feature)
	throws CoreException
	{
		boolean configured = false;
        for (int i = 0 ;i < configuredSite.length; i++)
        {
            configured = configuredSite[i].isConfigured(feature);
            if (configured)
            {
            	return configured;
            }
        }
        
		return false;
	}
	
	public static boolean isConfigured(IConfiguredSite configuredSite, IFeature feature)
	{
        if (configuredSite.isConfigured(feature)) {
            return true;
        }
        return false;
	}
	
	/**
	 * Matches on identifier alone, so the first configured site holding any version of the feature
	 * wins, and null means no configured site has it. The feature is loaded with a
	 * NullProgressMonitor, so no progress is reported.
	 */
	public static FeatureAndSite findFeature(String featureId)
	throws CoreException
	{
        IConfiguredSite configuredSites[] = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
        IProgressMonitor monitor = new NullProgressMonitor();
        for (int i = 0 ;i < configuredSites.length; i++)
        {
            IConfiguredSite configuredSite = configuredSites[i];
            IFeatureReference featureRef[] = configuredSite.getFeatureReferences();
            for (int j = 0 ;j < featureRef.length; j++)
            {
            	IFeatureReference iref = featureRef[j];
            	                    	
            	if ( iref.getVersionedIdentifier().getIdentifier().equals( featureId ) )
            	{
            		IFeature feature = iref.getFeature( monitor );
                    return new FeatureAndSite( feature, configuredSite );
            	}
            }
        }		
        return null;
	}
	
	/**
	 * Installable when the feature is absent or its installed version is lower. For example,
	 * installed 2.0.0 against offered 1.5.0 or 2.0.0 gives false, and against 2.1.0 gives true.
	 * Only the first match from findFeature is compared.
	 */
	public static boolean canFeatureBeInstalled( VersionedIdentifier importFeatureVer )
	throws CoreException
	{
        FeatureAndSite featureSite = PluginMngmntUtils.findFeature( importFeatureVer.getIdentifier() );
        if (featureSite == null)
        	return true;
        
        IFeature feature = featureSite.feature;
        if (feature.getVersionedIdentifier().getVersion().isGreaterOrEqualTo(importFeatureVer.getVersion()))
        	return false;

        return true;
	}
	
	/**
	 * Joins id and version with an underscore, so id a.b and version 1.0.0 give a.b_1.0.0. A
	 * missing part appears as the text null, because StringBuffer appends a null string that way.
	 */
	public static String getIdAndVersion(IFeature feature)
	{
		StringBuffer idver = new StringBuffer();
		String id = PluginMngmntUtils.getId( feature );
		String ver = PluginMngmntUtils.getVersion( feature );
		idver.append( id );
		idver.append("_");
		idver.append( ver );
		
		return idver.toString();
	}
	
    /**
     * Null when the feature has no versioned identifier.
     */
    public static String getId( IFeature feature )
    {
        String id = null;
        VersionedIdentifier vidref  = feature.getVersionedIdentifier();
        if (vidref != null)
        	id = vidref.getIdentifier();

        return id;
    }

    /**
     * Null when either the versioned identifier or its version is missing.
     */
    public static String getVersion( IFeature feature )
    {
        String version = null;
        VersionedIdentifier vidref  = feature.getVersionedIdentifier();
        if (vidref != null && vidref.getVersion() != null)
        {
            version = vidref.getVersion().toString();
        }
        
        return version;
    }	
	
    public static String getStatusMessage(IStatus status)
    {
    	return getStatusMessage(status, true);
    }

    /**
     * Traverses the child status entries and returns
     * the reported messages in a concatenation of error
     * strings.
     * @param status The status to evaluate.
     * @param append Whether to put a line separator before
     * each child message.
     * @return The full error message.
     */
    public static String getStatusMessage(IStatus status, boolean append)
    {
    	// Only the status and its immediate children are read; grandchildren are not visited. A
    	// null status yields an empty string.
    	StringBuffer sb = new StringBuffer(512);
        if(null != status)
        {
        	sb.append(status.getMessage());
        	IStatus[] childStats = status.getChildren();
        	for (int x = 0; x < childStats.length; x++)
        	{
        		IStatus curStatus = childStats[x];

        		// With append true, a parent A with children B and C gives A, B and C each on its
        		// own line; with false they run together as ABC.
        		if(append)
            		sb.append(lineSeparator);
        	
        		sb.append(curStatus.getMessage());
        	}
        }
		return sb.toString();
    }
    
    /**
     * Null when the feature declares no update site; otherwise the entry's URL in external form.
     */
    public static String getUpdateSite( IFeature feature )
    {
        IURLEntry entry = feature.getUpdateSiteEntry();
        if (entry != null)
        	return entry.getURL().toExternalForm();
        
        return null;
    }
    
    /**
     * A feature that is not a LiteFeature is returned as is. For a LiteFeature, the lightweight
     * feature itself comes back when no matching site reference exists or loading the full one
     * throws.
     */
    public static IFeature getFullFeature( IFeature source )
    {
    	IFeature converted = source;
    	if (source instanceof LiteFeature)
    	{
    		logger.finest("Found LiteFeature, going to convert it to full feature.  Feature = " + source.getLabel());
    		ISiteFeatureReference featureRef = getFeatureReference( source );
    		if (featureRef != null)
    		{
    			try {
    				converted = featureRef.getFeature( null );
    			} catch( CoreException ce ) {
        			logger.logp(Level.FINE, "PluginMngmntUtils", "getFullFeature", "Error getting full feature from LiteFeature", ce);
    			}
    		}
    		else
    			logger.logp(Level.FINE, "PluginMngmntUtils", "getFullFeature", "Full feature not found");
    	}
    	
    	return converted;
    }
    
    /**
     * Searches the feature's own site for a reference with an equal versioned identifier, so id
     * and version must both match. A reference whose identifier cannot be read is logged and
     * skipped rather than ending the search; when nothing matches, null is returned after logging.
     */
    private static ISiteFeatureReference getFeatureReference(IFeature feature)
    {
        ISiteFeatureReference[] references = feature.getSite().getFeatureReferences();
        ISiteFeatureReference fref = null;
        for (int i = 0; i < references.length; i++) 
        {
        	fref = references[i];
        	try {
        		if (feature.getVersionedIdentifier().equals(fref.getVersionedIdentifier()) == false)
        		{
        			continue;
        		}
        		
        		return fref;
        	} catch(CoreException ce) {
    			logger.logp(Level.FINE, "PluginMngmntUtils", "getFeatureReference", "An exception occurred getting the version identifier", ce);
        	}
        }
        
		logger.logp(Level.FINE, "PluginMngmntUtils", "getFeatureReference", "Could not locate feature reference for feature " + feature.getVersionedIdentifier().toString());
        return null;
    }
    
    /**
     * Returns an empty string when the preference is unset; null contexts leave the lookup to the
     * preference service's default scope order.
     */
    public static String getPreference(String bundleId, String prefName)
    {
    	IPreferencesService service = Platform.getPreferencesService();
    	return service.getString(bundleId, prefName, "", null);
    }
}
