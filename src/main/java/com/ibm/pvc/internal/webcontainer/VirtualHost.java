/*
 * Routes each servlet request for this host: it checks that the container is ready, resolves the
 * request path to a context root, applies address and port access rules, then passes the request
 * to the mapped processor or, if none exists, to the HTTP service bridge servlet. Context roots
 * are resolved on first use: checkRequest walks the path back one segment at a time, and
 * searchForContext looks each candidate up in the extension registry, starting the contributing
 * bundle and registering it as a web application. Failures are answered with a small HTML error
 * page and a status code. The synchronized methods share this object's lock, so lookup and
 * registration happen one at a time.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.webapp.BundleDeployedModule;
import com.ibm.pvc.webhttpservice.BridgeServlet;
import com.ibm.rcp.internal.util.BundleManager;
import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.websphere.servlet.response.IResponse;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.srt.SRTServletRequest;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;

/**
 * The VirtualHost class is an implementation of the
 * com.ibm.ws.webcontainer.VirtualHost class.  This class provides
 * the handleRequest implementation.
 */
public class VirtualHost extends com.ibm.ws.webcontainer.VirtualHost {
    
    /**
     * Context roots already matched in the extension registry, so later requests skip the registry
     * scan; it holds path strings, not bundles.
     */
    private HashSet activeBundles = new HashSet();
    /**
     * Bundle context used for the SAX parser and WebApplication service lookups.
     */
    private BundleContext context;
    private WebContainerActivator activator;
    private static TraceComponent tc = Tr.register(VirtualHost.class.getName(), 
                                                   "Web Container", 
                                                   "com.ibm.pvc.webcontainer.resources.messages");
    
    public VirtualHost(String name, Container config, WebContainerActivator activator) {
       super(name, config);
       this.activator = activator;
       context = WebContainerActivator.getBundleContext();         
    }
    
