/*
 * Creates one ServletWrapper per page path lazily and caches it, after checking on every request
 * that a compiler and the page resource both exist; each request then goes to that page's wrapper.
 */
package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a web app's *.jsp pages: each page that exists becomes a servlet, compiled by the JSP
 * compiler contributed to the container; without one, pages are not available.
 */
public class JSPLiteExtensionProcessor implements ExtensionProcessor {

	private final WebApp webApp;
	private final Map wrappers = new ConcurrentHashMap();

	public JSPLiteExtensionProcessor(WebApp webApp) {
		this.webApp = webApp;
	}

	public List getPatternList() {
		return Collections.singletonList("*.jsp");
	}

	public boolean isAvailable(String path) {
		// Both conditions are checked on every request, so a removed page or a withdrawn compiler
		// answers 404 even when a wrapper is cached.
		return WebContainer.getJspCompiler() != null && webApp.getResource(path) != null;
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		String path = ((HttpServletRequest) req).getServletPath();
		if (!isAvailable(path)) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ServletWrapper w = (ServletWrapper) wrappers.get(path);
		if (w == null) {
			// Slashes become dots, and then every dot becomes an underscore: /pages/index.jsp
			// gives pages.index.jsp and then pages_index_jsp.
			String className = path.substring(1).replace('/', '.').replace('.', '_');
			w = new ServletWrapper(webApp);
			// The page is registered with its path as both the servlet name and the JSP file,
			// under the derived class name.
			w.initialize(webApp.getConfiguration().addServlet(path, className, path));
			wrappers.put(path, w);
		}
		w.handleRequest(req, res);
	}
}
