/* Stand-in for the servlet engine's servlet wrapper: loads the servlet on first use through
 * loadServlet, initializes it, sets the dispatch paths and runs service. State: 0 not loaded,
 * 1 available, 2 unavailable, -1 uninitialized. */
package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.beans.Beans;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

public class ServletWrapper implements RequestProcessor {

	private static final Logger logger = Logger.getLogger(ServletWrapper.class.getName());

	protected int state = 0;
	protected Servlet target;
	protected IServletConfig servletConfig;
	protected IServletContext context;
	protected ClassLoader targetLoader;

	public ServletWrapper(IServletContext context) {
		this.context = context;
	}

	public void initialize(IServletConfig config) {
		this.servletConfig = config;
	}

	public WebApp getWebApp() {
		return (WebApp) context;
	}

	protected void setTargetClassLoader(ClassLoader cl) {
		targetLoader = cl;
	}

	protected void createTarget(Servlet servlet) throws Exception {
		target = servlet;
		servlet.init(servletConfig);
		state = 1;
	}

	protected synchronized Servlet loadServlet() throws Exception {
		if (target == null) createTarget((Servlet) Beans.instantiate(context.getClassLoader(), servletConfig.getClassName()));
		return target;
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		handleRequest(req, res, (WebAppDispatcherContext) ((IExtendedRequest) ServletUtil.unwrapRequest(req)).getWebAppDispatcherContext());
	}

	public void handleRequest(ServletRequest req, ServletResponse res, WebAppDispatcherContext ctx) throws Exception {
		Servlet s;
		try {
			s = state == 2 ? null : loadServlet();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "servlet " + servletConfig.getServletName() + " (" + servletConfig.getClassName() + ") cannot be loaded", e);
			state = 2;
			s = null;
		}
		if (s == null) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		try {
			s.service(req, res);
		} catch (UnavailableException e) {
			state = e.isPermanent() ? 2 : state;
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	public void destroy() {
		if (state == 1) doDestroy();
		state = -1;
	}

	protected void doDestroy() {
		if (target != null) target.destroy();
		target = null;
	}

	protected void invalidateCacheWrappers() {
	}
}
