/* Stand-in for the servlet engine's request with its dispatch state. */
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.http.HttpServletRequest;

public interface IExtendedRequest extends HttpServletRequest {

	Object getWebAppDispatcherContext();
}
