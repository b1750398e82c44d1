/*
 * Ties the web API to the OSGi lifecycle. start records the container's HTTP settings through a
 * listener, registers the WebContent web application and opens a service tracker whose callbacks
 * open or close the loopback socket as a SocketConfigService comes and goes. stop closes the
 * tracker and any socket that is left. The singleton also checks request referrers, holds the
 * cached table of contributed functions and reports the port in use.
 */
package com.ibm.collaboration.realtime.webapi;

import com.ibm.collaboration.realtime.webapi.strings.LogMessages;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.pvc.webcontainer.service.SocketConfigService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The web API plug-in: deploys its web content (DispatchServlet) under /stwebapi/ on the web
 * container, opens the web API port on the loopback address and serves it through the container's
 * SocketConfigService, and reads the functions that plug-ins contribute.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.webapi";
	private static final Logger logger = Logger.getLogger(Activator.class.getName());
	/**
	 * Set when the framework constructs the plug-in and cleared in stop, so getDefault returns
	 * null outside that span.
	 */
	private static Activator plugin;

	private ServerSocket socket;
	private ServiceTracker socketConfigTracker;
	private WebApiFunction[] functions;
	/**
	 * Replaced whole by the listener and volatile so that readers on other threads see the latest
	 * dictionary; it stays empty until then, so the port getters fall back to -1.
	 */
	private volatile Dictionary httpSettings = new Hashtable();

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		context.registerService(HttpSettingListener.class.getName(), new HttpSettingListener() {
			public void settingsModified(String pid, Dictionary settings) {
				httpSettings = settings;
			}
		}, null);
		Hashtable props = new Hashtable();
		props.put("webapp.context", "/stwebapi");
		props.put("webapp.content.location", "WebContent");
		context.registerService(WebApplication.class.getName(), new WebApplication() {
			public void deploymentException(Exception e) {
				logger.log(Level.WARNING, "/stwebapi", e);
			}
		}, props);
		// addingService opens the port and removedService closes it, so the socket follows the
		// service's availability.
		socketConfigTracker = new ServiceTracker(context, SocketConfigService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				SocketConfigService service = (SocketConfigService) super.addingService(reference);
				openPort(service);
				return service;
			}

			public void removedService(ServiceReference reference, Object service) {
				closePort((SocketConfigService) service);
				super.removedService(reference, service);
			}
		};
		socketConfigTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		// Closing the tracker runs removedService for a tracked service, so the check below only
		// closes a socket that was left open.
		socketConfigTracker.close();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, LogMessages.cantCloseWebApiSocket, e);
			}
			socket = null;
		}
		plugin = null;
		super.stop(context);
	}

	private synchronized void openPort(SocketConfigService service) {
		// One socket at most: a second service that appears while the port is open gets nothing.
		if (socket != null) return;
		// 59449 is the default when the preference is unset; binding to the loopback address keeps
		// the port unreachable from other machines.
		int port = prefs().getInt(PLUGIN_ID, "port", 59449, null);
		try {
			socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			service.startTransport(socket);
		} catch (Exception e) {
			logger.log(Level.WARNING, LogMessages.cantCreateWebApiSocket, e);
		}
	}

	/** Stops the socket's transport, closes the socket and forgets it, so that the next service opens it again. */
	private synchronized void closePort(SocketConfigService service) {
		if (socket == null) return;
		service.stopTransport(socket);
		try {
			socket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, LogMessages.cantCloseWebApiSocket, e);
		}
		socket = null;
	}

	private static IPreferencesService prefs() {
		return Platform.getPreferencesService();
	}

	/** Whether path traversal and URL schemes in requests are refused (preference validateRequests). */
	public boolean validateRequests() {
		return prefs().getBoolean(PLUGIN_ID, "validateRequests", true, null);
	}

	/**
	 * Whether a page of that referrer may call the web API: no referrer, a loopback host, or a host
	 * in the comma-separated preference allowedDomains (or below one of them).
	 */
	public boolean checkAllowedDomain(String referrer) {
		if (referrer == null || referrer.length() == 0) return true;
		String host;
		try {
			// A referrer that is not a valid URI, or has no host as with a relative one, is
			// refused.
			host = new URI(referrer).getHost();
		} catch (Exception e) {
			return false;
		}
		if (host == null) return false;
		// URI.getHost keeps the brackets of an IPv6 literal, hence "[::1]"; any four-part 127
		// address also passes.
		if (host.equals("localhost") || host.matches("127(\\.\\d{1,3}){3}") || host.equals("[::1]")) return true;
		String[] domains = prefs().getString(PLUGIN_ID, "allowedDomains", "", null).split(",");
		for (int i = 0; i < domains.length; i++) {
			String d = domains[i].trim().toLowerCase();
			// With allowedDomains "example.com, corp.net", "a.example.com" passes but
			// "badexample.com" does not, since a suffix must follow a dot; blank entries are
			// skipped.
			if (d.length() > 0 && (host.toLowerCase().equals(d) || host.toLowerCase().endsWith("." + d))) return true;
		}
		return false;
	}

	public synchronized WebApiFunction[] getFunctions() {
		// Built once and cached, so extensions added later are not seen.
		if (functions == null) {
			List list = new ArrayList();
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, "functions");
			for (int i = 0; i < elements.length; i++) {
				try {
					IConfigurationElement[] params = elements[i].getChildren("parameter");
					WebApiParameter[] parameters = params.length == 0 ? null : new WebApiParameter[params.length];
					for (int j = 0; j < params.length; j++) {
						parameters[j] = new WebApiParameter();
						parameters[j].name = params[j].getAttribute("name");
						parameters[j].description = params[j].getAttribute("description");
						parameters[j].isPathInfo = "true".equals(params[j].getAttribute("pathInfo"));
					}
					RequestForwarder forwarder = elements[i].getAttribute("forwarder") == null ? null
							: (RequestForwarder) elements[i].createExecutableExtension("forwarder");
					list.add(new WebApiFunction(elements[i].getAttribute("path"), elements[i].getAttribute("label"),
							elements[i].getAttribute("description"), parameters, elements[i].getAttribute("messageEvent"), forwarder));
				} catch (Exception e) {
					logger.log(Level.WARNING, elements[i].getAttribute("path"), e);
				}
			}
			functions = (WebApiFunction[]) list.toArray(new WebApiFunction[list.size()]);
		}
		return functions;
	}

	public WebApiFunction getFunctionForPath(String path) {
		WebApiFunction[] all = getFunctions();
		for (int i = 0; i < all.length; i++) {
			// An exact, case-sensitive match; the first function with the path wins.
			if (all[i].getPath().equals(path)) return all[i];
		}
		return null;
	}

	/** The web API port, else the container's first http port. */
	public int getPort() {
		ServerSocket s = socket;
		if (s != null) return s.getLocalPort();
		Object port = httpSettings.get("http.port");
		// A missing or non-Integer http.port gives -1.
		return port instanceof Integer ? ((Integer) port).intValue() : -1;
	}

	/** The container's first https port, or -1. */
	public int getSSLPort() {
		Object port = httpSettings.get("https.port");
		return port instanceof Integer ? ((Integer) port).intValue() : -1;
	}
}
