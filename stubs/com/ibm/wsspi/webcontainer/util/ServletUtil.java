/* Stand-in for the servlet engine's request helper: unwraps request wrappers to the engine's request. */
package com.ibm.wsspi.webcontainer.util;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;

public class ServletUtil {

	public static ServletRequest unwrapRequest(ServletRequest req) {
		while (req instanceof ServletRequestWrapper) req = ((ServletRequestWrapper) req).getRequest();
		return req;
	}
}
