/* Stand-in for the servlet engine's virtual host: finds the web application of a request URI by
 * the longest context root and keeps the host's MIME types. */
package com.ibm.ws.webcontainer;

import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public abstract class VirtualHost implements RequestProcessor {

	private String name;
	private com.ibm.ws.http.VirtualHost definition;
	protected final ContextMapper requestMapper = new ContextMapper();

	public VirtualHost(String name, Container parent) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void init(Object configuration) {
		definition = (com.ibm.ws.http.VirtualHost) configuration;
	}

	public String getMimeType(String extension) {
		return definition == null ? null : definition.getMimeType(extension);
	}

	public ServletContext findContext(String contextRoot) {
		return (ServletContext) requestMapper.apps.get(contextRoot);
	}

	void addWebApp(WebApp app) {
		app.setVirtualHost(this);
		requestMapper.apps.put(app.getContextPath(), app);
	}

	void removeWebApp(WebApp app) {
		requestMapper.apps.remove(app.getContextPath(), app);
	}

	void destroy() {
		for (Iterator i = requestMapper.apps.values().iterator(); i.hasNext();) ((WebApp) i.next()).destroy();
		requestMapper.apps.clear();
	}

	/** Context roots to web applications; map gives the one with the longest root that prefixes the URI. */
	public static class ContextMapper {
		final Map apps = new ConcurrentHashMap();

		public RequestProcessor map(String uri) {
			String root = uri;
			while (true) {
				Object app = apps.get(root.length() == 0 ? "/" : root);
				if (app != null) return (RequestProcessor) app;
				if (root.length() == 0) return null;
				root = root.substring(0, Math.max(0, root.lastIndexOf('/')));
			}
		}
	}
}
