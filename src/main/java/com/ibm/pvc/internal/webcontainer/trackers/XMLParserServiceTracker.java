/*
 * Starts the web container when a SAXParserFactory service first appears, and restarts it with
 * another factory when the one in use is withdrawn. addingService and removedService run their
 * start and stop steps while holding lock. A non-null sessionManager marks the container as
 * running. startWebcontainer builds the HTTP server, SSL setup, transports, session manager, JSP
 * and portlet processors, converter settings, service trackers, the socket configuration service
 * and the channel framework, in that order. stopWebcontainer closes the trackers, unregisters the
 * service, and shuts down the transports, server, session manager and SSL manager, so a later
 * start begins from scratch.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfigMgr;
import com.ibm.pvc.internal.webcontainer.WebContainerConfiguration;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.extension.JSPLiteExtensionFactory;
import com.ibm.pvc.internal.webcontainer.security.SSLConfigMgr;
import com.ibm.pvc.internal.webcontainer.service.SocketConfigServiceImpl;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.pvc.webcontainer.provider.IChannelFrameworkProvider;
import com.ibm.pvc.webcontainer.service.SocketConfigService;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.http.HttpTransport;
import com.ibm.ws.jsp.JSPStrBufferFactory;
import com.ibm.ws.jsp.JSPStrBufferImpl;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.http.HttpServer;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * removedService finds replacement factories through the activator's getXmlParserTracker(), whose
 * services it casts to SAXParserFactory.
 */
public class XMLParserServiceTracker implements ServiceTrackerCustomizer {
	
	/**
	 * Taken from the activator when the object is built; used to get services, open trackers,
	 * register the socket service and read bundle resources.
	 */
	private BundleContext context;
	
	protected static TraceComponent tc = Tr.register(XMLParserServiceTracker.class,
    "Web Container", "com.ibm.pvc.webcontainer.resources.messages");
	private WebContainerActivator activator;
	private WebContainerConfigMgr config;
	/**
	 * Guards currentParserFactory and the start and stop sequences, so an add and a remove cannot
	 * interleave a start with a stop.
	 */
	private Object lock = new Object();
	/**
	 * The factory the running container was started with; it is null between a stop and the next
	 * start. It must be set before startWebcontainer, because initializeTrackers hands it to
	 * WebApplicationServiceTracker.
	 */
	private SAXParserFactory currentParserFactory = null;
	
	private HttpServer httpServer;
    /**
     * A non-null value is the running marker: addingService starts only while it is null, and
     * stopWebcontainer resets it.
     */
    private SessionMgrComponentImpl sessionManager;
    private SSLConfigMgr sslConfigMgr;
    
    /**
     * Keep-alive and timeout settings shared by every transport and by SocketConfigServiceImpl.
     * Once an HTTP transport has initialized, MaxKeepAliveConnections is gone from it.
     */
    private Properties httpProperties;
    /**
     * Result of sslConfigMgr.initialize(); merged into channelFwConfig for each channel provider.
     */
    private Properties sslConfig;
	/**
	 * Holds every transport that initializeTransports added; stopWebcontainer shuts each one down.
	 */
	private HashSet transports = new HashSet();
	/**
	 * Built only while null, so it is assembled once for the object's life and later providers
	 * reuse it.
	 */
	private Properties channelFwConfig;
	/**
	 * These five trackers and the registration below are created in each start and closed and
	 * nulled in stopWebcontainer.
	 */
	private ServiceTracker webAppServiceTracker;
	private ServiceTracker userAdminTracker;
	private ServiceTracker settingListenerTracker;
	private ServiceTracker extensionFactoryTracker;
	private ServiceTracker httpServiceTracker;
	private ServiceRegistration socketConfigServiceReg;
	
	
	/**
	 * Reads the bundle context and configuration from the activator's static getters, so those
	 * must be ready before this object is built.
	 */
	public XMLParserServiceTracker(WebContainerActivator activator) {
		this.activator = activator;
		this.context = WebContainerActivator.getBundleContext();
		this.config = WebContainerActivator.getWebContainerConfig();		
	}
	
