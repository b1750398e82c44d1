/*
 * Enforces a web application's declared security on each request. preInvoke(req, res) finds the
 * constraints for the request path, redirects to a secure port when the transport guarantee needs
 * one, and then logs the caller in through handleLogin. handleLogin reuses credentials cached in
 * SessionUserRegistry under the session id, or hands off to handleFormLogin or handleBasicLogin;
 * authorizeLogin then checks the constraint's roles through the shared AuthEngine. Redirects, 401
 * and 403 outcomes are reported by throwing SecurityViolationException with a status code and an
 * optional redirect URL. Login fills the per-thread UserAuthContext and SecurityContext user, and
 * postInvoke() clears them.
 */
package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.trackers.WebApplicationServiceTracker;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.provider.IChannelFrameworkProvider;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.UserAuthContext;
import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.webcontainer.servlet.ServletMapping;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.srt.IPrivateRequestAttributes;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.collaborator.IWebAppSecurityCollaborator;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Only the one-argument constructor fills appConfig and authEngine. Methods that read them, such
 * as getUserPrincipal(String), the three-argument isUserInRole and preInvoke(req, res), need an
 * instance built that way.
 */
public class WebAppSecurityCollaborator implements IWebAppSecurityCollaborator {

    /**
     * The trace component is registered under WebApplicationServiceTracker's class, so this
     * class's entry and debug output is grouped with that component's trace.
     */
    protected static TraceComponent tc =
    	Tr.register(WebApplicationServiceTracker.class,"Web Container", "com.ibm.pvc.webcontainer.resources.messages");

    /**
     * Source of constraints, role declarations, servlet mappings, login config and error pages for
     * the one web application this collaborator guards.
     */
    private WebAppConfiguration appConfig;

    /**
     * Fetched once from WebContainer at construction. All authentication, token and role decisions
     * are delegated to it.
     */
    private AuthEngine authEngine;

    /**
     * Request header read by handleBasicLogin. Only values starting with "Basic " are accepted.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Response header set on a 401 challenge so the client prompts for Basic credentials.
     */
    private static final String AUTHENTICATION_HEADER = "WWW-Authenticate";

    // Separates userid, password and LTPA token in a session token
    private static final String TOKEN_DELIM = "[#AV96XX?]";

    /**
     * Default SSO cookie name, used when the system property
     * com.ibm.pvc.webcontainer.sso.cookie.name is not set, both when reading and when issuing the
     * cookie.
     */
    private static final String LTPA_COOKIE = "LtpaToken";

    public WebAppSecurityCollaborator() {
    }

    /**
     * Captures the engine at construction time, so an engine installed in WebContainer later is
     * not seen by this instance.
     */
    public WebAppSecurityCollaborator(WebAppConfiguration _appConfig) {
        appConfig = _appConfig;
        authEngine = WebContainer.getAuthEngine();
    }

    /**
     * A new processor is created for every call and bound to the given WebApp.
     */
    public ExtensionProcessor getFormLoginProcessor(WebApp arg0) {
        return new FormLoginProcessor(arg0);
    }

    public ExtensionProcessor getFormLogoutProcessor(WebApp arg0) {
        return new FormLogoutProcessor(arg0);
    }

    /**
     * The IServletContext-based variants provide no processors; callers receive null.
     */
    public ExtensionProcessor getFormLogoutExtensionProcessor(IServletContext arg0) {
        return null;
    }

    public ExtensionProcessor getFormLoginExtensionProcessor(IServletContext arg0) {
        return null;
    }


    public Object preInvoke() throws com.ibm.wsspi.webcontainer.security.SecurityViolationException {
        return null;
    }

    public void postInvoke(Object arg0) throws ServletException {

    }

    /**
     * The request-scoped preInvoke overloads are no-ops that return a null token; enforcement
     * happens in preInvoke(req, res).
     */
    public Object preInvoke(
    	HttpServletRequest req,
    	HttpServletResponse res,
    	String name,
    	boolean b
    ) throws com.ibm.wsspi.webcontainer.security.SecurityViolationException, IOException {
        return null;
    }

    public Object preInvoke(String arg0) throws com.ibm.wsspi.webcontainer.security.SecurityViolationException,
            IOException {
        return null;
    }

    /**
     * Exceptions are not translated here; the method returns without touching the response.
     */
    public void handleException(
    	HttpServletRequest req,
    	HttpServletResponse res,
    	Throwable t
    ) throws ServletException, IOException {
    }

    /**
     * Returns the principal of the given user.
     *
     * @return Principal of the user
     */
    public Principal getUserPrincipal(String userid) {
        // Resolution of the principal is left entirely to the AuthEngine.
        return authEngine.getUserPrincipal(userid);
    }

    /**
     * The no-argument form has no user to look up and always yields null.
     */
    public Principal getUserPrincipal() {
        return null;
    }

    /**
     * The two-argument form always answers false; role checks that take effect go through the
     * three-argument overload.
     */
    public boolean isUserInRole(String arg0, HttpServletRequest arg1) {
      return false;
    }

