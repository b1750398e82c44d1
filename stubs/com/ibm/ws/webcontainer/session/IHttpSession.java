/* Stand-in for the servlet engine's session with its security information. */
package com.ibm.ws.webcontainer.session;

import javax.servlet.http.HttpSession;

public interface IHttpSession extends HttpSession {

	Object getSecurityInfo();

	void putSecurityInfo(Object info);
}
