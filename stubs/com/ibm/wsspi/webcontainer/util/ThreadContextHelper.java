/* Stand-in for the servlet engine's thread context class loader helper. */
package com.ibm.wsspi.webcontainer.util;

public class ThreadContextHelper {

	public static ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public static void setClassLoader(ClassLoader cl) {
		Thread.currentThread().setContextClassLoader(cl);
	}
}
