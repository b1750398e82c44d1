package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.security.UserAuthContext;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the processor that handles logouts.
 */
public class FormLogoutProcessor implements ExtensionProcessor {
	
	// Tracing stuff
	private static TraceComponent tc =
		Tr.register(FormLogoutProcessor.class, null, "com.ibm.pvc.webcontainer.security");
	
	// Default logout message
	private static String DEFAULT_LOGOUT_MSG = "<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 4.0 Transitional//EN\"><HTML><TITLE>Default Logout Page</TITLE><BODY><H2>You have successfully logged out!</H2></BODY></HTML>";
	
	// Constructor
	public FormLogoutProcessor(WebApp webApp) {
	}
	
	public List getPatternList() {
		return null;
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		
		// type cast the request
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		// invalidate the session
		HttpSession session = req.getSession(false);
		if(session!=null){
			String sessionId = session.getId();		
			// remove the session/user id entry from the SessionUserRegistry
			SessionUserRegistry sessionUserRegistry = SessionUserRegistry.instance();
			sessionUserRegistry.removeSessionToken( sessionId );
			session.invalidate();
		}
		
		
		// clear out the user's authentication record
		UserAuthContext uc = UserAuthContext.getCurrentContext();
		if (uc != null) uc.clear();
		
		// clear out the LtpaToken (SSO) cookie if present and if SSO enabled
		if (WebContainer.isSSOEnabled()) {
		    Cookie[] cookies = req.getCookies();
		    if (cookies != null) {
		    	String cookieName = System.getProperty("com.ibm.pvc.webcontainer.sso.cookie.name", "LtpaToken");
		    	for (int i=0; i<cookies.length; i++) {
		    		if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
		    			// null out the value and set cookie max age to 0 and add to response
		    			String domain = System.getProperty("com.ibm.pvc.webcontainer.sso.cookieDomain");
		    			if (domain != null) cookies[i].setDomain(domain);
		    			String path = System.getProperty("com.ibm.pvc.webcontainer.sso.cookiePath");
		    			if (path != null) cookies[i].setPath(path);
		    			else cookies[i].setPath(req.getContextPath());
		    			
		    			cookies[i].setValue("");
		    			cookies[i].setMaxAge(0);
		    			res.addCookie(cookies[i]);
		    			break;
		    		}
		    	}
		    }	
		}
	    
	    
		// redirect to the logoutExitPage if specified and on this site, else write out the default logout page
		String logoutExitPage = req.getParameter("logoutExitPage");
		if (logoutExitPage == null || logoutExitPage.length() == 0 || logoutExitPage.matches("([a-zA-Z][a-zA-Z0-9+.-]*:|[/\\\\]{2}).*")) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "No logout exit page on this site specified, using default logout page");
			res.getWriter().println(DEFAULT_LOGOUT_MSG);
			
		}
		else {
			// need to handle the case where the logoutExitPage = "/" 
			if (logoutExitPage.equals("/")) {
				logoutExitPage = "";
			}
			else if (logoutExitPage.startsWith("/")) {
				logoutExitPage = logoutExitPage.substring(1);
			}

			if (tc.isDebugEnabled())
				Tr.debug(tc, "logoutExitPage specified, redirecting to:" + logoutExitPage);
			res.sendRedirect(res.encodeURL(logoutExitPage));
		}

	}

}
