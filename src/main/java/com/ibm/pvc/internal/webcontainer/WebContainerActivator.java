package com.ibm.pvc.internal.webcontainer;

import com.ibm.pvc.internal.webcontainer.trackers.XMLParserServiceTracker;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/********************************************************************************
 * 
 * Bundle activator of the web container: 
 *    a) loads the web container configuration 
 *    b) tracks the SAXParserFactory service.
 * 
 ********************************************************************************/
public class WebContainerActivator implements BundleActivator {

	/** Tracks whether or not the XML parser service is available */
	protected ServiceTracker xmlParserTracker;
	/** The bundle context **/
	private static BundleContext context = null;
	/** The configuration data **/
	private static WebContainerConfigMgr config = null;
	
  	/** 
  	 * Loads the configuration and starts tracking the XML parser service.
  	 * 
  	 */   
	public void start(BundleContext bundle) throws Exception {
	  		
	  		// Both fields are static so WebContainer can reach them; WebContainer reads http.port
	  		// through getWebContainerConfig. The system properties are read once, here.
	  		context = bundle;
		  	config = new WebContainerConfigMgr();
	    	xmlParserTracker = new ServiceTracker(bundle, SAXParserFactory.class.getName(), new XMLParserServiceTracker(this));
		 	xmlParserTracker.open();
	}
  
	public void stop(BundleContext bundle) throws Exception {
	  	xmlParserTracker.close();
	  	config = null;
	  	// Static config is cleared after the tracker closes, and destroy on the singleton runs
	  	// last.
	  	WebContainer.getWebContainer(this).destroy();		
	}
	
	public ServiceTracker getXmlParserTracker() {
		return xmlParserTracker;
	}
	
	public static BundleContext getBundleContext() {
		return context;
	}
	
	public static WebContainerConfigMgr getWebContainerConfig() {
		return config;
	}
}
