/* Stand-in for the servlet engine's servlet request over a raw request: parameters from the query
 * and a form body, cookies, sessions, the dispatch state (context, servlet path, path info), and
 * the authenticated user's auth type (the web app's login method) and roles (asked of the web app's
 * security collaborator). */
package com.ibm.ws.webcontainer.srt;

import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecureWebAppConfiguration;
import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.collaborator.IWebAppSecurityCollaborator;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class SRTServletRequest implements IExtendedRequest, IPrivateRequestAttributes {

	private static final String SESSION_COOKIE = "JSESSIONID";
	private final IRequest raw;
	private final SRTServletResponse response;
	private final WebAppDispatcherContext dispatch = new WebAppDispatcherContext();
	private final Map<String, Object> attributes = new HashMap<>();
	private final Map<String, Object> privateAttributes = new HashMap<>();
	private Map<String, List<String>> parameters;
	private String encoding;
	private IHttpSession session;
	private InputStream body;

	SRTServletRequest(IRequest raw, SRTServletResponse response) {
		this.raw = raw;
		this.response = response;
	}

	public IRequest getIRequest() {
		return raw;
	}

	public Object getWebAppDispatcherContext() {
		return dispatch;
	}

	public Object getPrivateAttribute(String name) { return privateAttributes.get(name); }

	public void setPrivateAttribute(String name, Object value) { privateAttributes.put(name, value); }

	private Map<String, List<String>> params() {
		if (parameters == null) {
			parameters = new LinkedHashMap<>();
			parse(raw.getQueryString());
			String type = getContentType();
			if ("POST".equals(getMethod()) && type != null && type.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded") && body == null) {
				try {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					raw.getInputStream().transferTo(b);
					parse(b.toString("ISO-8859-1"));
				} catch (IOException e) {
					// no body
				}
			}
		}
		return parameters;
	}

	private void parse(String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			try {
				String cs = encoding == null ? "UTF-8" : encoding;
				String k = URLDecoder.decode(new String((eq < 0 ? pair : pair.substring(0, eq)).getBytes("ISO-8859-1"), "ISO-8859-1"), cs);
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
				parameters.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// a malformed pair is skipped
			}
		}
	}

	public String getParameter(String name) {
		List<String> l = params().get(name);
		return l == null ? null : l.get(0);
	}

	public Enumeration getParameterNames() { return Collections.enumeration(params().keySet()); }

	public String[] getParameterValues(String name) {
		List<String> l = params().get(name);
		return l == null ? null : l.toArray(new String[0]);
	}

	public Map getParameterMap() {
		Map<String, String[]> m = new LinkedHashMap<>();
		for (String k : params().keySet()) m.put(k, getParameterValues(k));
		return m;
	}

	public Object getAttribute(String name) { return attributes.get(name); }
	public Enumeration getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
	public void setAttribute(String name, Object o) { attributes.put(name, o); }
	public void removeAttribute(String name) { attributes.remove(name); }
	public String getCharacterEncoding() { return encoding; }
	public void setCharacterEncoding(String env) { encoding = env; }
	public int getContentLength() { return raw.getContentLength(); }
	public String getContentType() { return raw.getHeader("Content-Type"); }

	/**
	 * No IllegalStateException when getReader has been called first, unlike the Servlet API; both
	 * read the same raw stream.
	 */
	public ServletInputStream getInputStream() {
		if (body == null) body = raw.getInputStream();
		return new ServletInputStream() {
			public int read() throws IOException {
				return body.read();
			}
		};
	}

	public BufferedReader getReader() throws UnsupportedEncodingException {
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
	}

	public String getProtocol() { return raw.getProtocol(); }
	public String getScheme() { return raw.getScheme(); }
	public String getServerName() { return raw.getServerName(); }
	public int getServerPort() { return raw.getServerPort(); }
	public String getRemoteAddr() { return raw.getRemoteAddr(); }
	public String getRemoteHost() { return raw.getRemoteHost(); }
	public int getRemotePort() { return raw.getRemotePort(); }
	public String getLocalName() { return raw.getServerName(); }
	/**
	 * Gives the server name, where the Servlet API's getLocalAddr gives the IP address of the
	 * interface that took the request.
	 */
	public String getLocalAddr() { return raw.getServerName(); }
	public int getLocalPort() { return raw.getServerPort(); }

	public Locale getLocale() {
		String al = getHeader("Accept-Language");
		if (al == null || al.isEmpty()) return Locale.getDefault();
		return Locale.forLanguageTag(al.split(",")[0].split(";")[0].trim());
	}

	/**
	 * Only the first Accept-Language entry, unlike the Servlet API, which enumerates every
	 * preferred locale in decreasing order.
	 */
	public Enumeration getLocales() { return Collections.enumeration(Collections.singletonList(getLocale())); }
	public boolean isSecure() { return raw.isSSL(); }

	public RequestDispatcher getRequestDispatcher(String path) {
		WebApp app = dispatch.getWebApp();
		return app == null ? null : app.getRequestDispatcher(path.startsWith("/") ? path : getServletPath() + "/../" + path);
	}

	public String getRealPath(String path) { return null; }

	/** The web app's login method, for a signed-in user however the login started. */
	public String getAuthType() {
		WebApp app = dispatch.getWebApp();
		LoginConfig lc = getRemoteUser() == null || app == null || !(app.getConfiguration() instanceof SecureWebAppConfiguration) ? null
				: ((SecureWebAppConfiguration) app.getConfiguration()).getLoginConfig();
		return lc == null ? null : lc.getAuthMethod();
	}

	public Cookie[] getCookies() {
		List<Cookie> cookies = new ArrayList<>();
		for (Enumeration e = raw.getHeaders("Cookie"); e.hasMoreElements();) {
			for (String c : ((String) e.nextElement()).split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0) {
					try {
						cookies.add(new Cookie(c.substring(0, eq).trim(), c.substring(eq + 1).trim()));
					} catch (IllegalArgumentException bad) {
						// a reserved name is skipped
					}
				}
			}
		}
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
	}

	public long getDateHeader(String name) {
		String v = getHeader(name);
		if (v == null) return -1;
		try {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(v).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(v);
		}
	}

	public String getHeader(String name) { return raw.getHeader(name); }
	public Enumeration getHeaders(String name) { return raw.getHeaders(name); }
	public Enumeration getHeaderNames() { return raw.getHeaderNames(); }

	public int getIntHeader(String name) {
		String v = getHeader(name);
		return v == null ? -1 : Integer.parseInt(v);
	}

	public String getMethod() { return raw.getMethod(); }
	public String getPathInfo() { return dispatch.getPathInfo(); }
	/**
	 * Always null in this stub, even with extra path info, which the Servlet API translates to a
	 * real path where it can.
	 */
	public String getPathTranslated() { return null; }

	public String getContextPath() {
		WebApp app = dispatch.getWebApp();
		return app == null || "/".equals(app.getContextPath()) ? "" : app.getContextPath();
	}

	public String getQueryString() { return raw.getQueryString(); }
	public String getRemoteUser() { return SecurityContext.getUser(); }

	/** Asked of the web app's security collaborator for the authenticated user. */
	public boolean isUserInRole(String role) {
		String user = getRemoteUser();
		WebApp app = dispatch.getWebApp();
		IWebAppSecurityCollaborator coll = app == null ? null : app.getSecurityCollaborator();
		return user != null && coll != null && coll.isUserInRole(this, role, user);
	}

	public Principal getUserPrincipal() {
		final String user = getRemoteUser();
		return user == null ? null : () -> user;
	}

	public String getRequestedSessionId() {
		Cookie[] cookies = getCookies();
		if (cookies != null) for (Cookie c : cookies) if (SESSION_COOKIE.equals(c.getName())) return c.getValue();
		return null;
	}

	public String getRequestURI() { return raw.getRequestURI(); }

	public StringBuffer getRequestURL() {
		String host = getHeader("Host");
		if (host == null) host = getServerName() + ":" + getServerPort();
		return new StringBuffer(getScheme()).append("://").append(host).append(getRequestURI());
	}

	public String getServletPath() { return dispatch.getServletPath() == null ? "" : dispatch.getServletPath(); }

	public HttpSession getSession(boolean create) {
		if (session != null && SessionMgrComponentImpl.getSession(session.getId(), false) == session) return session;
		session = SessionMgrComponentImpl.getSession(getRequestedSessionId(), create);
		if (session != null && session.isNew()) {
			Cookie c = new Cookie(SESSION_COOKIE, session.getId());
			c.setPath("/");
			response.addCookie(c);
		}
		return session;
	}

	public HttpSession getSession() { return getSession(true); }

	public boolean isRequestedSessionIdValid() {
		return getRequestedSessionId() != null && SessionMgrComponentImpl.getSession(getRequestedSessionId(), false) != null;
	}

	public boolean isRequestedSessionIdFromCookie() { return getRequestedSessionId() != null; }
	/**
	 * Always false, because this stub reads a session id only from the cookie and never from a
	 * rewritten URL.
	 */
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
}
