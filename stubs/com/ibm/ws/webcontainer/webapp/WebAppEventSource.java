/* Stand-in for the servlet engine's web application event source (no listeners here). */
package com.ibm.ws.webcontainer.webapp;

public class WebAppEventSource {
}
