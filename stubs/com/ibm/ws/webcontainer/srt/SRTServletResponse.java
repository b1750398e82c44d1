/* Stand-in for the servlet engine's servlet response: status, headers and body go straight to
 * the raw response that the connection writes; an error shows the web app's error page for its status. */
package com.ibm.ws.webcontainer.srt;

import com.ibm.websphere.servlet.response.IResponse;
import com.ibm.ws.container.ErrorPage;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class SRTServletResponse implements HttpServletResponse {

	private final IResponse raw;
	private SRTServletRequest request;
	private String contentType;
	private String charset;
	private Locale locale = Locale.getDefault();
	private PrintWriter writer;
	private ServletOutputStream stream;
	private boolean committed, errorPage;

	SRTServletResponse(IResponse raw) {
		this.raw = raw;
	}

	void setRequest(SRTServletRequest request) {
		this.request = request;
	}

	public void finish() {
		if (writer != null) writer.flush();
		committed = true;
	}

	public void addCookie(Cookie c) {
		StringBuilder sb = new StringBuilder(c.getName()).append('=').append(c.getValue() == null ? "" : c.getValue());
		if (c.getPath() != null) sb.append("; Path=").append(c.getPath());
		if (c.getDomain() != null) sb.append("; Domain=").append(c.getDomain());
		if (c.getMaxAge() >= 0) sb.append("; Max-Age=").append(c.getMaxAge());
		if (c.getSecure()) sb.append("; Secure");
		raw.addHeader("Set-Cookie", sb.toString());
	}

	public boolean containsHeader(String name) { return raw.containsHeader(name); }
	public String encodeURL(String url) { return url; }
	public String encodeRedirectURL(String url) { return url; }
	public String encodeUrl(String url) { return url; }
	public String encodeRedirectUrl(String url) { return url; }

	public void sendError(int sc, String msg) throws IOException {
		// No IllegalStateException once the response is committed, unlike the Servlet API; the
		// buffer is reset and the error is written anyway.
		resetBuffer();
		setStatus(sc);
		WebApp app = ((WebAppDispatcherContext) request.getWebAppDispatcherContext()).getWebApp();
		ErrorPage page = app == null || errorPage ? null : (ErrorPage) app.getConfiguration().getCodeErrorPages().get(Integer.valueOf(sc));
		if (page != null) {
			errorPage = true;
			try {
				app.getRequestDispatcher(page.getLocation()).forward(request, this);
			} catch (ServletException e) {
				throw new IOException(e);
			}
			committed = true;
			return;
		}
		setContentType("text/html; charset=UTF-8");
		String text = msg == null ? "Error " + sc : msg.replace("&", "&amp;").replace("<", "&lt;");
		raw.getOutputStream().write(("<html><body><h1>" + text + "</h1></body></html>").getBytes("UTF-8"));
		committed = true;
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	/** Redirects to the location, made absolute against the request URL. */
	public void sendRedirect(String location) throws IOException {
		String url = location;
		if (!location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			StringBuffer base = request.getRequestURL();
			if (location.startsWith("/")) {
				url = base.substring(0, base.indexOf("/", base.indexOf("//") + 2)) + location;
			} else {
				url = base.substring(0, base.lastIndexOf("/") + 1) + location;
			}
		}
		resetBuffer();
		setStatus(SC_FOUND);
		setHeader("Location", url);
		committed = true;
	}

	private static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	public void setDateHeader(String n, long d) { setHeader(n, date(d)); }
	public void addDateHeader(String n, long d) { addHeader(n, date(d)); }
	public void setHeader(String n, String v) { raw.setHeader(n, v); }
	public void addHeader(String n, String v) { raw.addHeader(n, v); }
	public void setIntHeader(String n, int v) { setHeader(n, String.valueOf(v)); }
	public void addIntHeader(String n, int v) { addHeader(n, String.valueOf(v)); }
	public void setStatus(int sc) { raw.setStatusCode(sc); }
	/**
	 * The message is ignored, and only the status code reaches the raw response.
	 */
	public void setStatus(int sc, String sm) { setStatus(sc); }

	public String getCharacterEncoding() { return charset == null ? "ISO-8859-1" : charset; }
	public String getContentType() { return contentType; }

	public ServletOutputStream getOutputStream() {
		if (stream == null) {
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					raw.getOutputStream().write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					raw.getOutputStream().write(b, off, len);
				}
			};
		}
		return stream;
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException {
		// No IllegalStateException when getOutputStream was used first, unlike the Servlet API.
		if (writer == null) {
			if (charset == null) setCharacterEncoding(contentType != null && contentType.startsWith("text/") ? "UTF-8" : "ISO-8859-1");
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charset));
		}
		return writer;
	}

	public void setCharacterEncoding(String cs) {
		if (writer != null) return;
		charset = cs;
		if (contentType != null) setContentType(contentType);
	}

	public void setContentLength(int len) {
		// the connection sends the length of the buffered body
	}

	public void setContentType(String type) {
		if (type == null) return;
		int semi = type.indexOf(';');
		String base = semi < 0 ? type : type.substring(0, semi).trim();
		int cs = type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
		if (cs >= 0 && writer == null) charset = type.substring(cs + 8).trim();
		contentType = base;
		raw.setHeader("Content-Type", charset != null && base.startsWith("text/") || cs >= 0 ? base + "; charset=" + charset : base);
	}

	/**
	 * The size is ignored, and getBufferSize always reports Integer.MAX_VALUE, where the Servlet
	 * API reports the actual buffer size.
	 */
	public void setBufferSize(int size) { }
	public int getBufferSize() { return Integer.MAX_VALUE; }

	public void flushBuffer() {
		if (writer != null) writer.flush();
		committed = true;
	}

	public void resetBuffer() {
		if (writer != null) writer.flush();
		raw.resetBuffer();
	}

	public boolean isCommitted() { return committed; }

	public void reset() {
		// Does not throw when the response is committed, unlike the Servlet API's reset, which
		// throws IllegalStateException then.
		resetBuffer();
		setStatus(SC_OK);
	}

	public void setLocale(Locale l) { locale = l; }
	public Locale getLocale() { return locale; }
}
