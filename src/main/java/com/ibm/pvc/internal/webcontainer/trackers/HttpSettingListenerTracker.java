/*
 * Pushes the web container's HTTP settings to each HttpSettingListener service as it appears.
 * addingService copies the scheme, ports, address, thread limits and timeout from the static
 * container configuration into a dictionary. It then calls settingsModified once under the name
 * "com.ibm.pvc.webcontainer".
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HttpSettingListenerTracker implements ServiceTrackerCustomizer {

	WebContainerActivator activator;
	
	public HttpSettingListenerTracker(WebContainerActivator activator) {
		this.activator = activator;
	}
		
	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
        Dictionary props = new Hashtable();
        props.put("http.scheme", "http");
        // A port entry is either a single Integer, copied as is, or an Integer array. For an array
        // such as {8080, 8081}, the first element becomes http.port and the whole array goes under
        // http.ports; https.port below follows the same rule.
        if(WebContainerActivator.getWebContainerConfig().get("http.port") != null){
        	if(WebContainerActivator.getWebContainerConfig().get("http.port") instanceof Integer){
        		props.put("http.port", WebContainerActivator.getWebContainerConfig().get("http.port"));
        	}else{
        		Integer[] ints = (Integer[]) WebContainerActivator.getWebContainerConfig().get("http.port");
        		props.put("http.port", ints[0]);
        		props.put("http.ports", ints);
        	}
        }
        if(WebContainerActivator.getWebContainerConfig().get("https.port") != null){
        	if(WebContainerActivator.getWebContainerConfig().get("https.port") instanceof Integer){
        		props.put("https.port", WebContainerActivator.getWebContainerConfig().get("https.port"));
        	}else{
        		Integer[] ints = (Integer[]) WebContainerActivator.getWebContainerConfig().get("https.port");
        		props.put("https.port", ints[0]);
        		props.put("https.ports", ints);
        	}
        }
        // Hashtable rejects null values, so these four entries must be present in the
        // configuration or put throws NullPointerException.
        props.put("http.address", WebContainerActivator.getWebContainerConfig().get("http.address"));
        props.put("http.maxThreads", WebContainerActivator.getWebContainerConfig().get("http.maxThreads"));
        props.put("http.minThreads", WebContainerActivator.getWebContainerConfig().get("http.minThreads"));
        props.put("http.timeout", WebContainerActivator.getWebContainerConfig().get("http.timeout"));
        HttpSettingListener listener = (HttpSettingListener) WebContainerActivator.getBundleContext().getService(reference);
        listener.settingsModified("com.ibm.pvc.webcontainer", props);
        // Returning null leaves the listener untracked, so later changes to it or its removal are
        // not reported to this customizer. Each listener is notified only when it is first added.
        return null;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		//  we don't handle this.
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
	}

}
