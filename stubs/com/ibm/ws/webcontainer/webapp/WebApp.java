/* Stand-in for the servlet engine's web application: maps request paths to servlets, extension
 * processors and the default processor by the servlet rules (exact, longest /prefix/*, *.ext,
 * default), sets the dispatch paths and runs the target. */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.webcontainer.VirtualHost;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.collaborator.IWebAppSecurityCollaborator;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class WebApp implements IServletContext, RequestProcessor {

	public static final String DIR_BROWSING_MAPPING = "/__DirBrowsing";
	private static final Logger logger = Logger.getLogger(WebApp.class.getName());

	private final WebAppConfiguration config;
	private final String contextPath;
	private final RequestMapper requestMapper = new RequestMapper();
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private VirtualHost virtualHost;

	public WebApp(WebAppConfiguration config, String contextPath) {
		this.config = config;
		this.contextPath = contextPath;
		config.context = this;
	}

	public WebAppConfiguration getConfiguration() {
		return config;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setVirtualHost(VirtualHost vhost) {
		virtualHost = vhost;
	}

	protected ServletWrapper createServletWrapper(IServletConfig cfg) {
		return new ServletWrapper(this);
	}

	protected abstract ExtensionProcessor createDefaultExtensionProcessor();

	public IWebAppSecurityCollaborator getSecurityCollaborator() {
		return null;
	}

	/** Builds the mappings: servlets, extension factories' patterns, login/logout, the default processor. */
	public void initialize() {
		for (Iterator i = config.getServletMappings().values().iterator(); i.hasNext();) {
			List mappings = (List) i.next();
			ServletWrapper w = null;
			for (Iterator j = mappings.iterator(); j.hasNext();) {
				ServletMapping m = (ServletMapping) j.next();
				if (w == null) {
					w = createServletWrapper(m.getServletConfig());
					w.initialize(m.getServletConfig());
				}
				requestMapper.add(m.getUrlPattern(), w);
			}
		}
		for (Iterator i = WebContainer.getExtensionFactories().iterator(); i.hasNext();) {
			ExtensionFactory f = (ExtensionFactory) i.next();
			try {
				ExtensionProcessor p = f.createExtensionProcessor(this);
				if (p == null) continue;
				for (Iterator j = f.getPatternList().iterator(); j.hasNext();) {
					String pattern = (String) j.next();
					if (!requestMapper.patterns.containsKey(pattern)) requestMapper.add(pattern, p);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "extension factory " + f, e);
			}
		}
		IWebAppSecurityCollaborator coll = getSecurityCollaborator();
		if (coll != null) {
			requestMapper.add("/j_security_check", coll.getFormLoginProcessor(this));
			requestMapper.add("/ibm_security_logout", coll.getFormLogoutProcessor(this));
		}
		if (!requestMapper.patterns.containsKey("/")) requestMapper.add("/", createDefaultExtensionProcessor());
	}

	public void destroy() {
		for (Object target : requestMapper.patterns.values()) if (target instanceof ServletWrapper) ((ServletWrapper) target).destroy();
		requestMapper.patterns.clear();
	}

	public RequestMapper getRequestMapper() {
		return requestMapper;
	}

	public void addMappingTarget(String path, RequestProcessor target) throws Exception {
		if (!requestMapper.patterns.containsKey(path)) requestMapper.add(path, target);
	}

	/** Filters are not read from the deployment descriptor, so none run. */
	public boolean invokeFilters(ServletRequest req, ServletResponse res, RequestProcessor target) {
		return false;
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		String uri = URLDecoder.decode(((HttpServletRequest) req).getRequestURI(), "UTF-8");
		String path = "/".equals(contextPath) ? uri : uri.substring(Math.min(uri.length(), contextPath.length()));
		String upper = path.toUpperCase(java.util.Locale.ENGLISH);
		if (upper.startsWith("/WEB-INF") || upper.startsWith("/META-INF")) {
			// the engine serves nothing of these folders, whatever servlet a pattern such as /* maps
			((javax.servlet.http.HttpServletResponse) res).sendError(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		dispatch(req, res, path.isEmpty() ? "/" : path);
	}

	void dispatch(ServletRequest req, ServletResponse res, String path) throws Exception {
		WebAppDispatcherContext ctx = (WebAppDispatcherContext) ((IExtendedRequest) ServletUtil.unwrapRequest(req)).getWebAppDispatcherContext();
		ctx.setWebApp(this);
		RequestProcessor target = requestMapper.match(path, ctx);
		target.handleRequest(req, res);
	}

	public String getMimeType(String file) {
		int dot = file.lastIndexOf('.');
		return dot < 0 || virtualHost == null ? null : virtualHost.getMimeType(file.substring(dot + 1));
	}

	public abstract URL getResource(String path);

	public abstract InputStream getResourceAsStream(String path);

	public RequestDispatcher getRequestDispatcher(final String path) {
		return new RequestDispatcher() {
			public void forward(ServletRequest req, ServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
				try {
					res.resetBuffer();
					dispatch(req, res, path);
				} catch (javax.servlet.ServletException | java.io.IOException e) {
					throw e;
				} catch (Exception e) {
					throw new javax.servlet.ServletException(e);
				}
			}

			public void include(ServletRequest req, ServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
				// Unlike a Servlet API include, this resets the buffer and dispatches as a
				// forward, so the target replaces output written before and the request's servlet
				// path and path info change to the target's.
				forward(req, res);
			}
		};
	}

	/**
	 * Always null, because this stub has no dispatcher by servlet name.
	 */
	public RequestDispatcher getNamedDispatcher(String name) { return null; }
	public ServletContext getContext(String uri) { return null; }
	/**
	 * A fixed 2.5 API level, whatever the deployment descriptor declares.
	 */
	public int getMajorVersion() { return 2; }
	public int getMinorVersion() { return 5; }
	public Set getResourcePaths(String path) { return null; }
	public Servlet getServlet(String name) { return null; }
	public Enumeration getServlets() { return Collections.emptyEnumeration(); }
	public Enumeration getServletNames() { return Collections.emptyEnumeration(); }
	public void log(String msg) { logger.info(msg); }
	public void log(Exception e, String msg) { logger.log(Level.INFO, msg, e); }
	public void log(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
	public String getRealPath(String path) { return null; }
	/**
	 * A fixed string, not the servername/versionnumber form the Servlet API describes.
	 */
	public String getServerInfo() { return "web container"; }
	/**
	 * Context init parameters are never read here, so this is always null and the names below are
	 * always empty.
	 */
	public String getInitParameter(String name) { return null; }
	public Enumeration getInitParameterNames() { return Collections.emptyEnumeration(); }
	public Object getAttribute(String name) { return attributes.get(name); }
	public Enumeration getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
	public void setAttribute(String name, Object o) { attributes.put(name, o); }
	public void removeAttribute(String name) { attributes.remove(name); }
	/**
	 * The context path, where the Servlet API gives the display name from the deployment
	 * descriptor.
	 */
	public String getServletContextName() { return contextPath; }

	/** URL patterns to targets, matched by the servlet rules. */
	public static class RequestMapper {
		final Map<String, Object> patterns = new ConcurrentHashMap<>();

		void add(String pattern, Object target) {
			patterns.put(pattern, target);
		}

		/** The target of a path within the web app, or null when only the default would take it. */
		public RequestProcessor map(String path) {
			RequestProcessor p = match(path, null);
			return p == patterns.get("/") ? null : p;
		}

		RequestProcessor match(String path, WebAppDispatcherContext ctx) {
			Object t = patterns.get(path);
			if (t != null) {
				if (ctx != null) ctx.setPathElements(path, null);
				return (RequestProcessor) t;
			}
			for (String prefix = path; !prefix.isEmpty(); prefix = prefix.substring(0, prefix.lastIndexOf('/'))) {
				t = patterns.get(prefix + "/*");
				if (t != null) {
					if (ctx != null) ctx.setPathElements(prefix, path.length() > prefix.length() ? path.substring(prefix.length()) : null);
					return (RequestProcessor) t;
				}
			}
			t = patterns.get("/*");
			if (t != null) {
				if (ctx != null) ctx.setPathElements("", path);
				return (RequestProcessor) t;
			}
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/')) t = patterns.get("*" + path.substring(dot));
			if (t == null) t = patterns.get("/");
			if (ctx != null) ctx.setPathElements(path, null);
			return (RequestProcessor) t;
		}
	}
}
