/* Stand-in for the servlet engine's web application configuration: servlets, their mappings,
 * welcome files and error pages, as the deployment descriptor gives them. */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class WebAppConfiguration {

	private final Map servletInfo = new LinkedHashMap();
	private final Map servletMappings = new LinkedHashMap();
	private final List welcomeFileList = new ArrayList();
	private final Map codeErrorPages = new HashMap();
	private boolean metadataComplete;
	ServletContext context;

	public IServletConfig getServletInfo(String name) {
		return (IServletConfig) servletInfo.get(name);
	}

	public Map getServletInfos() {
		return servletInfo;
	}

	/** Mapping lists by servlet name. */
	public Map getServletMappings() {
		return servletMappings;
	}

	public List getWelcomeFileList() {
		return welcomeFileList;
	}

	/** Error pages by status code (Integer). */
	public Map getCodeErrorPages() {
		return codeErrorPages;
	}

	public boolean isMetadataComplete() {
		return metadataComplete;
	}

	public void setMetadataComplete(boolean metadataComplete) {
		this.metadataComplete = metadataComplete;
	}

	public ServletInfo addServlet(String name, String className, String jspFile) {
		ServletInfo info = new ServletInfo(name, className, jspFile);
		servletInfo.put(name, info);
		return info;
	}

	public void addServletMapping(String servletName, String urlPattern) {
		IServletConfig cfg = getServletInfo(servletName);
		if (cfg == null) return;
		List l = (List) servletMappings.get(servletName);
		if (l == null) servletMappings.put(servletName, l = new ArrayList());
		l.add(new ServletMapping(urlPattern, cfg));
	}

	public void addErrorPage(int code, String location) {
		codeErrorPages.put(Integer.valueOf(code), new ErrorPage(location));
	}

	/** A servlet definition with its init parameters. */
	public class ServletInfo implements IServletConfig {
		private final String name, className, fileName;
		private final Map<String, String> initParams = new HashMap<>();

		ServletInfo(String name, String className, String fileName) {
			this.name = name;
			this.className = className;
			this.fileName = fileName;
		}

		public void addInitParameter(String n, String v) { initParams.put(n, v); }
		public String getClassName() { return className; }
		public String getFileName() { return fileName; }
		public String getServletName() { return name; }
		public ServletContext getServletContext() { return context; }
		public String getInitParameter(String n) { return initParams.get(n); }
		public Enumeration getInitParameterNames() { return Collections.enumeration(initParams.keySet()); }
	}
}
