/*
 * Serves a web application out of an OSGi bundle. Resource lookups become bundle entries below a
 * normalized content location. Servlets are wrapped by this package's ServletWrapper, and default
 * requests go to a bundle-aware extension processor. The constructor builds the security
 * collaborator from the same configuration it hands to the base WebApp, and it creates a class
 * loader backed by the bundle, which setClassLoader may later replace.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.internal.webcontainer.extension.BundleDefaultExtensionProcessor;
import com.ibm.pvc.internal.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.pvc.internal.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * A web application whose content lies in a bundle, below its content location; servlets are
 * loaded through the bundle and guarded by the app's security collaborator.
 */
public class BundleWebApp extends WebApp {

	private final Bundle bundle;
	private final String location;
	private final WebAppSecurityCollaborator securityCollaborator;
	private ClassLoader classLoader;

	public BundleWebApp(WebAppConfiguration config, String contextRoot, Bundle bundle, String contentLocation) {
		super(config, contextRoot);
		this.bundle = bundle;
		// The location is trimmed, stripped of trailing slashes and given a leading slash. For
		// example, " web/ " becomes "web", then "/web"; "/" becomes "", which means the bundle
		// root; null also gives "".
		String loc = contentLocation == null ? "" : contentLocation.trim();
		while (loc.endsWith("/")) loc = loc.substring(0, loc.length() - 1);
		// The result is either empty or starts with '/', and it never ends with '/', so "/web" +
		// "/index.html" joins to "/web/index.html" with no doubled or missing slash.
		this.location = loc.startsWith("/") || loc.isEmpty() ? loc : "/" + loc;
		this.securityCollaborator = new WebAppSecurityCollaborator(config);
		this.classLoader = new BundleWebAppClassLoader(bundle);
	}

	public WebAppSecurityCollaborator getSecurityCollaborator() {
		return securityCollaborator;
	}

	public WebAppConfiguration getWebAppConfig() {
		// The cast assumes the base class returns the configuration given to the constructor,
		// which is always of this package's type.
		return (WebAppConfiguration) getConfiguration();
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/** The content location within the bundle. */
	public String getLocation() {
		return location;
	}

	public Bundle getBundle() {
		return bundle;
	}

	protected com.ibm.ws.webcontainer.servlet.ServletWrapper createServletWrapper(IServletConfig cfg) {
		return new ServletWrapper(this);
	}

	protected ExtensionProcessor createDefaultExtensionProcessor() {
		return new BundleDefaultExtensionProcessor(this);
	}

	public URL getResource(String path) {
		// Only paths starting with '/' are looked up; relative and null paths give null instead of
		// being resolved.
		if (path == null || !path.startsWith("/")) return null;
		// Bundle.getEntry looks in the bundle's own entries without going through its class
		// loader.
		return bundle.getEntry(location + path);
	}

	public InputStream getResourceAsStream(String path) {
		URL url = getResource(path);
		try {
			// A failure to open the stream also returns null, so callers cannot tell a missing
			// resource from an unreadable one.
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}
}
