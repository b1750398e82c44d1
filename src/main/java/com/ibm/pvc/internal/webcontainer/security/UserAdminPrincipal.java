/*
 * Immutable name holder; equals and hashCode are inherited, so two principals compare by identity.
 */
package com.ibm.pvc.internal.webcontainer.security;

import java.security.Principal;

/** A user known to the OSGi UserAdmin service. */
public class UserAdminPrincipal implements Principal {

	private final String name;

	public UserAdminPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
