/*
 * Loads a bundle web app's classes and resources by asking its bundle. The null parent means only
 * bootstrap classes are found before the bundle is tried. Names passed to addDynamicClass go into
 * a synchronized set.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;

/** Loads a web app's servlets through its bundle; keeps the names of classes compiled at run time. */
public class BundleWebAppClassLoader extends ClassLoader {

	private final Bundle bundle;
	private final Set dynamicClasses = Collections.synchronizedSet(new HashSet());

	public BundleWebAppClassLoader(Bundle bundle) {
		super(null);
		this.bundle = bundle;
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		return bundle.loadClass(name);
	}

	protected URL findResource(String name) {
		return bundle.getResource(name);
	}

	public void addDynamicClass(String className) {
		dynamicClasses.add(className);
	}
}
