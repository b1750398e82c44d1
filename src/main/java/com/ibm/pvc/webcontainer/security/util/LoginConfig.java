/*
 * Plain holder for a login-config: the auth method, the realm name and, for form login, the login
 * and error pages. Every field stays null until set, and no value is checked.
 */
package com.ibm.pvc.webcontainer.security.util;

/** The login-config of a web application. */
public class LoginConfig {

	private String authMethod;
	private String realmName;
	private String formLoginPage;
	private String formErrorPage;

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	public String getFormLoginPage() {
		return formLoginPage;
	}

	public void setFormLoginPage(String formLoginPage) {
		this.formLoginPage = formLoginPage;
	}

	public String getFormErrorPage() {
		return formErrorPage;
	}

	public void setFormErrorPage(String formErrorPage) {
		this.formErrorPage = formErrorPage;
	}
}
