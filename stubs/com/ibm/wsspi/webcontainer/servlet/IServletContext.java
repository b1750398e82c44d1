/* Stand-in for the servlet engine's web application context. */
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletContext;

public interface IServletContext extends ServletContext {

	ClassLoader getClassLoader();
}
