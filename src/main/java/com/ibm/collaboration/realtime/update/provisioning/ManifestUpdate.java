/*
 * Models one manifest-update entry: its identity, the manifest it names, the update site and
 * optional packaged site, a version-match rule, target operating systems and a progress status.
 * ManifestUpdatesParser fills it from XML attributes and ManifestUpdatesWriter writes it back
 * under the same attribute names, so fields and attribute names must change together. STATUS_NEW
 * and STATUS_COMPLETE are whole values, while the four NEEDED codes are distinct bits that
 * addStatus combines and removeStatus clears.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents an IBM Lotus Sametime Connect client provisioning manifest.xml update
 */
public class ManifestUpdate
{
	/*
	 * The status codes supported using the manifest.xml update's status flags
	 */
	public static final int STATUS_NEW	               		= -1;
	public static final int STATUS_COMPLETE   	   		 	= 0;
	/**
	 * Each flag is a single bit (2, 4, 8, 16), so several can be pending at once: 2|8 = 10 means a
	 * merge and a package expansion are both needed.
	 */
	public static final int STATUS_MERGE_NEEDED				= 2;
	public static final int STATUS_SITE_PKG_DOWLOAD_NEEDED	= 4;
	public static final int STATUS_SITE_PKG_EXPAND_NEEDED	= 8;
	public static final int STATUS_SITE_DELETION_NEEDED		= 16;
	
	private String id;
	private String name;
	private String manifest;
	private String updateSiteURL;
	private String coreBundleVersion;
	private String matchRule;
	/**
	 * Stays -1 unless setStatus is called; the parser calls it only when a non-empty status
	 * attribute is present.
	 */
	private int status				= STATUS_NEW;
	private int siteDownloadfailureCount;
	private String provisioningManifestVersion;
	private URL manifestUpdatesUrl;
	private URL manifestUrl;		
	private UpdateSitePkg updateSitePkg;
	private String os;

	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
	
	public String getUpdateSiteURL()
	{
		return updateSiteURL;
	}
	
	public void setUpdateSiteURL(String updateSiteURL)
	{
		this.updateSiteURL = updateSiteURL;
	}
	
	public String getProvisioningManifestVersion()
	{
		return provisioningManifestVersion;
	}

	public void setProvisioningManifestVersion(String provManifestVersion)
	{
		this.provisioningManifestVersion = provManifestVersion;
	}

	public URL getManifestUpdatesUrl()
	{
		return manifestUpdatesUrl;
	}

	public String getCoreBundleVersion() 
	{
		return coreBundleVersion;
	}

	public void setCoreBundleVersion(String coreBundleVersion) 
	{
		this.coreBundleVersion = coreBundleVersion;
	}

	public String getMatchRule() 
	{
		return matchRule;
	}

	public void setMatchRule(String matchRule) 
	{
		this.matchRule = matchRule;
	}
	
	public void setManifestUpdatesUrl(URL manifestUpdatesUrl) 
	{
		this.manifestUpdatesUrl = manifestUpdatesUrl;
	}

	public URL getManifestUrl() 
	{
		return manifestUrl;
	}
	
	public void setManifestUrl(URL manifestUrl) 
	{
		this.manifestUrl = manifestUrl;
	}
	
	public int getStatus() 
	{
		return this.status;
	}
	
	public void setStatus( int status ) 
	{
		this.status = status;
	}
	
	public void addStatus( int statusFlag ) 
	{
		// Sets the given bits and keeps the rest: from 0, addStatus(4) then addStatus(8) gives 12.
		// STATUS_NEW is -1 with every bit set, so addStatus leaves it unchanged.
		this.status |= statusFlag;
	}
	
	public void removeStatus( int statusFlag ) 
	{
		// Clears only the given bits: removeStatus(4) on 12 leaves 8.
		this.status &= ~statusFlag;
	}
	
	public int getUpdateSiteDownloadFailureCount() 
	{
		return this.siteDownloadfailureCount;
	}
	
	public void setUpdateSiteDownloadFailureCount( int failureCount ) 
	{
		this.siteDownloadfailureCount = failureCount;
	}
	
	public UpdateSitePkg getUpdateSitePkg() 
	{
		return updateSitePkg;
	}
	
	public void setUpdateSitePkg( UpdateSitePkg updateSitePkg ) 
	{
		this.updateSitePkg = updateSitePkg;
	}
	
	public String getOs() 
	{
		return os;
	}

	public void setOs(String os) 
	{
		this.os = os;
	}

	/**
	 * Splits the comma-separated os value into a new list. Tokens are not trimmed, so "win32,
	 * linux" yields "win32" and " linux", and a null or empty os yields an empty list.
	 */
	public List getTargetOpSystems( boolean toLowerCase )
	{
		ArrayList  targetOpSystems = new ArrayList();
		
		if ( os == null )
			return targetOpSystems;
		
		StringTokenizer st = new StringTokenizer( os, "," );
		while ( st.hasMoreTokens() )
		{
			String osStr = st.nextToken();
			if ( toLowerCase )
				osStr = osStr.toLowerCase();
			targetOpSystems.add(osStr);
		}
		
		return targetOpSystems;
	}
	
	public String getStatusDescription()
	{
		StringBuffer sbStatus = new StringBuffer();
		String sep = "";
		
		// The two whole values are compared exactly, before any bit tests.
		if ( status == STATUS_COMPLETE )
			sbStatus.append( "STATUS_COMPLETE" );
		if ( status == STATUS_NEW )
			sbStatus.append( "STATUS_NEW" );
		
		// Flag names are joined with "|" in the fixed order merge, expand, download, deletion. sep
		// stays empty until a name has been written, so status 20 gives
		// "STATUS_SITE_PKG_DOWLOAD_NEEDED|STATUS_SITE_DELETION_NEEDED".
		if ( (status & STATUS_MERGE_NEEDED) != 0 )
		{
			sbStatus.append("STATUS_MERGE_NEEDED");
			sep = "|";
		}
		
		if ( (status & STATUS_SITE_PKG_EXPAND_NEEDED) != 0 )
		{
			sbStatus.append( sep );
			sbStatus.append("STATUS_SITE_PKG_EXPAND_NEEDED");
			sep = "|";
		}
		
		if ( (status & STATUS_SITE_PKG_DOWLOAD_NEEDED) != 0 )
		{
			sbStatus.append( sep );
			sbStatus.append( "STATUS_SITE_PKG_DOWLOAD_NEEDED" );
			sep = "|";
		}
		
		if ( (status & STATUS_SITE_DELETION_NEEDED) != 0 )
		{
			sbStatus.append( sep );
			sbStatus.append( "STATUS_SITE_DELETION_NEEDED" );
		}
		
		return sbStatus.toString();
	}
	
	public String toString()
	{
		return "[ID=" + id + 
		", name=" + name +
		", manifest=" + manifest +
		", updateSitePkg=" + updateSitePkg + "]";
	}
}
