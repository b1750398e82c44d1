/*
 * Contract the web container uses to check users. It covers login by name and password, role
 * checks either alone or with the request and the app's security configuration, principal lookup,
 * and tokens issued from a name and password and later validated.
 */
package com.ibm.pvc.webcontainer.security;

import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates and authorizes the users of the web applications; contributed through the
 * extension point com.ibm.pvc.webcontainer.authengine.
 */
public interface AuthEngine {

	boolean authenticate(String username, String password);

	boolean authorize(String username, List roles);

	boolean authorize(SecureWebAppConfiguration secureWebAppConfig, HttpServletRequest req, String username, List roles);

	Principal getUserPrincipal(String username);

	boolean isUserinRole(SecureWebAppConfiguration secureWebAppConfig, HttpServletRequest req, String webAppName, String userName, List rolesList, String hostPortKey);

	String generateToken(String userName, String password);

	String validateToken(String tokenData);

	/**
	 * Checks a token against a given user name, while the one-argument overload returns a String
	 * read from the token.
	 */
	boolean validateToken(String userName, String tokenData);
}
