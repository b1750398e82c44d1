/* Stand-in for the servlet engine's virtual host configuration builder: the definition itself. */
package com.ibm.ws.webcontainer;

public class VirtualHostConfigurationHelper {

	public static Object createConfiguration(com.ibm.ws.http.VirtualHost vhost) {
		return vhost;
	}
}
