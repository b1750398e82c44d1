/* Stand-in for the servlet engine's security collaborator: the web app asks it for the form
 * login and logout processors it maps to /j_security_check and /ibm_security_logout, the request
 * whether its user is in a role. */
package com.ibm.wsspi.webcontainer.collaborator;

import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import javax.servlet.http.HttpServletRequest;

public interface IWebAppSecurityCollaborator {

	ExtensionProcessor getFormLoginProcessor(WebApp webApp);

	ExtensionProcessor getFormLogoutProcessor(WebApp webApp);

	boolean isUserInRole(HttpServletRequest req, String role, String user);
}