	/**
	 * Tracks a parser factory and, if the container is not running yet, starts the container with
	 * it. While the container runs, extra factories are tracked but unused until removedService
	 * needs one.
	 */
	public Object addingService(ServiceReference reference){
		
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "addingService");
		}
		
		SAXParserFactory factory = (SAXParserFactory)this.context.getService(reference);
		
		synchronized(this.lock) {
			// only start once; a replacement parser is handled in removedService()
			if (this.sessionManager == null) {			
				try {
					// Assigned before starting, because the web application tracker created during
					// the start captures this value.
					this.currentParserFactory = factory;
			        startWebcontainer();
				} catch (Throwable t) {
					Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
					// Returning null tells the ServiceTracker not to track this reference, so
					// removedService will not be called for it.
					return null;
				}
			}
		}
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "addingService");
		}
		// Returning the factory keeps it tracked; the framework passes it back later as the
		// service argument of removedService.
		return factory;
	}


	/** 
	 * {@inheritDoc}
	 */
	public void modifiedService(ServiceReference reference, Object service) {

	}

	/**
	 * Acts only when the withdrawn service is the factory in use, compared by identity. It stops
	 * the container, then restarts it with the first factory the parser tracker still reports.
	 * Example: factories A (in use) and B, A withdrawn: stop, select B, start.
	 */
	public void removedService(ServiceReference reference, Object service) {
		
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "removedService");
		}
		if ((SAXParserFactory)this.context.getService(reference)
			    == this.currentParserFactory) {
			synchronized(this.lock) {
		        try {
		        	
		        	this.currentParserFactory = null;
		            if (this.sessionManager != null) {
		                this.stopWebcontainer();
		            }
			    // ServiceTracker.getServices() returns null when nothing is tracked; the container
			    // then stays stopped until addingService sees a new factory.
			    Object[] services = this.activator.getXmlParserTracker().getServices();
			    if (services != null &&
			    	services.length > 0) {
			    	this.currentParserFactory = (SAXParserFactory)services[0];
			        this.startWebcontainer();
			    }
		        } catch(Throwable t) {
		        	Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
                    FFDCFilter.processException(t, "removedService", "500");
		        }
			   
			}
		}
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "removedService");
		}
	}
	
	/**
	 * The order carries data between steps. httpServer must exist before the transports and the
	 * socket service use it. sslConfigMgr validates HTTPS ports during initializeTransports and
	 * only then is closed. registerServices reads the httpProperties built there, and
	 * initializeChannels reads sslConfig.
	 */
	private void startWebcontainer() {
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "startWebcontainer");
		}
		try {
			// A missing or non-Integer http.minThreads or http.maxThreads throws here. The catch
			// below then logs it, and no later step runs.
			this.httpServer = new HttpServer(new ThreadPool("HttpServer", ((Integer) config.get("http.minThreads")).intValue(), ((Integer) config.get("http.maxThreads")).intValue()));
			sslConfigMgr = SSLConfigMgr.getInstance();
			sslConfig = sslConfigMgr.initialize();
	    	initializeTransports();
	    	sslConfigMgr.close();
	    	this.sessionManager = new SessionMgrComponentImpl();
	    	this.sessionManager.start((WebContainer)WebContainer.getWebContainer(activator));
	    	String cookieName = (String) config.get("http.sessionCookieName");
	    	this.initializeProcessors();
	    	this.loadConverterConfiguration();
	    	
	    	initializeTrackers();
	    	registerServices();
	    	SecurityContext.setSecurityEnabled(true);
			initializeChannels();
	   } catch(Throwable t) {        
    	Tr.error(tc, "ERROR_STARTING_WEBCONTAINER", t);
    	FFDCFilter.processException(t, "startWebcontainer", "500");
	   }	 
	    
	    if (tc.isEntryEnabled()){
			Tr.exit(tc, "startWebcontainer");
		} 
		
	}
	
	/**
	 * Precondition: the last start got through registerServices, since every tracker and the
	 * registration are dereferenced without null checks. Closing the trackers first stops the
	 * consumers before the transports and server go down.
	 */
	private void stopWebcontainer(){
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "stopWebcontainer");
		}
    	webAppServiceTracker.close();
    	webAppServiceTracker = null;
    	settingListenerTracker.close();
    	settingListenerTracker = null;
    	extensionFactoryTracker.close();
    	extensionFactoryTracker = null;
    	userAdminTracker.close();
    	userAdminTracker = null;
    	httpServiceTracker.close();
    	httpServiceTracker = null;
    	socketConfigServiceReg.unregister();
    	socketConfigServiceReg = null;

    	
        if (transports != null) {
        	java.util.Iterator it = transports.iterator();
        	while (it.hasNext()) {
        		((HttpTransport)it.next()).shutdown(true);
        	}
        }
	    this.httpServer.shutdown();
    	this.sessionManager.stop();
		// Clearing the marker lets the next addingService or removedService start again.
		this.sessionManager = null;
		this.sslConfigMgr.destroy();
		
		if (tc.isEntryEnabled()){
			Tr.exit(tc, "stopWebcontainer");
		}

	}
	
	/**
	 * Copies keep-alive and timeout values from the configuration into httpProperties. It then
	 * creates one transport per HTTP port and one per HTTPS port that has a valid SSL
	 * configuration. A missing key makes toString throw, which aborts startWebcontainer.
	 */
	private void initializeTransports(){
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "initializeTranports");
		}
		this.httpProperties = new Properties();
	
        httpProperties.setProperty("MaxKeepAliveRequests", ((Integer)(config.get("http.maxKeepAliveRequests"))).toString());
        httpProperties.setProperty("MaxKeepAliveConnections", ((Integer)(config.get("http.maxKeepAliveConnections"))).toString());
        httpProperties.setProperty("ConnectionKeepAliveTimeout", ((Integer)(config.get("http.maxKeepAliveTimeout"))).toString()); 
        httpProperties.setProperty("ConnectionIOTimeout", ((Integer)(config.get("http.timeout"))).toString());
        httpProperties.setProperty("useLocalAddress", ((Boolean)(config.get("http.useLocalAddress"))).toString());
         
        HttpTransport transport;
        Integer[] ports = null;
        
        // The port value may be a single Integer or an Integer[]. For example, 8080 becomes
        // [8080], while [80, 8080] gives two transports, the second without
        // MaxKeepAliveConnections. Any other type makes the cast throw out of this method.
        if (config.get("http.port") != null)
        {
        	if (config.get("http.port") instanceof Integer){
        		Integer i = (Integer)config.get("http.port");
        		ports = new Integer[1];
        		ports[0] = i;
        	} else {
        		ports = (Integer[])config.get("http.port"); 
        	}
        	if (ports != null && ports.length > 0) { 
	        	for (int i = 0; i < ports.length;i++){
	        		// The try sits inside the loop, so one failed port is logged and the remaining
	        		// ports are still tried.
	        		try {
	            		transport = new HttpTransport();
	            		transport.setPort(ports[i].toString());
	            		transport.initialize(httpServer, httpProperties,  null);
		        		transports.add(transport);
	            		if (transport != null) {
	            			// only the first transport is given MaxKeepAliveConnections
	    	        		httpProperties.remove("MaxKeepAliveConnections");
	    	        	}  	
	        		} catch (Throwable t){
	        			Tr.error(tc, "ERROR_INITIALIZING_TRANSPORT", t);
	        		}
	        		
	        	}
        	}
        }
    
    	// HTTPS transports get the current httpProperties, which lack MaxKeepAliveConnections if
    	// any HTTP transport initialized.
    	if (config.get("https.port") != null)
    	{
    		Integer[] sslports = null;
    		if (config.get("https.port") instanceof Integer){
        		Integer i = (Integer)config.get("https.port");
        		sslports = new Integer[1];
        		sslports[0] = i;
        	} else {
        		sslports = (Integer[])config.get("https.port"); 
        	}
        	        	
        	if (sslports != null && sslports.length >0){
	    		for (int i = 0; i< sslports.length;i++){
	    			try{
		                // A null or empty result for a port means it has no usable SSL setup. The
		                // thrown Exception is caught just below, so that port is skipped and the
		                // loop goes on.
		                Properties sslCfg = sslConfigMgr.validate(sslports[i].toString());
						if (sslCfg != null && !sslCfg.isEmpty()) {
						    transport = new HttpTransport(); 
						    transport.setPort(sslports[i].toString());
						    transport.initialize(httpServer, httpProperties, sslCfg);
	                        transports.add(transport);
						} else {
	                        Tr.error(tc, "ERROR_INVALID_SSL_CONFIG");
	                        throw new Exception();
			            }
	                } catch (Throwable t){
	                	Tr.error(tc, "ERROR_INITIALIZING_TRANSPORT", t);
	                }
	    			
	    		}
    		}
    	}
    	
    	if (tc.isEntryEnabled()){
			Tr.exit(tc, "initializeTranports");
		}
    
	}
	
	/**
	 * Instantiates each "provider" element from the channel framework extension point and
	 * initializes it with shared properties. Those come from the file named by a system property,
	 * or are empty if it is unset or fails to load, plus sslConfig. With several providers, each
	 * is set on WebContainer in turn, so the last one set remains. A null registry, extension
	 * point or extension list makes it return quietly.
	 */
	private void initializeChannels()
    {
		try {
			  IExtensionRegistry registry = RegistryFactory.getRegistry(); 
		      if (registry == null) 
		        return; 
		      
		      IExtensionPoint extensionPoint = registry.getExtensionPoint( 
		        "com.ibm.rcp.channelframework.internal.provider"); 
		     
		      if (extensionPoint == null) 
		        return; 
		      
		      IExtension[] extensions = extensionPoint.getExtensions(); 
		      if (extensions == null) 
		        return; 
		      
		      for (int i = 0; i < extensions.length; i++) {
		    	  IConfigurationElement[] configs = extensions[i].getConfigurationElements();
		    	  for (int j = 0 ; j < configs.length ; j++) {
		    		  if ("provider".equals(configs[j].getName())) {
		    			  // createExecutableExtension builds the class named by the element's
		    			  // "class" attribute. A failure here or in the cast ends the loop for all
		    			  // remaining providers.
		    			  IChannelFrameworkProvider cp = (IChannelFrameworkProvider)configs[j].createExecutableExtension("class");
		    			  if (channelFwConfig == null){
		    				  channelFwConfig = new Properties();
		    				  String configFile = System.getProperty(
		                      "com.ibm.rcp.channelframework.configfile");
		                      if (configFile != null) {
		                      	try {
		                      	    channelFwConfig = WebContainerUtil.loadConfigFile(configFile);
		                      	} catch (Throwable t) {
		                      		Tr.error(tc, "ERROR_LOADING_CHANNELFW_CONFIG_FILE", t);
		                      	}
		                      }
		    			  }
		    			  if (sslConfig != null && !sslConfig.isEmpty()){
		    				  // putAll runs for every provider, so SSL values override same-named
		    				  // keys from the file.
		    				  channelFwConfig.putAll(sslConfig);
		    			  }
		    			  
		    			  if (cp != null) {
		    				  com.ibm.wsspi.webcontainer.WebContainer.getWebContainer();
		    				  WebContainer.setChannelFwProvider(cp);
		    				  cp.initChannelFramework(channelFwConfig);  
			              }    			  
		    		  }
		    	  }
			   }	   		    	     
		    }catch (Throwable t){
		    	Tr.error(tc, "ERROR_INITIALIZING_CHANNEL", t);
               	FFDCFilter.processException(t, "initializeChannels", "500");
		    }        
    }

	
	
	/**
	 * Registers the JSP extension factory and string buffer class, then starts the portlet
	 * container and JSF bundles only if they are installed. Any failure skips the rest of these
	 * steps.
	 */
	private void initializeProcessors()
    {
		if (tc.isEntryEnabled()){
			Tr.entry(tc, "initializeProcessors");
		}
        try{
        WebContainer.addExtensionFactory(new JSPLiteExtensionFactory());
        JSPStrBufferFactory.set(JSPStrBufferImpl.class);
        //
        // Initialize the Portlet Container
        //
        Bundle bundle = BundleManager.getBundle("com.ibm.rcp.portletcontainer");
        if (bundle != null) {
                BundleManager.start(bundle.getSymbolicName());
        }
        bundle = BundleManager.getBundle("com.ibm.pvc.servlet.jsf");
        if (bundle != null) {
                BundleManager.start(bundle.getSymbolicName());
        }
        } catch (Throwable t){
	    	Tr.error(tc, "ERROR_INITIALIZING_EXT_PROCESSOR", t);
            FFDCFilter.processException(t, "initializeProcessors", "500");
	    }
    
        if (tc.isEntryEnabled()){
			Tr.exit(tc, "initializeProcessors");
		}
       
    }
	
	/**
	 * ServiceTracker.open() delivers already-registered services to the customizer at once.
	 * Opening the extension factory tracker first therefore processes existing factories before
	 * any existing WebApplication service.
	 */
	private void initializeTrackers() {
        if (tc.isEntryEnabled()){
			Tr.entry(tc, "initializeTrackers");
		}
        
        ExtensionFactoryTracker extFacTracker = 
        	new ExtensionFactoryTracker(context);
        extensionFactoryTracker = new ServiceTracker(context,
        		ExtensionFactory.class.getName(),
        		extFacTracker);
        extensionFactoryTracker.open();
       
        //consume services
        
        WebApplicationServiceTracker webAppSetvTracker = new WebApplicationServiceTracker(activator, this.currentParserFactory);
        this.webAppServiceTracker = new ServiceTracker(context, "org.osgi.service.webapplication.WebApplication",webAppSetvTracker);
        this.webAppServiceTracker.open();
        
        this.settingListenerTracker = new ServiceTracker(context, HttpSettingListener.class.getName(), new HttpSettingListenerTracker(this.activator));
        this.settingListenerTracker.open();
        
        this.userAdminTracker = new ServiceTracker(context, UserAdmin.class.getName(), new UserAdminServiceTracker(context));
        this.userAdminTracker.open();
        
        this.httpServiceTracker = new ServiceTracker(context,HttpService.class.getName(), new HttpServiceTracker(context,activator));
        this.httpServiceTracker.open();
        
        if (tc.isEntryEnabled()){
			Tr.exit(tc, "initializeTrackers");
		}
    }
    
    /**
     * This method registers the Socket Configuration Service
     * 
     */
   private void registerServices() { 
   		if (tc.isEntryEnabled()){
			Tr.entry(tc, "registerServices");
		}
   		// Passes httpProperties itself rather than a copy, as initializeTransports left it.
   		Properties props = httpProperties;
   		
        Hashtable ht = new Hashtable(7);
        String vendor = "IBM";
        ht.put("service.vendor", vendor);
        String description = "Socket Configuration Service for Web Container - IBM Implementation";
        ht.put("service.description", description);
        // The persistent identifier is the service interface's class name.
        String pid = SocketConfigService.class.getName();
        ht.put("service.pid", pid);
        
        SocketConfigServiceImpl sockSvc = new SocketConfigServiceImpl(httpServer,props);
        // Kept so stopWebcontainer can unregister it.
        this.socketConfigServiceReg = this.context.registerService(SocketConfigService.class.getName(), sockSvc, ht);
        
        if (tc.isEntryEnabled()){
			Tr.exit(tc, "registerServices");
		} 	
    }
   
   /**
    * Loads encoding properties from the file named by a system property. It falls back to the
    * bundle's META-INF/encoding.properties when the result is empty, whether because the property
    * is unset, the load failed or the file is empty.
    */
   private void loadEncodingConfiguration(){
       if (tc.isEntryEnabled()){
			Tr.entry(tc, "loadEncodingConfiguration");
		}
   	Properties localeProps = new Properties();
   	String encodingCfg = System.getProperty("com.ibm.pvc.webcontainer.encoding.configfile");
       
    if (encodingCfg != null) {
		try {
            localeProps = 
                    WebContainerUtil.loadConfigFile(encodingCfg);
        } catch (Throwable t){
        	Tr.error(tc, "ERROR_LOADING_ENCODING_CONFIG_FILE", t);
            FFDCFilter.processException(t, "loadEncodingConfiguration", "500");
        }
    }
    
    if (localeProps.isEmpty()) {
		try {
		    Bundle bundle = context.getBundle();
		    // getResource searches the bundle's class path; getEntry looks in the bundle itself.
		    // If both return null, openStream throws and the error is logged.
		    URL localeCfgUrl = bundle.getResource("META-INF/encoding.properties");
		    if (localeCfgUrl == null) {
		        localeCfgUrl = bundle.getEntry("META-INF/encoding.properties");
		    }
			InputStream inStream = localeCfgUrl.openStream();
		    localeProps.load(inStream);
		    inStream.close();  
		} catch (Throwable t) {
			Tr.error(tc, "ERROR_CONFIGURING_WEBCONTAINER", t);
		    FFDCFilter.processException(t, "loadEncodingConfiguration", "500");
		    
		}
	}
    
    // Always called, even with empty properties after every load attempt has failed.
    WebContainerConfiguration.setLocaleProps(localeProps);
    if (tc.isEntryEnabled()){
		Tr.exit(tc, "loadEncodingConfiguration");
	}
    
}
   
   /**
    * Follows the encoding loader's steps, using the converters system property and
    * META-INF/converter.properties, and stores the result with setConverterProps.
    */
   private void loadConverterConfiguration(){
	       if (tc.isEntryEnabled()){
				Tr.entry(tc, "loadEncodingConfiguration");
			}
	   	Properties converterProps = new Properties();
	   	String converterCfg = System.getProperty("com.ibm.pvc.webcontainer.converters.configfile");
	       
	    if (converterCfg != null) {
			try {
				converterProps = 
                    WebContainerUtil.loadConfigFile(converterCfg);
	        } catch (Throwable t){
	        	Tr.error(tc, "ERROR_LOADING_ENCODING_CONFIG_FILE", t);
	            FFDCFilter.processException(t, "loadConverterConfiguration", "500");
	        }
	    }
	    
	    if (converterProps.isEmpty()) {
			try {
			    Bundle bundle = context.getBundle();
			    URL converterCfgUrl = bundle.getResource("META-INF/converter.properties");
			    if (converterCfgUrl == null) {
			        converterCfgUrl = bundle.getEntry("META-INF/converter.properties");
			    }
				InputStream inStream = converterCfgUrl.openStream();
				converterProps.load(inStream);
			    inStream.close();  
			} catch (Throwable t) {
				Tr.error(tc, "ERROR_CONFIGURING_WEBCONTAINER", t);
			    FFDCFilter.processException(t, "loadConverterConfiguration", "500");
			    
			}
		}
	    
	    // Empty properties are stored when both the external file and the bundle resource failed
	    // or were empty.
	    WebContainerConfiguration.setConverterProps(converterProps);
	    if (tc.isEntryEnabled()){
			Tr.exit(tc, "loadEncodingConfiguration");
		}
	    
	}

}
