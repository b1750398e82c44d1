/*
 * Holds one security-constraint. Its resource collections' URL patterns decide which paths it
 * covers, the auth constraint names the roles allowed, and the data constraint carries the
 * transport guarantee.
 */
package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/** A security-constraint: web resource collections, auth and data constraint. */
public class SecurityConstraints {

	private final String id;
	/**
	 * A List of WebResourceCollection. While it is null,
	 * WebAppConfiguration.getSecurityConstraints skips this constraint entirely.
	 */
	private List resourceCollection;
	private AuthConstraint authConstraint;
	private DataConstraint dataConstraint;

	public SecurityConstraints(String id) {
		this.id = id;
	}

	public List getResourceCollection() {
		return resourceCollection;
	}

	public void setResourceCollection(List resourceCollection) {
		this.resourceCollection = resourceCollection;
	}

	public AuthConstraint getAuthConstraint() {
		return authConstraint;
	}

	public void setAuthConstraint(AuthConstraint authConstraint) {
		this.authConstraint = authConstraint;
	}

	public DataConstraint getDataConstraint() {
		return dataConstraint;
	}

	public void setDataConstraint(DataConstraint dataConstraint) {
		this.dataConstraint = dataConstraint;
	}
}
