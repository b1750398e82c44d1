/* Stand-in for the platform's bundle utility: finds installed bundles by symbolic name and starts
 * them, through the framework the calling bundle runs in. */
package com.ibm.rcp.internal.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

public class BundleManager {

	private static BundleContext context() {
		Bundle own = FrameworkUtil.getBundle(BundleManager.class);
		if (own == null) return null;
		if (own.getBundleContext() == null) {
			// a resolved bundle has no context until it starts
			try {
				own.start(Bundle.START_TRANSIENT);
			} catch (BundleException e) {
				return null;
			}
		}
		return own.getBundleContext();
	}

	/** The newest resolved bundle of that name, or null (also outside a framework). */
	public static Bundle getBundle(String symbolicName) {
		BundleContext bc = context();
		if (bc == null || symbolicName == null) return null;
		Bundle found = null;
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (symbolicName.equals(bundles[i].getSymbolicName()) && bundles[i].getState() != Bundle.UNINSTALLED
					&& (found == null || bundles[i].getVersion().compareTo(found.getVersion()) > 0)) {
				found = bundles[i];
			}
		}
		return found;
	}

	public static void start(String symbolicName) throws BundleException {
		Bundle b = getBundle(symbolicName);
		if (b != null && b.getState() != Bundle.ACTIVE && b.getState() != Bundle.STARTING) b.start(Bundle.START_TRANSIENT);
	}
}
