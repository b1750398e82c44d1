/* Stand-in for the servlet engine's session manager: in-memory sessions by id, with timeout and
 * invalidation. */
package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.session.IHttpSession;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

public class SessionMgrComponentImpl {

	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();

	public void start(Object container) {
	}

	public void stop() {
		sessions.clear();
	}

	/** The live session of that id, a new one when create is set, else null. */
	public static IHttpSession getSession(String id, boolean create) {
		Session s = id == null ? null : sessions.get(id);
		if (s != null && s.expired()) {
			s.invalidate();
			s = null;
		}
		if (s != null) s.isNew = false;
		if (s == null && create) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			s = new Session(HexFormat.of().formatHex(b));
			sessions.put(s.id, s);
		}
		if (s != null) s.lastAccessed = System.currentTimeMillis();
		return s;
	}

	private static class Session implements IHttpSession {
		final String id;
		final long created = System.currentTimeMillis();
		long lastAccessed = created;
		int maxInactive = 1800;
		boolean isNew = true;
		final Map<String, Object> attributes = new ConcurrentHashMap<>();
		Object securityInfo;

		Session(String id) {
			this.id = id;
		}

		boolean expired() {
			return maxInactive > 0 && System.currentTimeMillis() - lastAccessed > maxInactive * 1000L;
		}

		public Object getSecurityInfo() { return securityInfo; }
		public void putSecurityInfo(Object info) { securityInfo = info; }
		public long getCreationTime() { return created; }
		public String getId() { return id; }
		public long getLastAccessedTime() { return lastAccessed; }
		/**
		 * Servlet API sessions return the context they belong to, but this stub always gives null.
		 */
		public ServletContext getServletContext() { return null; }
		public void setMaxInactiveInterval(int i) { maxInactive = i; }
		public int getMaxInactiveInterval() { return maxInactive; }
		public HttpSessionContext getSessionContext() { return null; }
		public Object getAttribute(String n) { return attributes.get(n); }
		public Object getValue(String n) { return getAttribute(n); }
		public Enumeration getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
		public String[] getValueNames() { return attributes.keySet().toArray(new String[0]); }

		public void setAttribute(String n, Object v) {
			if (v == null) attributes.remove(n);
			else attributes.put(n, v);
		}

		public void putValue(String n, Object v) { setAttribute(n, v); }
		public void removeAttribute(String n) { attributes.remove(n); }
		public void removeValue(String n) { removeAttribute(n); }

		/**
		 * Unlike a Servlet API session, which notifies HttpSessionBindingListener attributes on
		 * unbinding and throws IllegalStateException on later use, this stub only clears the
		 * attributes, and the session still answers calls afterwards.
		 */
		public void invalidate() {
			sessions.remove(id);
			attributes.clear();
			securityInfo = null;
		}

		public boolean isNew() { return isNew; }
	}
}
