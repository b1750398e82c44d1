/* Stand-in for the servlet engine's HTTP connection: parses HTTP/1.1 requests (request line,
 * headers, Content-Length or chunked body) from the accepted socket, writes each response with
 * its length, and keeps the connection alive as the transport allows. */
package com.ibm.ws.http;

import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.websphere.servlet.response.IResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpConnection {

	private static final int MAX_LINE = 8192;
	private HttpTransport transport;
	private Socket socket;

	public void init(HttpTransport transport, Socket socket) throws IOException {
		this.transport = transport;
		this.socket = socket;
		socket.setSoTimeout(transport.getConnectionIOTimeout());
		socket.setTcpNoDelay(transport.getTcpNoDelay());
	}

	void close() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	void serve(HttpServer server) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			for (int n = 1;; n++) {
				Request rq;
				try {
					rq = read(in);
				} catch (IllegalArgumentException bad) {
					Response rs = new Response(null);
					rs.setStatusCode(400);
					rs.write(out, false);
					return;
				}
				if (rq == null) return;
				Response rs = new Response(rq);
				try {
					server.handleRequest(rq, rs);
				} catch (Throwable t) {
					rs.headers.clear();
					rs.resetBuffer();
					rs.setStatusCode(500);
				}
				boolean keep = rq.keepAlive() && transport.isKeepAlive() && transport.isAlive()
						&& n < transport.getMaxKeepAliveRequests() && server.keepAliveAllowed();
				rs.write(out, keep);
				if (!keep) return;
				socket.setSoTimeout(transport.getConnectionKeepAliveTimeout());
			}
		} catch (IOException e) {
			// the peer went away or timed out
		}
	}

	private Request read(InputStream in) throws IOException {
		String line;
		do {
			line = readLine(in);
			if (line == null) return null;
		} while (line.isEmpty());
		String[] parts = line.split(" ");
		if (parts.length != 3 || !parts[2].startsWith("HTTP/")) throw new IllegalArgumentException(line);
		Request rq = new Request(parts[0], parts[1], parts[2]);
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon <= 0) throw new IllegalArgumentException(line);
			rq.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		if (line == null) return null;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String te = rq.getHeader("Transfer-Encoding");
		if (te != null && te.toLowerCase(Locale.ENGLISH).contains("chunked")) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				// trailers are dropped
			}
		} else if (rq.getHeader("Content-Length") != null) {
			copy(in, body, Integer.parseInt(rq.getHeader("Content-Length").trim()));
		}
		rq.body = body.toByteArray();
		return rq;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[Math.min(n, 8192) + 1];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(n, buf.length));
			if (r < 0) throw new IOException("body cut short");
			out.write(buf, 0, r);
			n -= r;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				int len = sb.length();
				if (len > 0 && sb.charAt(len - 1) == '\r') sb.setLength(len - 1);
				return sb.toString();
			}
			if (sb.length() > MAX_LINE) throw new IllegalArgumentException("line too long");
			sb.append((char) c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 503: return "Service Unavailable";
		// Any code not listed above gets the reason phrase "Status" (415 becomes "HTTP/1.1 415
		// Status"), whereas a real HTTP server sends the standard phrase for the code.
		default: return "Status";
		}
	}

	/** Header names kept in arrival order, looked up without regard to case. */
	private static class Headers {
		final Map<String, List<String[]>> map = new LinkedHashMap<>();

		void add(String name, String value) {
			map.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(new String[] { name, value });
		}

		String get(String name) {
			List<String[]> l = map.get(name.toLowerCase(Locale.ENGLISH));
			return l == null || l.isEmpty() ? null : l.get(0)[1];
		}

		void clear() {
			map.clear();
		}
	}

	private class Request implements IRequest {
		final String method, uri, query, protocol;
		final Headers headers = new Headers();
		byte[] body;
		Response response;

		Request(String method, String target, String protocol) {
			this.method = method;
			this.protocol = protocol;
			if (target.startsWith("http://") || target.startsWith("https://")) {
				int slash = target.indexOf('/', target.indexOf("//") + 2);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int q = target.indexOf('?');
			this.uri = q < 0 ? target : target.substring(0, q);
			this.query = q < 0 ? null : target.substring(q + 1);
		}

		void addHeader(String name, String value) {
			headers.add(name, value);
		}

		boolean keepAlive() {
			String c = getHeader("Connection");
			if (c != null && c.equalsIgnoreCase("close")) return false;
			return protocol.equals("HTTP/1.1") || (c != null && c.equalsIgnoreCase("keep-alive"));
		}

		public String getMethod() { return method; }
		public String getRequestURI() { return uri; }
		public String getQueryString() { return query; }
		public String getProtocol() { return protocol; }
		public String getHeader(String name) { return headers.get(name); }

		public Enumeration getHeaders(String name) {
			List<String> values = new ArrayList<>();
			List<String[]> l = headers.map.get(name.toLowerCase(Locale.ENGLISH));
			if (l != null) for (String[] h : l) values.add(h[1]);
			return Collections.enumeration(values);
		}

		public Enumeration getHeaderNames() {
			List<String> names = new ArrayList<>();
			for (List<String[]> l : headers.map.values()) names.add(l.get(0)[0]);
			return Collections.enumeration(names);
		}

		public int getContentLength() { return body.length; }
		public InputStream getInputStream() { return new ByteArrayInputStream(body); }
		public String getRemoteAddr() { return socket.getInetAddress().getHostAddress(); }
		public String getRemoteHost() { return socket.getInetAddress().getHostAddress(); }
		public int getRemotePort() { return socket.getPort(); }

		public String getServerName() {
			String host = getHeader("Host");
			if (host == null) return socket.getLocalAddress().getHostAddress();
			int colon = host.lastIndexOf(':');
			return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
		}

		public int getServerPort() { return socket.getLocalPort(); }
		public String getScheme() { return transport.getScheme(); }
		public boolean isSSL() { return transport.isSecure(); }
		public IResponse getWCCResponse() { return response; }
	}

	private class Response implements IResponse {
		final Request request;
		final Headers headers = new Headers();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 200;

		Response(Request request) {
			this.request = request;
			if (request != null) request.response = this;
		}

		public void setStatusCode(int code) { status = code; }
		public int getStatusCode() { return status; }
		public void addHeader(String name, String value) { headers.add(name, value); }

		public void setHeader(String name, String value) {
			headers.map.remove(name.toLowerCase(Locale.ENGLISH));
			if (value != null) headers.add(name, value);
		}

		public String getHeader(String name) { return headers.get(name); }
		public boolean containsHeader(String name) { return headers.get(name) != null; }
		public OutputStream getOutputStream() { return body; }
		public void resetBuffer() { body.reset(); }

		void write(OutputStream out, boolean keep) throws IOException {
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
			SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			setHeader("Date", fmt.format(new Date()));
			boolean noBody = status == 204 || status == 304 || status < 200;
			setHeader("Content-Length", noBody ? null : String.valueOf(body.size()));
			setHeader("Transfer-Encoding", null);
			setHeader("Connection", keep ? null : "close");
			for (List<String[]> l : headers.map.values())
				for (String[] h : l) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!noBody && (request == null || !"HEAD".equals(request.method))) body.writeTo(out);
			out.flush();
		}
	}
}
