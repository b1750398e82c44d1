/*
 * Keeps the first UserAdmin service added in a static field that getUserAdminService reads;
 * further services are tracked but not used while that one stays.
 */
package com.ibm.pvc.internal.webcontainer.trackers;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** Tracks the OSGi UserAdmin service that UserAdminAuthEngine checks users against. */
public class UserAdminServiceTracker implements ServiceTrackerCustomizer {

	private static UserAdmin userAdmin;
	private final BundleContext context;

	public UserAdminServiceTracker(BundleContext context) {
		this.context = context;
	}

	public static UserAdmin getUserAdminService() {
		return userAdmin;
	}

	public Object addingService(ServiceReference reference) {
		UserAdmin service = (UserAdmin) context.getService(reference);
		if (userAdmin == null) userAdmin = service;
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		// Clears the field only when the removed service is the one in use; the field then reads
		// null until another service is added.
		if (userAdmin == service) userAdmin = null;
		context.ungetService(reference);
	}
}
