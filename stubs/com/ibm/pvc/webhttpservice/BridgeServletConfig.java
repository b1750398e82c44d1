/* Stand-in for the platform's HTTP service bridge configuration. */
package com.ibm.pvc.webhttpservice;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class BridgeServletConfig implements ServletConfig {

	public String getServletName() {
		return "BridgeServlet";
	}

	public ServletContext getServletContext() {
		// Null here; a container's ServletConfig returns its servlet context.
		return null;
	}

	public String getInitParameter(String name) {
		return null;
	}

	public Enumeration getInitParameterNames() {
		return Collections.emptyEnumeration();
	}
}
