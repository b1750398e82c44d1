/* Stand-in for the platform's HTTP service bridge servlet. The platform's OSGi HttpService is not
 * rebuilt: nothing is registered on this bridge, so it answers 404. */
package com.ibm.pvc.webhttpservice;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BridgeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
