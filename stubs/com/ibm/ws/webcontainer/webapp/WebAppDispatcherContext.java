/* Stand-in for the servlet engine's dispatch state of a request: web app, servlet path, path info. */
package com.ibm.ws.webcontainer.webapp;

public class WebAppDispatcherContext {

	private WebApp webApp;
	private String servletPath;
	private String pathInfo;

	public WebApp getWebApp() { return webApp; }
	public void setWebApp(WebApp webApp) { this.webApp = webApp; }
	public String getServletPath() { return servletPath; }
	public void setServletPath(String servletPath) { this.servletPath = servletPath; }
	public String getPathInfo() { return pathInfo; }
	public void setPathInfo(String pathInfo) { this.pathInfo = pathInfo; }

	public void setPathElements(String servletPath, String pathInfo) {
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
	}

	/** Security runs on every request the engine dispatches. */
	public boolean isEnforceSecurity() {
		return true;
	}
}
