/*
 * Holds a security-role-ref: the role name a servlet or portlet uses, the declared role it links
 * to, and the servlet it belongs to.
 */
package com.ibm.pvc.webcontainer.security.util;

/** A security-role-ref: a role name used by a servlet (or portlet), linked to a role. */
public class SecurityRoleRef {

	private final String id;
	private String roleName;
	private String roleLink;
	/**
	 * Names the servlet whose role references this entry belongs to; it is null until set.
	 */
	private String servletName;

	public SecurityRoleRef(String id) {
		this.id = id;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}

	public void setRoleLink(String roleLink) {
		this.roleLink = roleLink;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}
}
