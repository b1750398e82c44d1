/*
 * Holds the user, roles and properties of one request. A ThreadLocal keeps the current context per
 * thread, so setCurrentContext must run on the thread that serves the request before
 * getCurrentContext there can return it.
 */
package com.ibm.pvc.webcontainer.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user, roles and properties of the request that the current thread serves.
 */
public class UserAuthContext {

	/**
	 * Holds one slot per thread; getCurrentContext returns null on a thread where nothing was set.
	 */
	private static final ThreadLocal current = new ThreadLocal();

	private String user;
	private List roles;
	private final Map properties = new HashMap();

	public static UserAuthContext getInstance() {
		// Each call returns a new empty context, and it is not made current.
		return new UserAuthContext();
	}

	public static UserAuthContext getCurrentContext() {
		return (UserAuthContext) current.get();
	}

	public static void setCurrentContext(UserAuthContext ctx) {
		current.set(ctx);
	}

	/**
	 * Empties the context in place; if it is the current context, it stays current.
	 */
	public void clear() {
		user = null;
		roles = null;
		properties.clear();
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setRoles(List roles) {
		this.roles = roles;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
