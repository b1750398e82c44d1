/* Stand-in for the servlet engine's servlet definition: name, class and (for JSPs) file. */
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletConfig;

public interface IServletConfig extends ServletConfig {

	String getClassName();

	String getFileName();
}
