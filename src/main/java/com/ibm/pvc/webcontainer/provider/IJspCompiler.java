/*
 * Contract for a JSP compiler: callers can check isInitialized before init, and compile reports
 * success for a JSP file at a location.
 */
package com.ibm.pvc.webcontainer.provider;

/** A JSP compiler, contributed through com.ibm.pvc.webcontainer.internal.jspcompiler. */
public interface IJspCompiler {

	boolean isInitialized();

	void init();

	boolean compile(String location, String jspFile);
}
