/*
 * Mutable holder of one function parameter's name, description and path-info flag; its fields are
 * set directly.
 */
package com.ibm.collaboration.realtime.webapi;

/** A parameter of a web API function, as its contribution names it. */
public class WebApiParameter {

	public String name;
	public String description;
	/** Whether the parameter is given as the path after the function's path. */
	public boolean isPathInfo;
}
