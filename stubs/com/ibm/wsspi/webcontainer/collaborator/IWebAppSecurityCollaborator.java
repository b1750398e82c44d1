/* Stand-in for the servlet engine's security collaborator: the web app asks it for the form
 * login and logout processors it maps to /j_security_check and /ibm_security_logout. */
package com.ibm.wsspi.webcontainer.collaborator;

import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

public interface IWebAppSecurityCollaborator {

	ExtensionProcessor getFormLoginProcessor(WebApp webApp);

	ExtensionProcessor getFormLogoutProcessor(WebApp webApp);
}
