/* Stand-in for the servlet engine's security context: the user of the current thread's request. */
package com.ibm.ws.security.core;

public class SecurityContext {

	private static final ThreadLocal<String> user = new ThreadLocal<>();
	private static volatile boolean enabled;

	public static void setSecurityEnabled(boolean on) {
		enabled = on;
	}

	public static boolean isSecurityEnabled() {
		return enabled;
	}

	public static void setUser(String id) {
		user.set(id);
	}

	public static String getUser() {
		return user.get();
	}
}
