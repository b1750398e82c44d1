/*
 * Answers authentication, authorization and principal lookups by asking the OSGi UserAdmin
 * service, which is fetched from UserAdminServiceTracker at the start of each call. Each lookup
 * runs inside AccessController.doPrivileged, and a PrivilegedActionException makes the method
 * report failure with false or null. The fetched service is kept in the userAdmin field so the
 * anonymous actions can read it. The token methods always throw UnsupportedOperationException, and
 * both request-aware role checks reduce to authorize(username, roles).
 */
package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.trackers.UserAdminServiceTracker;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Auth engine that uses the org.osgi.service.useradmin.UserAdmin interface for 
 * authentication and authorization.  This class requires that a service implementing
 * org.osgi.service.useradmin.UserAdmin be available to which 
 * the auth requests will be delegated.
 */
public class UserAdminAuthEngine implements AuthEngine {
	
	private static TraceComponent trace =
		Tr.register(UserAdminAuthEngine.class, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");		

	
	public String generateToken(String userName, String password) {
		throw new UnsupportedOperationException();
	}
	
	public boolean validateToken(String userName, String tokenData) {
		throw new UnsupportedOperationException();
	}

	public String validateToken(String tokenData) {
		throw new UnsupportedOperationException();
	}


	
	/**
	 * Reassigned by every authenticate, authorize and getUserPrincipal call and held per instance,
	 * so calls made at the same time on one engine share this reference.
	 */
	private UserAdmin userAdmin;
	
	public boolean authenticate(final String username, final String password) {
		// A missing UserAdmin service is logged and treated as a failed login rather than thrown.
		userAdmin = UserAdminServiceTracker.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
			return false;
		}
		Boolean result;
		try {
			result = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					Role role = userAdmin.getRole(username);
					// A name with no role, or with a role that is not a User, goes to the
					// invalid-username branch.
					if (role != null && role instanceof User) {
						User user = (User) role;
						/* Verify the password; one stored as bytes is checked by hasCredential */
						Object credential = user.getCredentials().get("password");
						// A String credential is compared directly. Any other form, such as
						// byte[], or no password credential at all, leaves null here and is judged
						// by hasCredential in the next branch.
						String storedPassword = credential instanceof String ? (String) credential : null;
						if (storedPassword != null && !storedPassword.equals(password)) {
							Tr.error(trace, "ERROR_INVALID_PASSWORD");
							return new Boolean(false);
						}
						else if (storedPassword == null && !user.hasCredential("password", password)) {
							Tr.error(trace, "ERROR_INVALID_PASSWORD");
							return new Boolean(false);
						}
						return new Boolean(true);
					}
					else {
						Tr.error(trace, "ERROR_INVALID_USERNAME");
						return new Boolean(false);
					}
				}  
			});
		}
		catch (PrivilegedActionException e) {
			// Only checked exceptions reach this point wrapped; they make authentication fail.
			return false;
		}	
		return result.booleanValue();
	}
	
	/**
	 * Returns true when the user holds any named role, either among its Authorization roles or as
	 * a basic or required member of a Group whose name is in the list. Example: for roles
	 * ["admin"] and user bob, who is only a required member of group admin, the first pass finds
	 * nothing and the required-members check returns true.
	 */
	public boolean authorize(final String username, final List roles) {
		userAdmin = UserAdminServiceTracker.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
			return false;
		}
		Boolean result;
		try {
			result = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() {
				Role role = userAdmin.getRole(username);
				if (role != null && role instanceof User) {
					/* Verify role */
					User user = (User) role;
					
					Authorization a = userAdmin.getAuthorization(user);
					String[] useroles = a.getRoles();
					if (useroles != null)
						for (int i = 0; i < useroles.length; i++) {
							if (roles != null)
								for (int j = 0; j < roles.size(); j++) {
									String roletocheck = (String) roles.get(j);
									if (useroles[i].equals(roletocheck)) {
										Tr
												.info(trace, "INFO_USER_IN_ROLE", new Object[] { roletocheck});
										return new Boolean(true);
									}
								}
						}
					// getRoles(null) asks for every role. The checked InvalidSyntaxException it
					// declares is caught and counts as not authorized.
					Role[] allroles = null;
					try {
						allroles = userAdmin.getRoles(null);
					} catch (InvalidSyntaxException e) {
						
						return new Boolean(false);
					}
					if (allroles != null) {
						for (int i = 0; i < allroles.length; i++) {
							if (allroles[i].getType() == Role.GROUP)
								if (roles != null)
									for (int j = 0; j < roles.size(); j++) {
										String roletocheck = (String) roles.get(j);
										if (allroles[i].getName().equals(roletocheck)) {
											Role[] members = ((Group) allroles[i]).getMembers();
											if (members != null) {
												for (int k = 0; k < members.length; k++) {
													// Members are matched by name only, so only direct
													// members count. A member that is itself a group
													// does not pass its own members through.
													if (members[k].getName().equals(username)) {
														Tr.info(trace, "INFO_USER_IN_ROLE",
																new Object[] { roletocheck});
														return new Boolean(true);
													}
												}
											}
											members = ((Group) allroles[i]).getRequiredMembers();
											if (members != null) {
												for (int k = 0; k < members.length; k++) {
													if (members[k].getName().equals(username)) {
														Tr.info(trace, "INFO_USER_IN_ROLE",
																new Object[] { roletocheck});
														return new Boolean(true);
													}
												}
											}
										}
									}
						}
					}
				}
				else {
					Tr.error(trace, "ERROR_INVALID_USERNAME");
					return new Boolean(false);
				}
				// A valid user with no matching role ends here and is denied.
				return new Boolean(false);
			}
		}	);
		}
		catch (PrivilegedActionException e) {
			return false;
		}	
		return result.booleanValue();
	
	}
	
	/**
	 * The configuration and request are ignored, so the decision rests only on the user name and
	 * the roles.
	 */
	public boolean authorize(SecureWebAppConfiguration secureWebAppConfig, HttpServletRequest req, String username, List roles) {
		return authorize(username, roles);
	}

	public Principal getUserPrincipal(final String username) {
		userAdmin = UserAdminServiceTracker.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "ERROR_NO_USERADMIN_SERVICE_AVAILABLE");
			return null;
		}
		Principal result;
		try {
			result = (Principal) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() {
				
				Role role = userAdmin.getRole(username);
				if (role != null && role instanceof User) {
					// The principal carries only the given name. The role lookup just confirms
					// that a User by that name exists.
					return new UserAdminPrincipal(username);
				}
				else {
					Tr.error(trace, "ERROR_INVALID_USERNAME");
					return null;
				}
			}  
		});
		}
		catch (PrivilegedActionException e) {
			return null;
		}
		return result;
	}

	/**
	 * Every argument except userName and rolesList is ignored.
	 */
	public boolean isUserinRole(SecureWebAppConfiguration secureWebAppConfig, HttpServletRequest req, String webAppName, String userName, List rolesList, String hostPortKey) {
		return authorize(userName, rolesList);
	}

	
}
