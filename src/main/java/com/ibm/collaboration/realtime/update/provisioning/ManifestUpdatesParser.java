/*
 * Reads a manifest-updates document with SAX into a list of ManifestUpdate objects, kept in
 * document order. Call parse once with the input, then getManifestUpdates for the result. All the
 * work happens in startElement: each manifest-update element creates a ManifestUpdate, and each
 * updateSitePkg element is attached to the most recently created one. Any exception during parsing
 * is logged and swallowed, so the list keeps whatever was read before the failure.
 */
package com.ibm.collaboration.realtime.update.provisioning;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for the IBM Lotus Sametime Connect client provisioning manifest.xml update BOM file
 */
class ManifestUpdatesParser extends DefaultHandler 
{
	private static final Logger logger= Logger.getLogger(ManifestUpdatesParser.class.getPackage().getName());
	
    /**
     * getManifestUpdates returns this list itself, not a copy.
     */
    ArrayList           manifestUpdates = new ArrayList();		// of ManifestUpdate
    private ManifestUpdate  currentManifest;
    
	List getManifestUpdates() 
	{
		return manifestUpdates;
	}

	void parse( InputSource is ) 
	{
		try {
		
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setNamespaceAware( true );
	        // do not resolve external entities or DTDs
	        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
	        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	        SAXParser parser = factory.newSAXParser();
	        parser.parse( is, this );
        }
        catch ( Exception e )
        {
        	if ( logger.isLoggable(Level.INFO))
        		logger.log( Level.INFO, "Exception parsing feature.xml", e );
        }
	}

	public void startElement( String uri, String localName, String qName, Attributes attrs ) throws SAXException
	{
	    // Tags are matched on qName, the raw name as written, so a prefixed tag would not match.
	    if (qName.equals("manifest-update"))
	    {
	    	currentManifest = new ManifestUpdate();
	    	manifestUpdates.add( currentManifest );
	    	
	    	currentManifest.setId( attrs.getValue("id") );
	    	currentManifest.setName( attrs.getValue("name") );
	    	currentManifest.setManifest( attrs.getValue("manifest") );
	    	currentManifest.setUpdateSiteURL( attrs.getValue("updateSiteUrl") );
	    	currentManifest.setCoreBundleVersion( attrs.getValue("coreBundleVersion") );
	    	currentManifest.setMatchRule( attrs.getValue("match") );
	    	currentManifest.setOs( attrs.getValue("os") );
	    	
	    	// status and updateSiteDownloadFailureCount are parsed with Integer.valueOf. A
	    	// non-numeric value throws NumberFormatException, which ends the whole parse through
	    	// the catch in parse. An absent or empty value leaves the default, STATUS_NEW or 0.
	    	String statusStr = attrs.getValue("status");
	    	if ( statusStr != null && statusStr.length() > 0)
	    	{
	    		int statusCode = Integer.valueOf(statusStr).intValue();
	    		currentManifest.setStatus( statusCode );
	    	}
	    	
	    	statusStr  = attrs.getValue("updateSiteDownloadFailureCount");
	    	if ( statusStr != null && statusStr.length() > 0)
	    	{
	    		int numFailures = Integer.valueOf(statusStr).intValue();
	    		currentManifest.setUpdateSiteDownloadFailureCount( numFailures );
	    	}
	    }
	    else if (qName.equals("updateSitePkg"))
	    {
	    	// package holding the installable update site
	    	UpdateSitePkg updateSitePkg = new UpdateSitePkg();
	    	currentManifest.setUpdateSitePkg( updateSitePkg );
   		
	    	updateSitePkg.setUrl( attrs.getValue("url") );
	    	updateSitePkg.setCheckSum( attrs.getValue("checkSum") );
	    	String s = attrs.getValue("downloadDelayRange");
	    	if ( s != null && s.length() > 0 )
	    		updateSitePkg.setDownloadDelayRange(Integer.valueOf(s));
	    	// Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
	    	// extract value gives false.
	    	updateSitePkg.setExtract(Boolean.valueOf(attrs.getValue("extract")));
	    }
	}

	public void endElement( String uri, String localName, String name ) throws SAXException
	{
	}

	public void characters( char[] ch, int start, int length ) throws SAXException
	{
			
	}
}
