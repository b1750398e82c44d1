/* Stand-in for the servlet engine's raw HTTP request, as the transport parsed it. */
package com.ibm.websphere.servlet.request;

import com.ibm.websphere.servlet.response.IResponse;

import java.io.InputStream;
import java.util.Enumeration;

public interface IRequest {

	String getMethod();

	String getRequestURI();

	String getQueryString();

	String getProtocol();

	String getHeader(String name);

	Enumeration getHeaders(String name);

	Enumeration getHeaderNames();

	int getContentLength();

	InputStream getInputStream();

	String getRemoteAddr();

	String getRemoteHost();

	int getRemotePort();

	String getServerName();

	int getServerPort();

	String getScheme();

	boolean isSSL();

	IResponse getWCCResponse();
}
