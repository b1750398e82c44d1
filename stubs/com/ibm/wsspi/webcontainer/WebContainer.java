/* Stand-in for the servlet engine's SPI view of the web container: a singleton facade over the
 * running engine container. */
package com.ibm.wsspi.webcontainer;

public class WebContainer {

	private static WebContainer self;

	public static WebContainer getWebContainer() {
		if (self == null) self = new WebContainer();
		return self;
	}

	public com.ibm.ws.webcontainer.WebContainer getEngine() {
		return com.ibm.ws.webcontainer.WebContainer.getWebContainer();
	}
}
