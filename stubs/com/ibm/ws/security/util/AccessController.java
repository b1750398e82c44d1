/* Stand-in for the servlet engine's privileged-action helper: runs the action. */
package com.ibm.ws.security.util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class AccessController {

	public static Object doPrivileged(PrivilegedExceptionAction action) throws PrivilegedActionException {
		try {
			return action.run();
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		}
	}
}