    /**
     * The request must be an SRTServletRequest, or the cast below fails; its IRequest is the
     * object the error pages are written to.
     */
    public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
        IRequest request = ((SRTServletRequest) req).getIRequest();
        final String requestURI = request.getRequestURI();
        int port = request.getServerPort();
        final String qString = request.getQueryString();
        final String remoteIP = request.getRemoteAddr();
        final String remoteHost = request.getRemoteHost();
        if (tc.isInfoEnabled()) {
            Tr.info(tc, "requestURI = " + requestURI);
            Tr.info(tc, "query string = " + qString);
            Tr.info(tc, "remote address = " + remoteIP);
            Tr.info(tc, "remote hostname = " + remoteHost);
            Tr.info(tc, "port = " + port);
        }
        // Until the container reports itself initialized, every request gets a 500 and nothing
        // else runs.
        if (!((WebContainer) WebContainer.getWebContainer()).isInitialized()){
            processException(request, Message.getString("ERROR_INITIALIZING_WEBCONTAINER"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } 
        // This may start a bundle and register its web application as a side effect; null means
        // the path could not be decoded.
        String contextRoot = checkRequest(requestURI);
        if (contextRoot==null) {
        	processException(request, Message.getString("ERROR_LOADING_WEBAPPLICATION", requestURI), HttpServletResponse.SC_NOT_FOUND);
        	return;
        }        
        // Because && binds tighter than ||, the query check runs only when a query string exists,
        // but the address and port check always runs; either failing gives a 403.
        if (qString != null && !checkIntegrity(java.net.URLDecoder.decode(qString)) || !checkAccessibility(contextRoot,remoteIP, remoteHost,Integer.toString(port))) {
        	processException(request, Message.getString("ERROR_ACCESSING_WEBAPPLICATION", contextRoot), HttpServletResponse.SC_FORBIDDEN);
        	return;
        }
        // Request URIs that do not start with '/' pass the checks above but get no response
        // written here.
        if (requestURI.startsWith("/")) {
            String decodedURI = null;
            try {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Looking for webgroup for --> " + requestURI);
                }
                
                /*       
                 * Cut off the leading /, decode the rest, then
                 * prepend the / again.
                 */
                decodedURI = "/" + URLDecoder.decode(requestURI.substring("/".length()),
                				   WebContainer.getWebContainer().getURIEncoding());  
                // If the mapper returns null, this call throws NullPointerException, which the
                // handler below uses to detect an unmapped path. A NullPointerException thrown
                // inside the servlet lands there too.
                requestMapper.map(decodedURI).handleRequest(req, res);
            } catch (NullPointerException npe) {
        		/* forward request to the HTTP service if there is no matching servlet */
                RequestProcessor servlet = requestMapper.map(decodedURI);
                if (servlet == null){ //no servlet to handle the request. we may have an HttpService registered resource.
                    BridgeServlet bridge = WebContainer.getHttpServiceBridgeServlet();
                    if (bridge != null) {
                        // The bridge context is registered lazily from the bridge bundle the first
                        // time an unmapped request arrives.
                        WebApp webapp = (WebApp)findContext("/httpServiceBridge");
                        if (webapp == null){
                            Bundle bundle = BundleManager.getBundle("com.ibm.pvc.webhttpservice");
                            webapp = registerWebApplication(bundle, null, "/httpServiceBridge", null).getWebApp();
                        }
                        String path = "/" + URLDecoder.decode(requestURI.substring("/".length()), WebContainer.getWebContainer().getURIEncoding());
                        WebAppDispatcherContext dispatcherContext = (WebAppDispatcherContext)((IExtendedRequest)ServletUtil.unwrapRequest(req)).getWebAppDispatcherContext();
                        dispatcherContext.setPathInfo(path);
                        // Path info holds the whole decoded path, and the servlet path is what
                        // follows the context root; for "/app/res/a.png" with root "/app" that is
                        // "/res/a.png".
                        dispatcherContext.setServletPath(path.substring(contextRoot.length()));
                        dispatcherContext.setWebApp(webapp);
                        if (tc.isInfoEnabled()) {
                            Tr.info(tc, "decoded requestURI = " + path);
                            Tr.info(tc, "context root = " + contextRoot);
                            Tr.info(tc, "servlet path = " + dispatcherContext.getServletPath());
                            Tr.info(tc, "pathInfo = " + dispatcherContext.getPathInfo());
                            Tr.info(tc, "httpservice = " + webapp);
                        }
                        bridge.service(req, res);
                    } else {
                        processException(request, Message.getString("ERROR_LOADING_WEBAPPLICATION", requestURI), HttpServletResponse.SC_NOT_FOUND);
                    }
                } else {
                    // a servlet exists, so the error came from the servlet itself
                    processException(request, Message.getString("ERROR_ACCESSING_WEBAPPLICATION", contextRoot), HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Throwable t) {
				// Any other failure, including a failed decode, becomes a 404 with the access
				// error message.
				processException(request, Message.getString("ERROR_ACCESSING_WEBAPPLICATION", contextRoot), HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
    }
    
    /**
     * Tries the full decoded path first, then shorter prefixes; "/app/sub/x.html" tries
     * "/app/sub/x.html", "/app/sub" and "/app", stops once the prefix becomes empty, and then
     * falls back to getContextRoot, giving "/app".
     */
    private synchronized String checkRequest(String requestURI) throws BundleException, WebAppNotLoadedException {
        String decodedURI = null;
        String contextRoot = null;
        try {
            decodedURI = URLDecoder.decode(requestURI, WebContainer.getWebContainer().getURIEncoding());
            contextRoot = decodedURI;   
        } catch (UnsupportedEncodingException ue){
            return contextRoot;
        }
        // Adding a leading slash keeps lastIndexOf('/') from returning -1 on the first pass, so
        // the whole path is always searched.
        if (contextRoot.length() == 0 || contextRoot.charAt(0) != '/') {
            contextRoot = '/' + contextRoot;
        }        
        int index = contextRoot.lastIndexOf('/');
        while (contextRoot.length() > 1 && index >= 0) {
            String retVal = searchForContext(contextRoot);
			if (retVal!= null)
				return retVal;
            contextRoot = contextRoot.substring(0, index);
            index = contextRoot.lastIndexOf('/');
        }  
        return getContextRoot(decodedURI); 
    }
    
    
    private synchronized boolean checkIntegrity(String qString) {    
    	return true;
    }
    
    private synchronized boolean checkAccessibility(String contextRoot, String IP, String hostName, String port) throws UnknownHostException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "checkAccessibility");
        
        WebContainer wc = (WebContainer) WebContainer.getWebContainer();
        Properties contextMappings = WebContainer.getContextMappings();        
        
        if (contextMappings == null) {        
            if (IP.equalsIgnoreCase("localhost") || 
                	IP.startsWith("127.") || IP.startsWith("0:0:0:0:0:0:0:1") || 
                	IP.equalsIgnoreCase("::1")) {
                return true;
            }
                return false;
        }
        
        // A value with a colon names a host or address before it and a port list after it, such as
        // "*:[8080]".
        String entry = (String) contextMappings.get(contextRoot);
        if (entry != null && entry.indexOf(':') != -1) {        
            //takes all the different possible values of ip addresses/host names and ports 
            //and processes them
            StringTokenizer toks = new StringTokenizer(entry, ":");
            String ip = toks.nextToken();
            String ports = toks.nextToken();
            // Allowed when the mapped host equals the caller's address or host name, or is "*",
            // and the request port is in the list.
            if ((ip.equalsIgnoreCase(IP) || ip.equalsIgnoreCase(hostName) ||
                    	 ip.equalsIgnoreCase("*")) && checkPortAccessibility(port, ports)) {
                return true;
            }
                
            // The empty branch covers a caller that matches the mapped host or a port that is not
            // listed; otherwise a loopback caller on a listed port is still let in.
            if (ip.equalsIgnoreCase(IP) || ip.equalsIgnoreCase(hostName) ||
                !checkPortAccessibility(port, ports)) {
                
            } else {
                if (IP.equalsIgnoreCase("localhost") || 
                    	IP.startsWith("127.") || IP.startsWith("0:0:0:0:0:0:0:1") ||
                    	IP.equalsIgnoreCase("::1")) {
                    return true;
            	} 
            }
            if (!(ip.equalsIgnoreCase(IP) || ip.equalsIgnoreCase(hostName)) && 
                checkPortAccessibility(port, ports) && ip.equalsIgnoreCase("*")) {
                return true;
            }                      
        } else if (entry != null) {
            // A port-only value limits that context root to those ports and to local callers,
            // including the machine's own address.
            if (checkPortAccessibility(port, entry) && (IP.equalsIgnoreCase("localhost") || 
            	IP.startsWith("127.") || IP.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || 
            	IP.equalsIgnoreCase("::1") || IP.startsWith("0:0:0:0:0:0:0:1")))
                return true;
        }

        // no mapping for this context root
        if (entry == null) {        
            // check for all..
            entry = (String) contextMappings.get("/*");
            if ((entry != null) && (entry.equalsIgnoreCase("*:*")))
                    return true;
            //check for a restricted port number
            else if ((entry != null) && (entry.contains("*:"))) {                        
                // Keeps the text after the first colon, so "*:[80,443]" gives "[80,443]".
                String restrictedPort = entry.substring(entry.indexOf(":") + 1, entry.length());
                if (checkPortAccessibility(port, restrictedPort)) {
                    return true;                  
                } else {
                    return false;
                }               
            } else if (IP.equalsIgnoreCase("localhost") || IP.startsWith("127.")|| 
            	IP.startsWith("0:0:0:0:0:0:0:1") || IP.equalsIgnoreCase("::1")) {
                return true;            
            }
        }
        return false;
    }
       
    
    /**
     * The brackets and commas are all delimiters, so "[80,8080]" yields "80" and "8080". An empty
     * list or "[]" gives no tokens and allows every port, as does a "*" entry.
     */
    private boolean checkPortAccessibility(String port, String ports) {

        StringTokenizer st = new StringTokenizer(ports, "[,]");
        
        if (!st.hasMoreTokens())
            return true;
        
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equalsIgnoreCase("*"))
                return true;
            if (s.equalsIgnoreCase(port))
                return true;            
        }
        return false;         
    }

    
    /**
     * Scans every contribution to the application extension point for a contextRoot element equal
     * to the candidate path; contentLocation is read from the same extension.
     */
    private String searchForContext(String requestURI) throws BundleException, WebAppNotLoadedException {       
        if (activeBundles.contains(requestURI)) 
		  return requestURI;
		boolean found = false;
		String contentLocation = null;
        IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint("com.ibm.pvc.webcontainer.application");     
        if (point != null) {     
		  IExtension[] extensions = point.getExtensions();   		  
		  if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
			  IConfigurationElement[] elements = extensions[i].getConfigurationElements();            
			  for (int j = 0; j < elements.length; j++) {                
				if ("contextRoot".equals(elements[j].getName())) {                    
				  if (requestURI.equals(elements[j].getValue())) {
					found = true;
					// The root is cached before the bundle lookup, so later calls return it from
					// the cache even if this call returns null.
					activeBundles.add(elements[j].getValue());
				  }
				} else if ("contentLocation".equals(elements[j].getName())) {
						contentLocation = elements[j].getValue();
				}
			  }
			  if (found) {
                            Bundle bundle = BundleManager.getBundle(extensions[i].getContributor().getName());
                            if (bundle == null) {
                                return null;
                            }
                            Dictionary headers = bundle.getHeaders("");
                            // Only bundles that declare an activator are started, and only when
                            // not already active.
                            if (headers.get("Bundle-Activator") !=null) {
                                //start bundle only if specified as active and not started already
                                if (bundle.getState() != Bundle.ACTIVE){
                                    BundleManager.start(bundle.getSymbolicName());
                                }
                            }
			        registerWebApplication(bundle,getWebApplicationService(requestURI), requestURI,contentLocation);
			        return requestURI;
			  } else {
				// Reset so a contentLocation from a non-matching extension never carries over to
				// the next one.
				contentLocation = null;
			  }
			}
		  } 
        }
        return null;
    }    
	
	/**
	 * A null root path only logs a warning and returns null. A module is built for any other root,
	 * but it is added to the container only when no context exists there yet or the existing one
	 * is the HTTP service bridge; otherwise it is returned unregistered.
	 */
	private synchronized DeployedModule registerWebApplication(Bundle bundle, WebApplication wa, String rootPath, String contentLocation) throws WebAppNotLoadedException {
        ServiceReference ref = context.getServiceReference(SAXParserFactory.class.getName());
        SAXParserFactory spf = (SAXParserFactory) context.getService(ref);

		BundleDeployedModule bundleWebApp = null;
		if (rootPath!=null) { //reg a user's app
            try {
                bundleWebApp = new BundleDeployedModule(activator, wa, bundle, rootPath, contentLocation, spf);
                // Register only if the context is unknown or is the HTTP service bridge context.
		        WebApp ctx = (WebApp)findContext(rootPath);
                if (ctx == null || ((ctx != null) && ctx.getContextPath().equalsIgnoreCase("/httpServiceBridge"))){
                if (tc.isDebugEnabled()) 
                    Tr.debug(tc, "Registering web application " + rootPath);
                WebContainer.getWebContainer(null).addWebApplication(bundleWebApp, true);
                } 
            } catch (WebAppNotLoadedException wanle) {
		    	  throw wanle;
            }
		} else {
       	  Tr.warning(tc, "ERROR_NO_CONTEXT_ROOT");
		}
        return bundleWebApp;
	}
    
    private WebApplication getWebApplicationService(String contextRoot) {
        try {
            // The OSGi framework returns null when no service matches, so the loop then throws and
            // the catch below yields null.
            ServiceReference[] serviceRefs = context.getServiceReferences(WebApplication.class.getName(), null);     
            for (int i = 0; i < serviceRefs.length; i++) {
                String webApp = (String)serviceRefs[i].getProperty("webapp.context");            
                if (contextRoot.equalsIgnoreCase(webApp)) {
                    return (WebApplication)context.getService(serviceRefs[i]);   
                }             
            } 
        } catch (Throwable t) {
           // any failure while looking up the service yields null
            return null;
        }
        return null;
    }

	/**
	 * Returns the first path segment with a slash, so "/app/x" gives "/app"; a bare "/" is
	 * returned as is.
	 */
	private String getContextRoot(String resource) {   	  	  
		if (resource == null) return null;
  	  	StringTokenizer st = new StringTokenizer(resource,"/");
  	  	if (!st.hasMoreTokens() && resource.equalsIgnoreCase("/")) {  	  		
  	  		return resource;
  	  	}
  	  	return "/"+st.nextToken();  	  	
	}
	
    /**
     * Used for exceptions.  Write which error happened and set statusCode for response
     * @throws IOException
     */
    private void processException(IRequest req, String msg, int sc) throws IOException {
		Tr.error(tc, msg);
		IResponse wccResponse = req.getWCCResponse();
        wccResponse.addHeader("Content-Type", "text/html");
        wccResponse.setStatusCode(sc);
        // escape the message, it may contain parts of the request
        String safeMsg = msg == null ? null : msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The page is the escaped message as a heading followed by the container name, encoded
        // with the platform default charset.
        byte[] msgbytes = new StringBuilder().append("<H1>").append(safeMsg).append("</H1><BR><H3>").
        	append("Lotus Expeditor Web Container").append("</H3>").toString().getBytes();
        wccResponse.getOutputStream().write(msgbytes,0,msgbytes.length);        
    }
        
	/**
	 * Synchronized so context lookups cannot interleave with registration, which holds the same
	 * lock.
	 */
	public synchronized ServletContext findContext(String contextRoot) {
		return super.findContext(contextRoot);
	}
}
