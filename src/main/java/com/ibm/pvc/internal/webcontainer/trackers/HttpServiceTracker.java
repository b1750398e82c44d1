/*
 * Serves files from the directory named by the com.ibm.pvc.webcontainer.staticFileDirectory system
 * property through each HTTP service the tracker sees. When a service is added and the property is
 * set, resources are registered at alias "/" with a FileServingContext. That context resolves
 * request paths against the directory, or against it under the working directory, and refuses any
 * path whose canonical form leaves the base. Removing the service unregisters "/" again.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.WebContainerConfiguration;
import com.ibm.ws.http.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Handles the registration of the HTTP Service.
 *
 */
public class HttpServiceTracker implements ServiceTrackerCustomizer {
    private BundleContext bc;
    private String staticFileDir;
    private WebContainerActivator activator;
    /**
     * Creates the tracker and reads the static file directory from the system properties.
     *
     *@param bc
     */
    public HttpServiceTracker(BundleContext bc, WebContainerActivator activator) {
        this.bc = bc;
        this.activator = activator;
        // Read once at construction. When the property is absent, addingService registers nothing,
        // but the service is still returned and tracked.
        staticFileDir = System
                .getProperty("com.ibm.pvc.webcontainer.staticFileDirectory");
    }
    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {
        HttpService service = (HttpService)bc.getService(reference);
        try {
            if(service != null && staticFileDir != null){
                service.registerResources("/", "/", new FileServingContext());
            }
        } catch (NamespaceException e) {
            // A null return tells the ServiceTracker not to track this service, so removedService
            // will not be called for it when the "/" alias is already taken.
            return null;
        }
        return service;
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference arg0, Object arg1) {
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference reference, Object arg1) {
        // Any failure here is swallowed, for example unregistering an alias that was never
        // registered, so removal does not pass an exception back to the tracker.
        try{
            HttpService service = (HttpService)bc.getService(reference);
            if(service != null){
                service.unregister("/");
            }
        }catch(Exception e){
        }
    }
    
    /**
     * This is a default context for serving static files from the configured directory. Mime types are
     * looked up from the first virtual host.
     *
     */
    private class FileServingContext implements HttpContext {

        /**
         * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
         */
        public String getMimeType(String listenerDescription) {
        	// The extension is everything after the first dot, so "archive.tar.gz" yields
        	// "tar.gz". A name without a dot yields null.
        	int idx = listenerDescription.indexOf(".");
        	if (idx != -1)
        	{
        		String type = listenerDescription.substring(idx + 1, listenerDescription.length());
        		if (type != null){
        			WebContainerConfiguration config = (WebContainerConfiguration)WebContainer.getWebContainer(activator).getWebContainerConfig();
        			// Only the first configured virtual host is consulted for the mapping.
        			VirtualHost vh = config.getVirtualHosts()[0];
        			if (vh != null){
        				return vh.getMimeType(type);
        			}
        		}
        	}
            return null;
        }

        /**
         * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
         */
        public URL getResource(String url) {
            // The request path is appended as a plain string, so "/docs/a.html" with directory
            // "web" gives "web/docs/a.html". If that is missing, the same path is retried under
            // the working directory, and the base moves with it so the containment check still
            // matches.
            File file = new File(staticFileDir + url);
            File base = new File(staticFileDir);
            if(!file.exists() && !file.isFile()){
                // Try the CWD
            	String CWD = new File("").getAbsolutePath();
                file = new File(CWD + staticFileDir + url);
                base = new File(CWD + staticFileDir);
            }
            // A URL is returned only for an existing file that isWithin places under the base;
            // null signals that the resource was not found.
            if((file.exists() || file.isFile()) && isWithin(base, file)){
                URL return_value = null;
                try {
                    return_value = file.toURL();
                } catch (MalformedURLException e) {
                }
                return return_value;
            }
            return null;
        }

        /**
         * Canonical paths resolve ".." and symbolic links, so "web/../secret" falls outside "web".
         * The separator is added before the prefix test so that "/srv/www2/x" is not treated as
         * inside "/srv/www". The base itself counts as within, and an IOException counts as
         * outside.
         */
        private boolean isWithin(File base, File file) {
            try {
                String basePath = base.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (filePath.equals(basePath)) {
                    return true;
                }
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
         */
        public boolean handleSecurity(HttpServletRequest arg0,
                HttpServletResponse arg1) throws IOException {
            // Every request is let through without any check.
            return true;
        }
    }
}
