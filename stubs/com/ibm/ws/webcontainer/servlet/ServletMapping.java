/* Stand-in for the servlet engine's servlet mapping: a URL pattern and its servlet. */
package com.ibm.ws.webcontainer.servlet;

import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

public class ServletMapping {

	private final String urlPattern;
	private final IServletConfig servletConfig;

	public ServletMapping(String urlPattern, IServletConfig servletConfig) {
		this.urlPattern = urlPattern;
		this.servletConfig = servletConfig;
	}

	public String getUrlPattern() { return urlPattern; }
	public IServletConfig getServletConfig() { return servletConfig; }
}
