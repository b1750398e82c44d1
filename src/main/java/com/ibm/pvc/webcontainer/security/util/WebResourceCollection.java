/*
 * Holds one collection's URL patterns; getSecurityConstraints ranks each pattern against the
 * request path and skips a null list.
 */
package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/** A web-resource-collection: the URL patterns a security constraint covers. */
public class WebResourceCollection {

	private final String id;
	private List urlPatterns;

	public WebResourceCollection(String id) {
		this.id = id;
	}

	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(List urlPatterns) {
		this.urlPatterns = urlPatterns;
	}
}
