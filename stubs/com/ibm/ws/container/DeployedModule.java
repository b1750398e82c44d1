/* Stand-in for the servlet engine's deployed module: what the container adds and removes. */
package com.ibm.ws.container;

import com.ibm.ws.webcontainer.webapp.WebApp;

public interface DeployedModule {

	WebApp getWebApp();
}
