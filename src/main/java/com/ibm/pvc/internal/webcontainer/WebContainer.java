/*
 * Provides a single process-wide web container on top of the base class. getWebContainer creates
 * it lazily, and destroy tears it down by clearing the static provider, compiler, auth engine and
 * bridge servlet references along with self, so a later call builds a fresh instance. Construction
 * installs a VirtualHostMapper, then initialize registers each configured virtual host under
 * "host:port" keys. The auth engine and JSP compiler are looked up from extension points and
 * cached in static fields, and the URI encoding is chosen by default-locale language. Connection
 * contexts are kept one per thread.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.pvc.internal.webcontainer.security.UserAdminAuthEngine;
import com.ibm.pvc.internal.webcontainer.servlet.ServletConnectionContext;
import com.ibm.pvc.webcontainer.provider.IChannelFrameworkProvider;
import com.ibm.pvc.webcontainer.provider.IJspCompiler;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webhttpservice.BridgeServlet;
import com.ibm.pvc.webhttpservice.BridgeServletConfig;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.ws.container.Container;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.http.Alias;
import com.ibm.ws.webcontainer.VirtualHostConfigurationHelper;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;

/**
 * Provider of web application framework services.
 */
public class WebContainer extends com.ibm.ws.webcontainer.WebContainer {    

	/**
	 * Handed to every VirtualHost built in loadVirtualHosts.
	 */
	private WebContainerActivator activator;
	private static AuthEngine authEngine = null;
	private static IJspCompiler compiler = null;
	private static IChannelFrameworkProvider provider = null;
	
	static private BridgeServlet bridgeServlet = null;	
	/** Whether this instance is initialized. */
	private boolean initialized;
	/**
	 * Cache for getContextMappings; stays null until a config file loads or setContextMappings
	 * supplies a value.
	 */
	private static Properties contextMapper = null;
	/**
	 * Holds one ServletConnectionContext per thread, created on that thread's first
	 * getConnectionContext call.
	 */
	private static ThreadLocal _threadLocal=new ThreadLocal();

	/**
	 * Only getWebContainer calls this. requestMapper must exist before initialize runs, because
	 * loadVirtualHosts adds its mappings to it. initialized is still false at this point, so
	 * initialize always runs here.
	 */
	private WebContainer(WebContainerActivator activator, String uniqueID, Container initializationParent) {
		  super(uniqueID,initializationParent);
		  this.activator = activator;
		  requestMapper = new VirtualHostMapper();
		  WebContainerConfiguration config = new WebContainerConfiguration();
		  config.setDefaultVirtualHostName("default_host");
		  if(!isInitialized()) {
			  initialize(config);
		  }
	}

	/**
	 * Initialize the container when started.	 
	 * 
	 * @param config
	 *            the client specific configuration.	  
	 */
	public void initialize(WebContainerConfiguration config) {
		super.initialize(config);
		loadVirtualHosts(config);	
		try {
			// The bridge servlet is built only when the webhttpservice bundle is present. Any
			// exception from the lookup or from init is ignored, so initialized is still set.
			if(BundleManager.getBundle("com.ibm.pvc.webhttpservice") != null) {
				bridgeServlet = new BridgeServlet();
				bridgeServlet.init(new BridgeServletConfig());
			}		
		} catch( Exception e ) {
		}
		initialized = true;
	}

	/**
	 * Destroy and release resources when container is stopped.
	 * 
	 */
	@Override
	public void destroy() {
	  super.destroy();
	  try {
		// Stops the channel chains registered under this acceptor ID before the provider reference
		// is dropped below.
		if(provider!=null){
			provider.stopChainsByAcceptorID("com.ibm.pvc.webcontainer");
		}
	  } catch (Throwable e) {
			logger.log(Level.SEVERE,"ERROR_STOPPING_CHANNEL_CHAINS",e);
	  } 
	  bridgeServlet = null;
	  provider=null;
	  compiler=null;
	  authEngine=null;
	  // Clearing self makes the next getWebContainer call construct a new container.
	  self=null;
	  
	  try {
		  // Applies the same reset through reflection: the declared "self" field on the class of
		  // the wsspi container instance is set to null. Failures are only logged.
		  com.ibm.wsspi.webcontainer.WebContainer wc=com.ibm.wsspi.webcontainer.WebContainer.getWebContainer();
		  Field f=wc.getClass().getDeclaredField("self");
		  f.setAccessible(true);
		  f.set(wc,null);
	  } catch (Throwable e) {
			logger.log(Level.SEVERE,"ERROR_CONFIGURING_WEBCONTAINER",e);
	  } 
	}

