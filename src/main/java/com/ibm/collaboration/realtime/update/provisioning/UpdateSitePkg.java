/*
 * Describes a packaged update site: its location, checksum, download delay range and whether to
 * extract it. The location is stored as the given string and parsed into a URL only when getUrl is
 * called; getName uses that URL.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A packaged installable update site referenced by a manifest-update.
 */
public class UpdateSitePkg 
{
	private String strUrl;
	private URL url;
	private int downloadDelayRange;
	private String checkSum;
	private boolean extract;
	
	public String getCheckSum() 
	{
		return checkSum;
	}

	public void setCheckSum(String checkSum) 
	{
		this.checkSum = checkSum;
	}

	public int getDownloadDelayRange() 
	{
		return downloadDelayRange;
	}

	public void setDownloadDelayRange(int downloadDelayRange) 
	{
		this.downloadDelayRange = downloadDelayRange;
	}

	public boolean extract()
	{
		return extract;
	}

	public void setExtract( boolean extract ) 
	{
		this.extract = extract;
	}

	public void setUrl( String strUrl )
	{
		this.strUrl = strUrl;
	}
	public URL getUrl()
	{
		// if we haven't yet created the URL object from the input URL string
		if ( url == null )
		{
			try
			{
				// new URL(null) also throws MalformedURLException, so a missing string gives null.
				// A failure is not cached and is retried on each call, while a successful URL
				// stays cached even if setUrl later changes the string.
				url = new URL( strUrl );
			} catch (MalformedURLException e) {}
		}
		
		return url;
	}
	
	public String getName()
	{
		String name = null;
		URL url = getUrl();
		
		if ( url != null )
		{
			String urlStr = url.toExternalForm();
			// Keeps the text after the last '/', so ".../sites/pkg.zip" gives "pkg.zip", and a URL
			// ending in '/' gives an empty name.
			int index = urlStr.lastIndexOf('/');
			name = urlStr.substring(index+1);
		}
		
		return name;
	}
	
	public String toString()
	{
		return strUrl;
	}

}
