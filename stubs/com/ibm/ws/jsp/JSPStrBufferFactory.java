/* Stand-in for the JSP runtime's string buffer factory: remembers the buffer class. */
package com.ibm.ws.jsp;

public class JSPStrBufferFactory {

	private static Class bufferClass = JSPStrBufferImpl.class;

	public static void set(Class c) {
		bufferClass = c;
	}
}