	 /**
	  * Each thread reuses its own context. releaseConnectionContext does nothing, so the context
	  * stays bound to the thread.
	  */
	 public SRTConnectionContext getConnectionContext() {
	    ServletConnectionContext result=null;
	    if ((result=(ServletConnectionContext)_threadLocal.get())==null) {
	      result = new ServletConnectionContext();
	      _threadLocal.set(result);
	    }
	    return result;
	  }
	 
	  public void releaseConnectionContext(SRTConnectionContext context) {
	 }	
		/**
		 * The activator and the ID "Was.webcontainer" are used only when no instance exists yet.
		 * Later calls return the cached one.
		 */
		public static com.ibm.ws.webcontainer.WebContainer getWebContainer( WebContainerActivator activator){
			if (self == null) {
				self = new WebContainer(activator,"Was.webcontainer", null);
			}
			return self;
		}	
		
		/**
		 * Each configured host becomes a VirtualHost, initialized from its configuration, and
		 * every alias is mapped as lowercase hostname plus port. For example, alias "LocalHost"
		 * with no port and http.port 8080 gives the key "localhost:8080". A failing addMapping is
		 * rethrown as RuntimeException, which stops the remaining hosts from being mapped.
		 */
		public void loadVirtualHosts(WebContainerConfiguration config) {
			com.ibm.ws.http.VirtualHost[] vhosts = config.getVirtualHosts();
			for(int j=0;j<vhosts.length;j++) {
				com.ibm.ws.http.VirtualHost vhost = vhosts[j];
				com.ibm.pvc.internal.webcontainer.VirtualHost tmpv = new com.ibm.pvc.internal.webcontainer.VirtualHost(vhost.getName(), this, this.activator);
				tmpv.setName(vhost.getName());
				tmpv.init(VirtualHostConfigurationHelper.createConfiguration(vhost));
				Alias[] hosts = vhost.getAliases();				
				StringBuffer buff = new StringBuffer();
				String port = null;
				
				for(int i=0;i<hosts.length;i++) {   
					Alias alias = hosts[i];					
					String aliasName = alias.getHostname().toLowerCase();
					port = alias.getPort();
					if(port == null) {
						// Needs the activator to have built its WebContainerConfigMgr, whose
						// http.port holds an Integer (or an Integer[] list).
						port = WebContainerActivator.getWebContainerConfig().get("http.port").toString();
					}
					buff.setLength(0);
					buff.append(aliasName);
					buff.append(":");
					buff.append(port);
					port=null;
					try {
						requestMapper.addMapping(buff.toString(), tmpv);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}      
			}
		}
		public boolean isInitialized(){
			return this.initialized;
		}
		/**
		 * Only a system property equal to "true", ignoring case, enables SSO. A missing property
		 * or any other value gives false.
		 */
		public static boolean isSSOEnabled(){
			String ssoEnabled = System.getProperty("com.ibm.pvc.webcontainer.ssoEnabled");
			if(ssoEnabled == null){
				return false;
			}
			else if(ssoEnabled.equalsIgnoreCase("true")){
				return true;
			}
			return false;
		}   
	/**
	 * A successful load is cached. If the property is absent, the method returns null without
	 * caching, so later calls check again. A failed load is logged at FINE and also returns null.
	 */
	public static Properties getContextMappings() {
		
		if(contextMapper != null){
			return contextMapper;
		}

		String locationAndFilename = System.getProperty("com.ibm.pvc.webcontainer.vhost.configfile");
		if(locationAndFilename!=null){
			try {
				// load up the config file and expose it as a properties file
				contextMapper = WebContainerUtil.loadConfigFile(locationAndFilename);		
			} catch (Throwable e) {
				logger.log(Level.FINE,"ERROR_LOADING_VHOST_CONFIG_FILE",e);
				return null;
			}
		}
		return contextMapper;
	}
	@Override
	public String getURIEncoding(){
		    if (logger.isLoggable(Level.FINE)) {
		        logger.log(Level.FINE,"getURIEncoding");
			}
			// The encoding is cached in the inherited field after the first resolution.
			if(encoding != null){
				return encoding;
			}
			
			Properties properties = new Properties();			
			
		        String locationAndFilename = System.getProperty("com.ibm.pvc.webcontainer.encoding.configfile");
		        if(locationAndFilename!=null){
		        	try {	        	
		        		// load up the config file and expose it as a properties file
		        		properties = WebContainerUtil.loadConfigFile(locationAndFilename);
		        		
		        	} catch (Throwable e) {
		        		logger.log(Level.SEVERE,"ERROR_LOADING_ENCODING_CONFIG_FILE",e);
		        		FFDCFilter.processException(e, "loadEncodingConfiguration", "500");
		        	}
		        }
			
			// Falls back to META-INF/encoding.properties when the config file is unset, fails or
			// is empty. The classloader lookup via getResource is tried before the raw bundle
			// entry.
			if (properties.isEmpty()) {
				try {
					Bundle bundle=WebContainerActivator.getBundleContext().getBundle();
					URL url=bundle.getResource("META-INF/encoding.properties");
					if (url==null) {
						url=bundle.getEntry("META-INF/encoding.properties");
					}
					InputStream is = url.openStream();
					properties.load(is);
					is.close();
				} catch (Throwable e) {
					logger.log(Level.SEVERE,"ERROR_CONFIGURING_WEBCONTAINER",e);
					FFDCFilter.processException(e, "loadEncodingConfiguration", "500");
				}
			}
			
			// The properties are passed on even when empty, which happens when both sources
			// failed.
			WebContainerConfiguration.setLocaleProps(properties);
			
			// Looks up the language code: a default locale of ja_JP looks up key "ja". A missing
			// key gives "UTF-8".
			String language = Locale.getDefault().getLanguage();
			if (language != null) encoding = properties.getProperty(language);
			if (encoding == null) encoding = "UTF-8";
		return encoding;
	}
	/**
	 * Registry or extension point missing: returns null without caching, so later calls retry. No
	 * extensions: defaults to UserAdminAuthEngine. Otherwise the first element named authEngine
	 * (ignoring case) across all extensions is instantiated, and both loops stop once one is set.
	 * Errors are logged, and the possibly null field is returned.
	 */
	public static AuthEngine getAuthEngine(){
		
		if(authEngine!=null){
			return authEngine;
		}
		
		try{		
			IExtensionRegistry extRegistry = RegistryFactory.getRegistry();
			if(extRegistry == null){
				return null;
			}
			IExtensionPoint authEngExPt = extRegistry.getExtensionPoint("com.ibm.pvc.webcontainer.authengine");
				if(authEngExPt == null){
					return null;
				}
				IExtension[] authEngEx = authEngExPt.getExtensions();
				if (authEngEx== null || authEngEx.length == 0){
					authEngine=new UserAdminAuthEngine();
					return authEngine;
				}
				for(int i=0;i<authEngEx.length && authEngine==null;i++){
					IConfigurationElement[] authEngCfgEls = authEngEx[i].getConfigurationElements();
					for (int j=0;j<authEngCfgEls.length && authEngine==null;j++){ 
						IConfigurationElement authEngCfgEl=authEngCfgEls[j];
						if(authEngCfgEl.getName().equalsIgnoreCase("authEngine")){
							authEngine = (AuthEngine)authEngCfgEl.createExecutableExtension("class");
						}
				}
			}
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE,"ERROR_LOADING_AUTHENGINE_IMPL",t);
		}
		return authEngine;
	}
	/**
	 * Works like getAuthEngine, but matches the exact name "jspCompiler", has no default, and
	 * returns null on any Throwable. Only a found compiler is cached.
	 */
	public static IJspCompiler getJspCompiler(){
		if(compiler!=null)return compiler;
		try{
			IExtensionRegistry extRegistry = RegistryFactory.getRegistry();			
			if(extRegistry==null)return null;
			IExtensionPoint jspCompPt=extRegistry.getExtensionPoint("com.ibm.pvc.webcontainer.internal.jspcompiler");
			if(jspCompPt==null)return null;
			IExtension[] jspCompExs = jspCompPt.getExtensions();
			if(jspCompExs==null)return null;
			for (int i=0;i<jspCompExs.length;i++){
				IConfigurationElement[] jspCompCfgEls=jspCompExs[i].getConfigurationElements();
				for (int j=0;j<jspCompCfgEls.length;j++){
					IConfigurationElement jspCompCfgEl=jspCompCfgEls[j];
					if ("jspCompiler".equals(jspCompCfgEl.getName())){ //$NON-NLS-1$
						compiler=(IJspCompiler)jspCompCfgEl.createExecutableExtension("class"); //$NON-NLS-1$
						return compiler;
					}
				}
			}
		}
		catch(Throwable t){
			return null;
		}
		return null;
	}
	/**
	 * The provider stored here is stopped and cleared by destroy.
	 */
	public static void setChannelFwProvider(IChannelFrameworkProvider provider) {
		WebContainer.provider=provider;
	}
	public static IChannelFrameworkProvider getChannelFwProvider() {
		return provider;
	}
	/**
	 * Returns null when the webhttpservice bundle is absent or after destroy.
	 */
	public static synchronized BridgeServlet getHttpServiceBridgeServlet() {
		return WebContainer.bridgeServlet;
	}
	public static void setContextMappings(Properties context) {
		contextMapper = context;		
	}
}
