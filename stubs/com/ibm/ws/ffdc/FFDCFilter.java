/* Stand-in for the servlet engine's first-failure data capture: logs the failure. */
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

	private static final Logger logger = Logger.getLogger("com.ibm.ws.ffdc");

	public static void processException(Throwable t, String source, String probe) {
		logger.log(Level.FINE, source + ":" + probe, t);
	}

	/**
	 * The object is ignored, and the failure is only logged at FINE; WebSphere's FFDC instead
	 * writes an incident report that includes the object.
	 */
	public static void processException(Throwable t, String source, String probe, Object o) {
		processException(t, source, probe);
	}
}
