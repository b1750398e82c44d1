/* Stand-in for the servlet engine's static file servlet: sends a resource's type, length, date
 * and content, answering If-Modified-Since with 304. */
package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FileServletWrapper extends ServletWrapper {

	public FileServletWrapper(IServletContext context, DefaultExtensionProcessor processor) {
		super(context);
	}

	protected abstract int getContentLength();

	protected abstract int getContentLength(boolean b);

	protected abstract InputStream getInputStream() throws IOException;

	protected abstract RandomAccessFile getRandomAccessFile() throws IOException;

	protected abstract long getLastModified();

	public void setParent(IServletContext parent) {
		context = parent;
	}

	public void handleRequest(ServletRequest request, ServletResponse response, WebAppDispatcherContext ctx) throws Exception {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		long modified = getLastModified() / 1000 * 1000;
		long since = -1;
		try {
			since = req.getDateHeader("If-Modified-Since");
		} catch (IllegalArgumentException e) {
			// an unreadable date is ignored
		}
		if (since >= 0 && modified <= since) {
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		String type = ((WebApp) context).getMimeType(path);
		if (type != null) res.setContentType(type);
		res.setDateHeader("Last-Modified", modified);
		InputStream in = getInputStream();
		if (in == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			in.transferTo(res.getOutputStream());
		} finally {
			in.close();
		}
	}
}
