/*
 * Deploys web applications published as OSGi WebApplication services. addingService skips a
 * service whose webapp.context is declared as a contextRoot in the
 * com.ibm.pvc.webcontainer.application extension point. Otherwise it wraps the service, its owning
 * bundle and its content location in a BundleDeployedModule and adds that to the web container.
 * The module is the tracked object, so removedService receives it back and removes it from the
 * container.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.webapp.BundleDeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class picks up services of the type WebApplication. When a WebApplication object is registered the web container will
 * deploy it, if possible.
 *
 */
public class WebApplicationServiceTracker implements ServiceTrackerCustomizer {

	
    /**
     * Shared trace component for the errors logged when deployment or removal fails.
     */
    protected static TraceComponent tc = Tr.register(WebApplicationServiceTracker.class, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");

    private WebContainerActivator activator;
    private SAXParserFactory saxParserFactory;
	
	public WebApplicationServiceTracker(WebContainerActivator activator, SAXParserFactory saxParserFactory){
        this.saxParserFactory = saxParserFactory;
        this.activator = activator;
	}
    

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference reference) {        
       	String context = (String) reference.getProperty("webapp.context");
       	// A null context is passed through and matches no contextRoot, so it reaches the
       	// missing-property report below.
       	if(checkExtensionRegistry(context)){
       		// don't handle any registered web apps via the osgi service
       		return null;
       	}
        String location = (String) reference.getProperty("webapp.content.location");
        WebApplication webapplication = (WebApplication) WebContainerActivator.getBundleContext().getService(reference);
        Bundle bundle = reference.getBundle();
        BundleDeployedModule wm = null;
		if (context != null){
	        try {
	            wm = new BundleDeployedModule(this.activator, webapplication, bundle, context, location, saxParserFactory);
	            WebContainer.getWebContainer(null).addWebApplication(wm, true);
	        } catch (WebAppNotLoadedException e) {
	        	e.printStackTrace();
	        	Tr.error(tc, "ERROR_LOADING_WEBAPPLICATION", e);
	        	// Clearing wm makes the method return null, so a failed deployment is not tracked
	        	// and removedService is not called for it.
	        	wm = null;
	        }
		}else{
			// Report the missing context property to the WebApplication service.
			webapplication.deploymentException(new Exception("The property " + "webapp.context" + " must be defined." ));
		}
		return wm;
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference arg0, Object arg1) {
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference arg0, Object arg1) {
        try{
            // The null check and the catch keep a failing removal from escaping to the tracker;
            // the failure is logged instead.
            if(arg1 != null){
                WebContainer.getWebContainer(null).removeWebApplication((BundleDeployedModule)arg1);
            }
        }catch(Exception e){
        	Tr.error(tc, "ERROR_REMOVING_WEBAPPLICATION", e);
        }

    }
    
    /**
     * Walks every configuration element of every extension in order. A contextRoot equal to
     * context sets the result, and a portletOptions element clears it and sets pob. Once pob is
     * set, no later contextRoot is matched, even in another extension. For elements [contextRoot
     * "/a", portletOptions] and context "/a", the result goes true then false; with portletOptions
     * first it stays false. A missing extension point or extension array yields false.
     */
    private boolean checkExtensionRegistry(String context) {
    	IExtension[] extensions;
    	boolean result = false;
    	boolean pob = false;
    	IExtensionPoint extensionPoint = RegistryFactory.getRegistry().getExtensionPoint("com.ibm.pvc.webcontainer.application");
    	if(extensionPoint != null){
    		extensions = extensionPoint.getExtensions();
    		if(extensions != null){
    			for(int i = 0; i < extensions.length; i++){
    	 			IConfigurationElement[] elements = extensions[i].getConfigurationElements();
    	 			for(int j = 0; j < elements.length; j++){
    	 				if("contextRoot".equals(elements[j].getName()) && pob == false){
		 	 	 			if(elements[j].getValue().equals(context)){
	     				 		result = true;
	     				 	}
		 	 			}else if("portletOptions".equals(elements[j].getName())){
	 	 	    			pob = true;
	 	 	    			result = false;
    				 	}
    	 			}
    	 		}
    			return result;
	 		}else{
	 			return result;
	 		}
    	}else{
    		return result;
    	}
    }
}
