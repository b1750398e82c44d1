/* Stand-in for the servlet engine's error-page entry. */
package com.ibm.ws.container;

public class ErrorPage {

	private final String location;

	public ErrorPage(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}
}
