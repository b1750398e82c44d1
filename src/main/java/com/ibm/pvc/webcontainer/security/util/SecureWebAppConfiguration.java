/*
 * Read-only view of an app's security settings, so the auth engine can decide on a request without
 * depending on the container's configuration class.
 */
package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/** The security part of a web application's configuration, handed to the AuthEngine. */
public interface SecureWebAppConfiguration {

	boolean isSecurityEnabled();

	SecurityConstraints getSecurityConstraints(String path);

	LoginConfig getLoginConfig();

	List getSecurityRoles();

	List getSecurityRoleRefList();
}
