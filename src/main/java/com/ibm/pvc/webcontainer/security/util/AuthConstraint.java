/*
 * Holds an auth-constraint's role names in a mutable list that callers fill through the returned
 * reference.
 */
package com.ibm.pvc.webcontainer.security.util;

import java.util.ArrayList;
import java.util.List;

/** The roles of an auth-constraint. */
public class AuthConstraint {

	private final List roleNames = new ArrayList();

	public List getRoleNames() {
		return roleNames;
	}
}
