/* Stand-in for the servlet engine's virtual host alias: a host name and a port ("*" for any). */
package com.ibm.ws.http;

public class Alias {

	private final String hostname;
	private final String port;

	public Alias(String hostname, String port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}
}
