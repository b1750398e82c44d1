/*
 * Feeds ExtensionFactory services from the OSGi service registry into WebContainer's list as a
 * ServiceTracker reports them. addingService gets the service object and adds it; the same object
 * is returned so the tracker hands it back to removedService.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** Adds the ExtensionFactory services of other bundles to the container, and removes them when they go. */
public class ExtensionFactoryTracker implements ServiceTrackerCustomizer {

	private final BundleContext context;

	public ExtensionFactoryTracker(BundleContext context) {
		this.context = context;
	}

	public Object addingService(ServiceReference reference) {
		ExtensionFactory factory = (ExtensionFactory) context.getService(reference);
		WebContainer.addExtensionFactory(factory);
		return factory;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		// Removes the object that addingService returned, then releases the context's use of the
		// service so the service count it took is given back.
		WebContainer.getExtensionFactories().remove(service);
		context.ungetService(reference);
	}
}
