/* Stand-in for the servlet engine's default processor of a web app: the static-content settings
 * (welcome files, redirect, denied patterns) and helpers its subclass uses. */
package com.ibm.ws.webcontainer.extension;

import com.ibm.ws.webcontainer.servlet.FileServletWrapper;
import com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DefaultExtensionProcessor implements ExtensionProcessor {

	protected WebApp _webapp;
	protected boolean redirectToWelcomeFile;
	protected List welcomeFileList;
	protected final Patterns denyPatterns;

	public DefaultExtensionProcessor(WebApp webApp, Map params) {
		_webapp = webApp;
		welcomeFileList = webApp.getConfiguration().getWelcomeFileList();
		Object deny = params.get("file.serving.patterns.deny");
		denyPatterns = new Patterns(deny == null ? "" : deny.toString());
	}

	public List getPatternList() {
		return Collections.singletonList("/*");
	}

	/** Runs the web app's filters for the request, with no target at the end of the chain. */
	protected boolean invokeFilters(HttpServletRequest req, HttpServletResponse res, RequestProcessor target, boolean notFound) throws Exception {
		return _webapp.invokeFilters(req, res, target);
	}

	protected StringBuffer getURLWithRequestURIEncoded(HttpServletRequest req) {
		return req.getRequestURL();
	}

	protected String removeLeadingSlashes(String s) {
		if (s == null) return null;
		int i = 0;
		while (i < s.length() && s.charAt(i) == '/') i++;
		return s.substring(i);
	}

	protected abstract FileServletWrapper getStaticFileWrapper(IServletContext ws, DefaultExtensionProcessor processor, File f);

	protected abstract ZipFileServletWrapper getZipFileWrapper(IServletContext ws, DefaultExtensionProcessor processor, ZipFile zf, ZipEntry ze);

	/** Comma-separated regular expressions; match gives the first that matches a path. */
	public static class Patterns {
		private final List<String> patterns = new ArrayList<>();

		Patterns(String list) {
			for (String p : list.split(",")) if (!p.trim().isEmpty()) patterns.add(p.trim());
		}

		public Object match(String path) {
			for (String p : patterns) if (path.matches(p)) return p;
			return null;
		}
	}
}
