/* Stand-in for the servlet engine's request processor: anything a request can be mapped to. */
package com.ibm.wsspi.webcontainer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface RequestProcessor {

	void handleRequest(ServletRequest req, ServletResponse res) throws Exception;
}
