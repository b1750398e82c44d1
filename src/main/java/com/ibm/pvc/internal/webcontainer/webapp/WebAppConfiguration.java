/*
 * Keeps a bundle web app's security settings and picks the constraint that covers a request path.
 * Security counts as enabled exactly when at least one constraint is held. getSecurityConstraints
 * walks every URL pattern of every resource collection and keeps the constraint with the highest
 * rank.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bundle web app's configuration with its security: constraints, login config, roles and role
 * references from web.xml (and portlet.xml).
 */
public class WebAppConfiguration extends com.ibm.ws.webcontainer.webapp.WebAppConfiguration implements SecureWebAppConfiguration {

	private List securityConstraints = new ArrayList();
	private List securityRoles = new ArrayList();
	private List securityRoleRefList = new ArrayList();
	private LoginConfig loginConfig;

	public boolean isSecurityEnabled() {
		return !securityConstraints.isEmpty();
	}

	/**
	 * The constraint whose URL patterns match the path best: an exact pattern, else the longest
	 * "/prefix/*", else "*.ext", else "/"; null when none matches.
	 */
	public SecurityConstraints getSecurityConstraints(String path) {
		// bestRank starts at -1, so a pattern that does not match (rank -1) can never win, while
		// the "/" default (rank 0) can.
		SecurityConstraints best = null;
		int bestRank = -1;
		for (Iterator i = securityConstraints.iterator(); i.hasNext();) {
			SecurityConstraints sc = (SecurityConstraints) i.next();
			if (sc.getResourceCollection() == null) continue;
			for (Iterator j = sc.getResourceCollection().iterator(); j.hasNext();) {
				List patterns = ((WebResourceCollection) j.next()).getUrlPatterns();
				if (patterns == null) continue;
				for (Iterator k = patterns.iterator(); k.hasNext();) {
					int rank = rank((String) k.next(), path);
					// Because the comparison is strict, the first constraint in list order keeps
					// the match when two patterns rank equally.
					if (rank > bestRank) {
						bestRank = rank;
						best = sc;
					}
				}
			}
		}
		return best;
	}

	private static int rank(String pattern, String path) {
		// An exact match outranks every prefix, extension and default match.
		if (pattern.equals(path)) return Integer.MAX_VALUE;
		if (pattern.endsWith("/*")) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			if (path.equals(prefix) || path.startsWith(prefix + "/")) return 2 + prefix.length();
			return -1;
		}
		// For "*.jsp" the suffix checked is ".jsp", and any match ranks 1.
		if (pattern.startsWith("*.")) return path.endsWith(pattern.substring(1)) ? 1 : -1;
		// "/" ranks 0 as the fallback; any other pattern shape does not match.
		return pattern.equals("/") ? 0 : -1;
	}

	public void setSecurityConstraint(List constraints, boolean append) {
		// With append false the earlier constraints are dropped; with true the new ones are added
		// after them. A null list makes addAll throw.
		if (!append) securityConstraints = new ArrayList();
		securityConstraints.addAll(constraints);
	}

	public List getSecurityRoles() {
		return securityRoles;
	}

	public void setSecurityRoles(List roles) {
		securityRoles = roles;
	}

	public List getSecurityRoleRefList() {
		return securityRoleRefList;
	}

	public void setSecurityRoleRefList(List refs) {
		securityRoleRefList = refs;
	}

	public LoginConfig getLoginConfig() {
		return loginConfig;
	}

	public void setLoginConfig(LoginConfig loginConfig) {
		this.loginConfig = loginConfig;
	}
}
