/*
 * Mutable bean with no checks: every field starts null and accepts any value, null included.
 * FormLoginProcessor falls back to the context root when refererURL is null.
 */
package com.ibm.pvc.internal.webcontainer.security;

/** The credentials a form login posted, and the page the user asked for before it. */
public class FormLoginInfo {

	private String username;
	private String password;
	private String refererURL;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getRefererURL() { return refererURL; }
	public void setRefererURL(String refererURL) { this.refererURL = refererURL; }
}