    /**
     * Determines whether the user is in the given role, resolving role references
     * of the servlet that serves the request.
     *
     * @return boolean true if the user is in the role, or if security is disabled
     */
    public boolean isUserInRole(HttpServletRequest req, String roleName, String userid) {
        // servletName stays null when no mapping matches the request's servlet path, and is then
        // passed to the engine as null.
        String servletName = null;
        // With security disabled every role check succeeds, whatever the user or role.
        if (!appConfig.isSecurityEnabled()) {
            return true;
        }

        // find the servlet mapped to the request's servlet path
        for (Iterator entries = appConfig.getServletMappings().entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry) entries.next();
            Iterator mappings = ((ArrayList) entry.getValue()).iterator();
            while (mappings.hasNext()) {
                ServletMapping mapping = (ServletMapping) mappings.next();
                if (mapping.getUrlPattern().equalsIgnoreCase(req.getServletPath())) {
                    servletName = mapping.getServletConfig().getServletName();
                    break;
                }
            }
        }

        // Servlet-scoped role references are tried before plain roles. A reference applies when
        // its servlet name equals the mapped servlet or the servlet path without its leading
        // slash; for path "/Admin" the compared name is "Admin". References with no servlet name
        // are skipped.
        List roleRefs = appConfig.getSecurityRoleRefList();
        if (roleRefs != null) {
            for (int i = 0; i < roleRefs.size(); i++) {
                SecurityRoleRef ref = (SecurityRoleRef) roleRefs.get(i);
                if (ref.getServletName() != null) {
                    if (ref.getRoleName().equals(roleName)
                            && (ref.getServletName().equals(servletName)
                            || (req.getServletPath().length() > 0
                            && ref.getServletName().equals(req.getServletPath().substring(1))))) {
                        // The engine checks the linked role, while the name the application asked
                        // for is still passed along as roleName.
                        ArrayList roles = new ArrayList(1);
                        roles.add(ref.getRoleLink());
                        return authEngine.isUserinRole(appConfig, req, servletName, userid, roles, roleName);
                    }
                }
            }
        }

