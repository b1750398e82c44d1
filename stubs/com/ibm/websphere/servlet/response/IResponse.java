/* Stand-in for the servlet engine's raw HTTP response: status, headers and a buffered body. */
package com.ibm.websphere.servlet.response;

import java.io.OutputStream;

public interface IResponse {

	void setStatusCode(int code);

	int getStatusCode();

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	String getHeader(String name);

	boolean containsHeader(String name);

	OutputStream getOutputStream();

	void resetBuffer();
}
