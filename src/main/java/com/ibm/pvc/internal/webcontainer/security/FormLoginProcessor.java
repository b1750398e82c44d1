/*
 * Handles only the form post: any other method gets 405. The session is created if needed, and the
 * credentials are merged into any FormLoginInfo already there before the redirect.
 */
package com.ibm.pvc.internal.webcontainer.security;

import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /j_security_check: keeps the posted j_username and j_password in the session's security
 * information and sends the user back to the page that asked for the login, where
 * WebAppSecurityCollaborator authenticates them.
 */
public class FormLoginProcessor implements ExtensionProcessor {

	private final WebApp webApp;

	public FormLoginProcessor(WebApp webApp) {
		this.webApp = webApp;
	}

	public List getPatternList() {
		return null;
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		if (!"POST".equals(req.getMethod())) {
			res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Passing true creates the session, so even a first post has somewhere to keep the
		// credentials; its security info must be a FormLoginInfo or null, or the cast throws.
		IHttpSession session = (IHttpSession) req.getSession(true);
		FormLoginInfo info = (FormLoginInfo) session.getSecurityInfo();
		// Reusing an existing info keeps the refererURL recorded before the login page; absent
		// parameters store null.
		if (info == null) info = new FormLoginInfo();
		info.setUsername(req.getParameter("j_username"));
		info.setPassword(req.getParameter("j_password"));
		session.putSecurityInfo(info);
		String target = info.getRefererURL();
		// With context /app and no referer, the redirect goes to /app/; encodeRedirectURL may add
		// the session id when cookies are off.
		res.sendRedirect(res.encodeRedirectURL(target != null ? target : req.getContextPath() + "/"));
	}
}
