/*
 * Holds the name of one role a web application declares; the name is null until set.
 */
package com.ibm.pvc.webcontainer.security.util;

/** A security-role of a web application. */
public class SecurityRole {

	private String roleName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