        // Fallback: the role must be declared among the application's security roles. An
        // undeclared role, or no role list at all, yields false without consulting the engine.
        List securityRoles = appConfig.getSecurityRoles();
        if (securityRoles != null) {
            for (int i = 0; i < securityRoles.size(); i++) {
                if (((SecurityRole) securityRoles.get(i)).getRoleName().equals(roleName)) {
                    ArrayList roles = new ArrayList(1);
                    roles.add(roleName);
                    return authEngine.isUserinRole(appConfig, req, servletName, userid, roles, roleName);
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Clears per-thread identity after the request so a later request served on the same thread
     * does not inherit this user.
     */
    public void postInvoke()
    {
		SecurityContext.setUser(null);
        UserAuthContext ctx = UserAuthContext.getCurrentContext();
        if (ctx != null)
            ctx.clear();

    }

    /**
     * Returns normally when access is granted. Every other outcome, whether a redirect, 401, 403
     * or 500, leaves as a SecurityViolationException.
     */
    public void preInvoke(HttpServletRequest req, HttpServletResponse res)
            throws IOException, SecurityViolationException {
 	   if (tc.isEntryEnabled())
           Tr.entry(tc, "preInvoke");
       if (req != null) {
    	   	// Check if security constraints exist
   	   		StringBuffer servletPath = new StringBuffer(req.getServletPath());
   	   		String pathInfo = req.getPathInfo();
    	    servletPath.append((pathInfo == null) ? "" : pathInfo);

            SecurityConstraints sc = appConfig.getSecurityConstraints(servletPath.toString());
            // No matching constraint means the resource is unrestricted and nothing else is
            // checked.
            if (sc == null) {
                return;
            }

            // SSL check - if in SSL mode no problem, otherwise if data constraints require
            // secure, redirect to SSL port. If no SSL port is configured, then issue error.

            DataConstraint dataConstraint = sc.getDataConstraint();
            // Both "confidential" and "integral" demand a secure connection, compared ignoring
            // case. A data constraint whose transport guarantee is null would fail here, so one
            // must always be set.
            if (dataConstraint!=null && (dataConstraint.getTransportGuarantee().equalsIgnoreCase("confidential") || dataConstraint.getTransportGuarantee().equalsIgnoreCase("integral")))
            {
               if (!req.isSecure())
               {
                  // The secure port is chosen per context path, because getSecurePort may restrict
                  // ports to the hosts configured for that context.
                  Integer securePort = getSecurePort(req.getContextPath());
                  if(securePort == null){
              		  // Reported as a server error, because the request cannot be moved onto a
              		  // secure connection.
              		  throw new SecurityViolationException("SSL port is not configured, request cannot be secured",HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                  } else {

                  	String serverName = req.getServerName();
                  	StringBuffer redirectUrl = new StringBuffer("https://");
                  	redirectUrl.append(serverName);
                  	redirectUrl.append(":");
                  	redirectUrl.append(securePort.toString());
                  	redirectUrl.append(req.getRequestURI());
                  	if (req.getQueryString() != null) {
                  		redirectUrl.append('?');
                  		redirectUrl.append(req.getQueryString());
                  	}
                  	// A redirect is signalled by an exception with status SC_OK plus the redirect
                  	// URL; the caller is expected to send the redirect.
                  	SecurityViolationException secEx = new SecurityViolationException("redirect",HttpServletResponse.SC_OK);
                      secEx.setRedirectURL(redirectUrl.toString());
                      throw secEx;
                     }
               }
            }

            // Authorization
            AuthConstraint auth = sc.getAuthConstraint();
            // A constraint without an auth-constraint needs no login.
            if (auth == null) {
                return;
            }

            List roles = auth.getRoleNames();
            // An auth-constraint with no roles denies everyone, so 403 is thrown before any login
            // is attempted.
            if(roles == null || roles.size() == 0){
            	throw new SecurityViolationException("Access to this resource is denied.", HttpServletResponse.SC_FORBIDDEN );
            }
            // The login page, the error page and a POST to /j_security_check stay reachable
            // without authentication; otherwise the login form itself could never be shown or
            // submitted.
            LoginConfig loginConfig = appConfig.getLoginConfig();
            String httpMethod = req.getMethod();

            // if there is no auth config, just return
            if (loginConfig == null) {
                // Without a login config no authentication or authorization is applied.
                return;
            } else if (servletPath.toString().equals(loginConfig.getFormLoginPage())) {
               return;
            } else if (servletPath.toString().equals(loginConfig.getFormErrorPage())) {
            return;
            } else  if (servletPath.toString().equals("/j_security_check") && (httpMethod!=null && httpMethod.equals("POST"))) {
            return;
            }

            // Either returns a userid, possibly null, or throws to send a challenge or redirect,
            // so the authorization below runs only when handleLogin returns.
            String userId = handleLogin(req,res);
            // authorize
            List rolesList = sc.getAuthConstraint().getRoleNames();
    		//If size of roles list is greater than 0 they need to login.
    		if (rolesList.size()>0) {
              // The list read again from the constraint is the same one already checked to be
              // non-empty, so this branch is always taken.
              this.authorizeLogin(req,userId,loginConfig, rolesList);
    		}
        }
    }

    // Check for configured secure port in Webcontainer properties

    private Integer getSecurePort(String cxtPath){
    	// Collects candidate secure ports from two sources and picks the one that fits the context
    	// path. A null result makes preInvoke answer with a 500 error.
    	Object securePortObj = null;
    	Integer iSecurePort = null;
    	Integer[] iSecurePortArray = null;
        // WebContainerServer config setting
        try {
        	// The container config value "https.port" may hold a single Integer or an Integer
        	// array. The cast failure is what routes the array form to the catch block.
        	iSecurePort = ((Integer) (WebContainerActivator.getWebContainerConfig().get(
                                       "https.port")));
        }
        catch(ClassCastException cce) {
        	iSecurePort = null;
        	// the default port for https came back as an array
        	iSecurePortArray=(Integer[]) (WebContainerActivator.getWebContainerConfig().get(
                    "https.port"));
        }
        // Secure Port from ChannelFramework
		IChannelFrameworkProvider cf = WebContainer.getChannelFwProvider();
	    // When the channel framework reports secure ports, they are merged with the config ports
	    // into iSecurePortArray, channel ports first. For channel {9443} and config 443 the result
	    // is {9443, 443}, and iSecurePort is set to null.
	    if (cf != null) {
			// set secure port list
			Integer[] s = cf.getSecurePorts("com.ibm.pvc.webcontainer");
		 	if (s!=null && s.length > 0){
	   		  Integer[] activeSecurePortsArray = null;
		   		if (iSecurePort!=null){
	   		  	  // we need to union both lists
		   		  activeSecurePortsArray = new Integer[s.length+1];

		   		  System.arraycopy(s,  0, activeSecurePortsArray, 0, s.length);

                  Integer[] newSecurePort = new Integer[1];
                  newSecurePort[0] = iSecurePort;
                  System.arraycopy(newSecurePort, 0, activeSecurePortsArray, s.length, newSecurePort.length);
                  iSecurePortArray = activeSecurePortsArray;
                  iSecurePort = null;
                  }
	   		  else if(iSecurePortArray!=null){
	   			activeSecurePortsArray = new Integer[s.length+iSecurePortArray.length];
                System.arraycopy(s,  0, activeSecurePortsArray, 0, s.length);
                System.arraycopy(iSecurePortArray, 0, activeSecurePortsArray, s.length, iSecurePortArray.length);
                iSecurePortArray = activeSecurePortsArray;
	   		  }
	   		  else {
	   			iSecurePortArray = s;
	   		  }

	   		}
		}
		// Context mappings are Properties keyed by context path; without them there is no per-host
		// restriction.
		WebContainer wc = (WebContainer) WebContainer.getWebContainer();
		Properties contextRootsProperties = wc.getContextMappings();
		// The webContainer.properties was not found, or was formatted improperly.
		if(contextRootsProperties == null ){
		   // if there is only one, we'll just return that and throw it
		  if(iSecurePort!= null)
			  return iSecurePort;
		  else if(iSecurePortArray != null){
		  	// With no mappings the first candidate wins: the single config port if it is still
		  	// set, otherwise the first array entry, which is a channel port whenever any exist.
		  	securePortObj = iSecurePortArray[0];
		    return (Integer) securePortObj;
		  }
		// neither the webContainer secure port properties nor the Channel framework secure ports were defined
		}else { // the webContainer.properties was found
			// find the corresponding port for this context root
			String permPortFlags = (String) contextRootsProperties.get(cxtPath);
			// A context root with no mapping entry is handled like the no-mappings case above.
			if (permPortFlags==null){
				// if there is only one, we'll just return that and throw it
				  if(iSecurePort!= null)
					  return iSecurePort;
				  else if(iSecurePortArray != null){
				  	securePortObj = iSecurePortArray[0];
				    return (Integer) securePortObj;
				   }
			}
			if (permPortFlags!=null){
				String requestHostname = null;
				// A mapping value may be an HTTP part and a host list joined by ':'; only the
				// second token is kept, so "8080:[*]" yields "[*]". Without ':' the whole value is
				// the host list.
				if(permPortFlags.indexOf(':') != -1) {
	    			StringTokenizer st = new StringTokenizer(permPortFlags, ":");
	    			st.nextToken(); // ignore the http port definitions
	    			requestHostname = st.nextToken();
	    		} else {
	    			requestHostname = permPortFlags;
	    		}
                // check WebContainerServer config setting
	    		if(iSecurePort != null) { // some secure port is defined here.
                	// iSecurePort is still set only when no channel ports were merged, so here it
                	// is the only candidate.
                	boolean portAccessible = checkPortAccessibility(iSecurePort.toString(), requestHostname);
                	if (portAccessible) {
                		return iSecurePort;
                	}
                }
                // check Secure Port from ChannelFramework
				if (iSecurePortArray!=null) {
					// Candidates are tried in array order and the first accessible one is
					// returned; when none is accessible the result is null.
					for (int i=0; i<iSecurePortArray.length;i++){
						boolean portAccessible = checkPortAccessibility(iSecurePortArray[i].toString(), requestHostname);
	                	if (portAccessible) {
	                		return iSecurePortArray[i];
	                	}
					}
					// there are secure ports defined, however, we're in the same situation as if
					// the secure port weren't defined... we will not redirect.
					return null;
				}// chanFwork
				return null;
        	}// portPermFlags
		}// webContn.props
		return null;
     } // method

    /**
     * Checks to see if a port is accessible by the specified hosts
     * @param cmpPort The port being checked
     * @param clientHosts the clients that are allowed to access this port
     * @return Returns whether or not the cmpPort is accessible by these clientHosts
     */
    private boolean checkPortAccessibility(String cmpPort, String clientHosts){

		// Each of '[', ',' and ']' is a separate delimiter, so "[*]" gives the single token "*"
		// and "[443,8443]" gives "443" and "8443".
		StringTokenizer allowedClientsST = new StringTokenizer(clientHosts, "[,]");

		// If there are no allowed clients defined then everyone can access the port
	    if(!allowedClientsST.hasMoreTokens()) {
	    	// An empty host list places no restriction on the port.
	    	return true;
    	}

	    //Now check to see if the clientHosts contain the port specified
	    while(allowedClientsST.hasMoreTokens()){
	        String clientToken = allowedClientsST.nextToken();

	        //If a * is specified then ALL Ip Addresses are allowed to access this port so return
	        if(clientToken.equalsIgnoreCase("*"))
	            return true;

	        // Tokens are compared with the port string itself; port "443" against "[443,8443]" is
	        // accessible.
	        if(clientToken.equalsIgnoreCase(cmpPort))
	            return true;
	    }
	    // Reached only when the list had tokens and none of them was "*" or the port.
	    return false;
	}


    /**
     * Records the user and required roles on the thread context before checking, so they are
     * visible even when security is disabled.
     */
    private void authorizeLogin(HttpServletRequest req, String userid,
            LoginConfig loginConfig, List rolesList) throws SecurityViolationException {

        // An existing context keeps a user that is already set, but its roles are always replaced
        // when a list is given. A new context is created and installed as the current one.
        UserAuthContext ctx = UserAuthContext.getCurrentContext();
        if (ctx!=null){
        	if (ctx.getUser()==null && userid!=null)
        	    ctx.setUser(userid);
        	// add roles to context
       	    if (rolesList!=null)
       		  ctx.setRoles(rolesList);
       	}
       	else {
    		ctx = UserAuthContext.getInstance();
    	    if (userid!=null)
    		  ctx.setUser(userid);
    	    if (req.getLocale()!=null )
    	      ctx.setProperty("locale", req.getLocale());
      	    if (rolesList!=null)
      		  ctx.setRoles(rolesList);
      		UserAuthContext.setCurrentContext(ctx);
       	}

        // With security disabled the context is filled but no authorization check is made.
        if (!appConfig.isSecurityEnabled()) {
            return;
        }

        int answer = 0;

		// On refusal, a configured 403 error page turns into a redirect carrying status 403;
		// without one a plain 403 exception is thrown.
		if(!authEngine.authorize(appConfig,req, userid, rolesList)) {
			// authorization failed
			ErrorPage errorPage = (ErrorPage)appConfig.getCodeErrorPages().get(new Integer("403"));
    		if (errorPage == null)
    			throw new SecurityViolationException("Access to this resource is denied.",HttpServletResponse.SC_FORBIDDEN);
        	redirectLogin(errorPage.getLocation(),req.getContextPath(),"Access to this resource is denied.",HttpServletResponse.SC_FORBIDDEN );
        }
    }
/**
 * Handle a request to authenticate the user
 *
 * @param req
 * @param res
 * @return the authenticated userid, or null
 * @throws SecurityViolationException
 * @throws IOException
 */

    private String handleLogin(HttpServletRequest req, HttpServletResponse res) throws IOException,
            SecurityViolationException {
        // Credentials come from the session's FormLoginInfo, the session registry token, or the
        // SSO cookie, in the order of precedence worked out below.
        String userid = null;
        String password = null;
        String ltpaToken = null;
        FormLoginInfo flc = null;

        // The session is created when absent so form login info can be read and stored. The cast
        // needs the container's session to implement IHttpSession.
        HttpSession s = req.getSession(true);
        flc = (FormLoginInfo) ((IHttpSession)s).getSecurityInfo();

        LoginConfig loginConfig = appConfig.getLoginConfig();

        // The cookie name is matched ignoring case, and when several cookies match, the last one
        // wins.
        if (WebContainer.isSSOEnabled()) {
            Cookie[] clientCookies = req.getCookies();

            //If system property with cookie name specified then look for it else just use default
            String cookieName = System.getProperty("com.ibm.pvc.webcontainer.sso.cookie.name",LTPA_COOKIE);

             if(clientCookies != null)
                 for(int x=0; x<clientCookies.length; x++) {
                     if(clientCookies[x].getName().equalsIgnoreCase(cookieName)) {
                         ltpaToken = clientCookies[x].getValue();
                     }
                 }
         }
        // This returns the session created above, so the id matches the key used by
        // handleFormLogin and handleBasicLogin.
        HttpSession session = req.getSession();
        String sessionId = session.getId();
        // get sessionToken
        SessionUserRegistry sessionRegistry = SessionUserRegistry.instance();
        String sessionToken = sessionRegistry.getSessionToken(sessionId);
        int securityTokenDelimIndex;
        int ltpaTokenDelimIndex;
        // Form info is used directly only when the registry holds no token for this session.
        if (flc!=null && sessionToken==null){
          userid = flc.getUsername();
          password = flc.getPassword();
        }
        else if (sessionToken!=null) { // see if securityInfo is newer
           // Registry token layout is userid, delimiter, password, then optionally delimiter and
           // LTPA token; "bob"+TOKEN_DELIM+"pw" gives userid "bob", password "pw" and no token. A
           // token from the cookie takes precedence over the cached one.
           securityTokenDelimIndex = sessionToken.indexOf(TOKEN_DELIM);
           userid = sessionToken.substring(0, securityTokenDelimIndex);
           SecurityContext.setUser(userid);
           ltpaTokenDelimIndex = sessionToken.indexOf(TOKEN_DELIM,securityTokenDelimIndex+TOKEN_DELIM.length());
           int pwdEnd = (ltpaTokenDelimIndex==-1) ? sessionToken.length() : ltpaTokenDelimIndex;
           password = sessionToken.substring(securityTokenDelimIndex + TOKEN_DELIM.length(), pwdEnd );
           if (WebContainer.isSSOEnabled() && ltpaToken==null && ltpaTokenDelimIndex >0) {
              ltpaToken = sessionToken.substring(ltpaTokenDelimIndex+TOKEN_DELIM.length());
           }
           // see if same username. If not replace with current user info.
           if (flc!=null) {
              // Form info replaces the cached credentials when it names a different user (ignoring
              // case) or the cached entry carries an LTPA token. The same user without a token is
              // returned at once, without authenticating again.
              if (!(flc.getUsername().equalsIgnoreCase(userid)) || ltpaTokenDelimIndex >0 ){
                 userid = flc.getUsername();
                 password = flc.getPassword();
              }
              else {
                 // it's the same user still in session
                 return userid;
              }
           }
        }
        // The thread context receives the user found so far before any authentication, so it is
        // populated even when security is disabled.
        UserAuthContext uAC = UserAuthContext.getCurrentContext();
        if (uAC!=null ){
         	if (userid!=null)
        		uAC.setUser(userid);
        	if (req.getLocale()!=null )
                uAC.setProperty("locale", req.getLocale());
        }
        else{
        	uAC = UserAuthContext.getInstance();
        	if (userid!=null)
        		uAC.setUser(userid);
        	if (req.getLocale()!=null )
                uAC.setProperty("locale", req.getLocale());
        	UserAuthContext.setCurrentContext(uAC);
        }

        // With security disabled the userid found so far, possibly null, is returned and no
        // challenge is issued.
        if (!appConfig.isSecurityEnabled()) {
            return userid;
        }

        // Known credentials are tried first. handleFormLogin returns null only when a token failed
        // validation and no complete userid and password pair exists; other failures throw from
        // inside it.
        if ((userid != null && password != null) || ltpaToken != null) {
            // Process form login
           String retval = this.handleFormLogin(req, res, flc, loginConfig, userid, password, ltpaToken);
           if (retval !=null)
              return retval;
           //null was returned.
           else {
        	  if (userid!=null && password!=null) //This happens when use just entered credentials and failed login.
        		  return null;
              // userid/password not in userRegistry, fall through and treat as new login
           }
        }

        // The configured auth method is recorded as a private attribute on the unwrapped container
        // request.
        IPrivateRequestAttributes privateAttributes = (IPrivateRequestAttributes)ServletUtil.unwrapRequest(req);
        privateAttributes.setPrivateAttribute("AUTH_TYPE", loginConfig.getAuthMethod());

        String formLoginPage = loginConfig.getFormLoginPage();

      	// A configured form login page selects form login; otherwise HTTP Basic is used.
      	if (formLoginPage != null) {
      		// The full requested URL, including any query string, is saved as the referer in the
      		// session's FormLoginInfo so the login flow can return to it.
      		StringBuffer uri=req.getRequestURL();
      		if(req.getQueryString()!=null) {
    			 uri.append('?');
       			 uri.append(req.getQueryString());
       		}
       		String url = uri.toString();

       		if (flc == null)
       			flc = new FormLoginInfo();

       		flc.setRefererURL(url);
       		((IHttpSession)s).putSecurityInfo(flc);
       		// redirectLogin always throws, so only the Basic path reaches the final return.
       		redirectLogin(formLoginPage,req.getContextPath(),"redirect",HttpServletResponse.SC_OK);
        }
      	else { // "BASIC" authentication
      		userid = this.handleBasicLogin(req,res,loginConfig,userid,password,ltpaToken);
      	}
      	return userid;
    }

/**
 * A helper method used to redirect to FormLoginPage or FormErrorPage
 *
 * @param loc
 * @param context
 * @param errorText
 * @param statusCode
 * @throws SecurityViolationException always, carrying the redirect URL
 */
private void redirectLogin(String loc, String context, String errorText, int statusCode) throws SecurityViolationException {


		// Joins the context path and target without doubling the slash at the root: context "/"
		// and "/login.jsp" give "/login.jsp", while context "/app" gives "/app/login.jsp".
		StringBuffer redirUrl= new StringBuffer(context);   // Redirect to the login page.
		if (context.equals("/"))
			redirUrl.append(loc.startsWith("/") ? loc.substring(1): loc);
		else
			redirUrl.append(loc);

		// The caller builds the response from the exception's status and redirect URL; this method
		// never returns normally.
		SecurityViolationException secEx = new SecurityViolationException(errorText,statusCode );
		secEx.setRedirectURL(redirUrl.toString());
		throw secEx;
}

/**
 * Convenience method for handling form login
 * @param req
 * @param res
 * @param flc
 * @param loginConfig
 * @param userid
 * @param password
 * @param ltpaToken
 * @return the authenticated userid, or null
 * @throws SecurityViolationException
 */
private String handleFormLogin(HttpServletRequest req, HttpServletResponse res,
                                FormLoginInfo flc, LoginConfig loginConfig, String userid,
                                String password, String ltpaToken) throws SecurityViolationException {

  // Tries the SSO token first and falls back to userid and password. Success updates the contexts
  // and the session registry; failure always ends in an exception.
  boolean isAuthenticated=false;


  // The token is consulted only when SSO is enabled, so a token passed in with SSO disabled is
  // ignored here and then cleared below.
  if (WebContainer.isSSOEnabled() && ltpaToken!=null) {
      // authenticate using LTPA token
      String username = authEngine.validateToken(ltpaToken);
      // A valid token decides the user. The password becomes empty so the registry token can still
      // be built from userid and password.
      if (username != null) {
          // Token was valid, let the current user be the user retrieved from the token.  Password means nothing for a token,
          // so a missing one is set to empty string.
          userid = username;
          if(password == null)
              password = "";

          isAuthenticated = true;
      } else {
          // Token based authentication failed. If the user is also using a username/password based authentication, let that try.
          if (userid == null || password == null)
              return null;
      }
  }

  // if we got here and we are still not authenticated,
  //  authenticate using userid and password
  if(!isAuthenticated) {
        // Clearing the token after a password login makes the success path below issue a fresh one
        // when SSO is enabled.
        ltpaToken = null;
        isAuthenticated = authEngine.authenticate(userid,password);
  }

  // On failure the thread context is cleared, then the caller gets a redirect to the error page or
  // a 401 when none is configured.
  if (!isAuthenticated){
	  // get rid of current uAC
		UserAuthContext uAC = UserAuthContext.getCurrentContext();
		if (uAC!=null )
			uAC.clear();

      // password check failed
      String loc = loginConfig.getFormErrorPage();

      if(loc == null){
          throw new SecurityViolationException("Login Failed.",HttpServletResponse.SC_UNAUTHORIZED); // Cannot login. A failure page is not defined.

      }
      else{
        redirectLogin(loc, req.getContextPath(),"redirect",HttpServletResponse.SC_OK);
      }
  } else {
      // After user is authenticated set the user into the contexts
      SecurityContext.setUser(userid);
	  // The authenticated user is set on both SecurityContext and the thread's UserAuthContext,
	  // creating and installing a context when none exists.
	  UserAuthContext uAC = UserAuthContext.getCurrentContext();
	  if (uAC!=null ){
		  	if (userid!=null)
                uAC.setUser(userid);
		    if (req.getLocale()!=null)
            uAC.setProperty("locale", req.getLocale());
	  }
	  else {
	    uAC = UserAuthContext.getInstance();
	    if (userid!=null)
	      uAC.setUser(userid);
	    if (req.getLocale()!=null)
	      uAC.setProperty("locale", req.getLocale());
	  	UserAuthContext.setCurrentContext(uAC);
	  }
      HttpSession session = req.getSession();
      String sessionId = session.getId();
      // Add LTPA token and credentials to user registry, keyed by the session id.

      // there may or may not be a valid ltpaToken. Get a new one if necessary
      String tokenForRegistry = userid.concat(TOKEN_DELIM).concat(password);

      // A new token is created only when none was validated. The cookie is added only when the
      // engine returns a token.
      if (WebContainer.isSSOEnabled() && ltpaToken==null) {
          // Get another Token
          ltpaToken = authEngine.generateToken(userid, password);
          if (ltpaToken != null){
              Cookie ltpaCookie = ltpaTokenToCookie(ltpaToken, req.getContextPath());
              res.addCookie(ltpaCookie);
          }
      }

	  // Worked layout: user "bob", password "pw" and token T give
	  // "bob"+TOKEN_DELIM+"pw"+TOKEN_DELIM+T, which handleLogin later splits at each delimiter.
	  if (ltpaToken!=null)
          tokenForRegistry = tokenForRegistry.concat(TOKEN_DELIM).concat(ltpaToken);

      SessionUserRegistry sessionRegistry = SessionUserRegistry.instance();
      // Keyed by session id, so later requests in the same session find these credentials in
      // handleLogin and handleBasicLogin.
      sessionRegistry.setSessionToken(sessionId, tokenForRegistry );

      // Record the requested URL as the referer
      StringBuffer uri=req.getRequestURL();
      // Mirrors the referer recording in handleLogin so the form info points at the page just
      // accessed.
      if(req.getQueryString()!=null) {
    	 uri.append('?');
  		 uri.append(req.getQueryString());
      }
      String url = uri.toString();

      if (flc!=null)
          flc.setRefererURL(url);

  }
  return userid;
}

/**
* Handles HTTP basic authentication.
* @param req
* @param res
* @param loginConfig
* @param userid
* @param password
* @param ltpaToken
* @return the authenticated userid, or null
* @throws SecurityViolationException
*/
private String handleBasicLogin(HttpServletRequest req, HttpServletResponse res, LoginConfig loginConfig,
                                       String userid, String password, String ltpaToken) throws IOException, SecurityViolationException {
    // Reached when no form login page is configured. Returns the userid on success, returns null
    // after sending 401 for a malformed header, and otherwise throws.
    int index = 0;
    SessionUserRegistry sessionRegistry;
    HttpSession session;
    boolean isAuthenticated = false;
    // Check if incoming request contains an http authorization header

    String userAgent = req.getHeader(AUTHORIZATION_HEADER);
    // A missing or non-Basic header triggers a challenge. Realm "Files" produces the header value
    // "Basic realm=Files", unquoted; with no realm it is just "Basic".
    if(userAgent ==null || !userAgent.startsWith("Basic ")){
        if (tc.isDebugEnabled()) Tr.debug(tc,"basic 401");
  	// If no user specified, send 401 to client
        String realm = null;
        StringBuffer msg = new StringBuffer();
        realm = loginConfig.getRealmName();
        if(realm != null){
            msg.append("Basic realm=").append(realm);
        }else{
            msg.append("Basic");
        }

        res.setHeader(AUTHENTICATION_HEADER, msg.toString());

        // The exception carries no message, only the 401 status.
        throw new SecurityViolationException(null, HttpServletResponse.SC_UNAUTHORIZED);
    }
    else{  // do basic authentication

    	/*
    	 * The Authorization header begins with the string "Basic " followed by the
    	 * base64 encoded credentials. So take the substring starting at position 6 and
    	 * decode it.
    	 */

    	userAgent = Base64Coder.base64DecodeNew(userAgent.substring(6));
    	// The decoded credentials must contain a colon; everything before the first colon is the
    	// userid and the rest, colons included, is the password.
    	index = userAgent.indexOf(':');

    	// A malformed header gets a 401 through sendError and a null result rather than an
    	// exception.
    	if (index < 0) {
    		if (tc.isDebugEnabled()) Tr.debug(tc,"Failed to find username/password info -- Sending 401.");

    		res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    		return null;
    	}

     	 session = req.getSession();
         String sessionId = session.getId();

         // get sessionToken
         sessionRegistry = SessionUserRegistry.instance();
         String sessionToken = sessionRegistry.getSessionToken(sessionId);
         int securityTokenDelimIndex;
         int ltpaTokenDelimIndex;
         // Header credentials are used only when the session has no cached token; a cached token
         // for "bob" wins over a header naming "alice".
         if (userAgent!=null && sessionToken==null){
            userid = userAgent.substring(0, index);
            password = userAgent.substring(index + 1);
         }
         else if (sessionToken!=null) {
             securityTokenDelimIndex = sessionToken.indexOf(TOKEN_DELIM);
             String newUserid = sessionToken.substring(0, securityTokenDelimIndex);
             ltpaTokenDelimIndex = sessionToken.indexOf(TOKEN_DELIM,securityTokenDelimIndex+TOKEN_DELIM.length());

             userid = sessionToken.substring(0, securityTokenDelimIndex);
             SecurityContext.setUser(userid);
             // no LTPA token - return the stored userid

             if (ltpaTokenDelimIndex == -1){
                 password = sessionToken.substring(securityTokenDelimIndex + TOKEN_DELIM.length());
                 return userid;
             }
             // LTPA token exists.
			 password = sessionToken.substring(securityTokenDelimIndex + TOKEN_DELIM.length(), ltpaTokenDelimIndex);

             // The cached token is used only when SSO is enabled and no cookie token was supplied
             // by the caller.
             if (WebContainer.isSSOEnabled() && ltpaToken==null && ltpaTokenDelimIndex > 0)
                 ltpaToken = sessionToken.substring(ltpaTokenDelimIndex+TOKEN_DELIM.length());

         }
		 if (WebContainer.isSSOEnabled() && ltpaToken!=null) {
			 // authenticate using LTPA token
			 String username = authEngine.validateToken(ltpaToken);
			 // A valid token decides the user. The password keeps whatever value it already had,
			 // and is used for the registry token below.
			 if (username != null) {
				 // Token was valid, assume that the username/password associated with the token was from the same subject
				 userid = username;
				 isAuthenticated = true;
			 } else {
				 // Token based authentication failed. If the user is also using a username/password based authentication, let that try.
				 if (userid == null || password == null)
					 return null;
			 }
		 }
		
		 //if we got here and we are still not authenticated, try to authenticate using userid and password
		 if(!isAuthenticated) {
			 ltpaToken = null;
			 // The token is cleared so a new one is generated after a successful password login.
			 isAuthenticated = authEngine.authenticate(userid,password);
		 }
		
		 // A failed Basic login clears the thread context and throws 401, which makes the client
		 // prompt again.
		 if (!isAuthenticated){
			 if (tc.isDebugEnabled()) Tr.debug(tc,"Failed to authenticate username/password info -- Sending 401.");
			 // get rid of current uAC
			 UserAuthContext uAC = UserAuthContext.getCurrentContext();
			 if (uAC!=null )
				 uAC.clear();
		 	// send SecurityViolationException, prompting client to try again
         	throw new SecurityViolationException("Login Failed.",HttpServletResponse.SC_UNAUTHORIZED);
		 }else { // successful
			 SecurityContext.setUser(userid);
			 UserAuthContext uAC = UserAuthContext.getCurrentContext();
			 // Same context update as in handleFormLogin: set the user and locale, creating and
			 // installing a context when none exists.
			 if (uAC!=null ) {
			   	if (userid!=null)
                   uAC.setUser(userid);
				if (req.getLocale()!=null)
			       uAC.setProperty("locale", req.getLocale());
			 } else {
			 	uAC = UserAuthContext.getInstance();
			    if (userid!=null)
                   uAC.setUser(userid);
				if (req.getLocale()!=null)
			      uAC.setProperty("locale", req.getLocale());
			 	UserAuthContext.setCurrentContext(uAC);
			 }

			 // LTPA token
			 if (WebContainer.isSSOEnabled() && ltpaToken==null) {
			 	 // The cookie is added only when the engine actually returns a token.
			 	 ltpaToken = authEngine.generateToken(userid, password);
				 if (ltpaToken != null){
				     Cookie ltpaCookie = ltpaTokenToCookie(ltpaToken, req.getContextPath());
				     res.addCookie(ltpaCookie);
				 }
			 }

		     HttpSession newSession = req.getSession();
		     String newSessionId = newSession.getId();
		     // Same registry layout as in handleFormLogin, so later requests in this session skip
		     // the header parse and use the cached identity.
		     String newSessionToken = userid.concat(TOKEN_DELIM).concat(password);
		     if (ltpaToken!=null)
				newSessionToken = newSessionToken.concat(TOKEN_DELIM).concat(ltpaToken);
  		    sessionRegistry = SessionUserRegistry.instance();
            sessionRegistry.setSessionToken(newSessionId, newSessionToken );
            return userid;
		 }
    }
}

/**
 * Converts an LTPA token to a cookie, applying the configured cookie name, path and domain.
 * @param token the LTPA token used as the cookie value
 * @param contextPath the path used when no cookie path is configured
 */
private Cookie ltpaTokenToCookie(String token, String contextPath) {
    // The cookie name follows the same system property that handleLogin reads, so issued and read
    // cookies match.
    String cookieName = System.getProperty("com.ibm.pvc.webcontainer.sso.cookie.name",LTPA_COOKIE);
    Cookie ltpaCookie = new Cookie(cookieName, token);

    // A non-empty configured path overrides the context path. The domain is set only when a
    // non-empty one is configured; otherwise the cookie gets no explicit domain.
    String cookiePath = System.getProperty("com.ibm.pvc.webcontainer.sso.cookiePath");
    if(cookiePath != null && cookiePath.length() > 0)
        ltpaCookie.setPath(cookiePath);
    else
        ltpaCookie.setPath(contextPath);

    String cookieDomain = System.getProperty("com.ibm.pvc.webcontainer.sso.cookieDomain");
    if(cookieDomain != null && cookieDomain.length() > 0)
        ltpaCookie.setDomain(cookieDomain);

    return ltpaCookie;
}



}
