/*
 * Turns a list of ManifestUpdate objects into a manifest-updates XML document, either as a String
 * or onto an OutputStream; both paths share generateManifestUpdates, which drives an XmlGenerator.
 * The attribute names are the ones ManifestUpdatesParser reads, so the output can be parsed back.
 * Attributes that hold defaults, such as zero counts or empty strings, are left out, and the
 * parser then falls back to the same defaults. getInstance hands out one shared instance, which
 * holds no state.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import com.ibm.collaboration.realtime.util.XmlAttribs;
import com.ibm.collaboration.realtime.util.XmlGenerator;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

class ManifestUpdatesWriter 
{
	private static ManifestUpdatesWriter writer = new ManifestUpdatesWriter();
	
	static ManifestUpdatesWriter getInstance()
	{
		return writer;
	}
	
	/**
	 * Return the manifest-updates.xml content as a String object.
	 * 
	 * @param manifestUpdates
	 * @param nNumSpacesPerLevel
	 * @return String
	 */
	String getAlertsAsString( List manifestUpdates, int nNumSpacesPerLevel )
	{
		// 5000 is only the buffer's starting capacity; it grows as needed.
		StringBuffer sb = new StringBuffer( 5000 );
		XmlGenerator generator = new XmlGenerator( sb, nNumSpacesPerLevel, true );
		
		generateManifestUpdates( generator, manifestUpdates );

		return sb.toString();
	}

	/**
	 * Writes the manifest-updates.xml file.
	 * 
	 * @param manifestUpdates
	 * @param nNumSpacesPerLevel
	 * @param out
	 * @throws UnsupportedEncodingException
	 */
	void writeManifestUpdates(  List manifestUpdates, int nNumSpacesPerLevel, OutputStream out ) 
		throws UnsupportedEncodingException
	{
		XmlGenerator generator = new XmlGenerator( out, nNumSpacesPerLevel );
		generateManifestUpdates( generator, manifestUpdates );
		generator.close();
	}
	
	private void generateManifestUpdates( XmlGenerator generator, List manifestUpdates )
	{
		XmlAttribs attribs = new XmlAttribs();
		attribs.put( "version", "1.0" );
		generator.addElement("manifest-updates", attribs, false);
		
		// if there are no manifest-update elements to write, just leave <manifest-updates/>
		if ( (manifestUpdates == null) || (manifestUpdates.size() <= 0) )
		{
			generator.endElement("manifest-updates");
			return;
		}
		
		// generate the manifest-update elements
		{
			// iterate over the manifest-update objects
			for ( Iterator iter=manifestUpdates.iterator(); iter.hasNext(); )
			{
				ManifestUpdate manifestUpdate = (ManifestUpdate)iter.next();
				attribs = getManifestUpdateAttribs( manifestUpdate );
				UpdateSitePkg sitePkg = manifestUpdate.getUpdateSitePkg();
				
				// The last argument is true only when there is no package, and in that case no
				// endElement follows for this entry. With a package the element stays open, so
				// updateSitePkg nests inside it before endElement closes it.
				generator.addElement("manifest-update", attribs, (sitePkg == null));
				
				if ( sitePkg != null )
				{
					attribs = getUpdateSitePkgAttribs(sitePkg);
					generator.addElement("updateSitePkg", attribs,  true);
					generator.endElement("manifest-update");
				}
			}
		}

		generator.endElement("manifest-updates");
	}
	
	private XmlAttribs getManifestUpdateAttribs( ManifestUpdate manifestUpdate )
	{
		XmlAttribs attribs = new XmlAttribs();
		
		attribs.put( "id", manifestUpdate.getId() );
		attribs.put( "name", manifestUpdate.getName() );
		attribs.put( "manifest", manifestUpdate.getManifest() );
		// status is always written, including -1 for STATUS_NEW, so it survives a round trip.
		attribs.put( "status", manifestUpdate.getStatus() );
		attribs.put( "os", manifestUpdate.getOs() );
		
		// match is written only when coreBundleVersion is set.
		String s = manifestUpdate.getCoreBundleVersion();
		// A match rule without a core bundle version is dropped here, even though the parser reads
		// the two attributes separately.
		if( s != null )
		{
			attribs.put( "coreBundleVersion", s );
			s = manifestUpdate.getMatchRule();
			if ( s != null )
				attribs.put( "match", s );
		}
		
		int n = manifestUpdate.getUpdateSiteDownloadFailureCount();
		if ( n > 0 )
			attribs.put( "updateSiteDownloadFailureCount", n );
		
		s = manifestUpdate.getUpdateSiteURL();
		if( s != null && s.length() > 0 )
			attribs.put( "updateSiteUrl", s );
		
		return attribs;
	}
	
	private XmlAttribs getUpdateSitePkgAttribs( UpdateSitePkg sitePkg )
	{
		XmlAttribs attribs = new XmlAttribs();
		
		String s = sitePkg.getCheckSum();
		if ( s != null && s.length() > 0 )
			attribs.put("checkSum", s);
		
		int n = sitePkg.getDownloadDelayRange();
		if ( n > 0 )
			attribs.put("downloadDelayRange", n);
		
		// getUrl returns null for a malformed or missing URL string, so such a package is written
		// without a url attribute.
		URL url = sitePkg.getUrl();
		if ( url != null )
			attribs.put("url",url.toExternalForm());
		
		// extract is always written, so it reads back as the same boolean.
		attribs.put("extract",sitePkg.extract());
		
		return attribs;
	}
}
