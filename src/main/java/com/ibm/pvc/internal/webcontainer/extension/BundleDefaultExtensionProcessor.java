package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.security.SecurityViolationException;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebApp;
import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.servlet.FileServletWrapper;
import com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IExtendedRequest;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ServletUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves static resources of a bundle web app. Content, length and timestamps come from the web
 * app's getResource and getResourceAsStream, never from a File or ZipFile, so the file and zip
 * wrapper factories below are not used here.
 */
public class BundleDefaultExtensionProcessor extends DefaultExtensionProcessor {

	private final static String WEB_INF_DIR = "WEB-INF";
	private final static String META_INF_DIR = "META-INF";

    private static TraceComponent tc = Tr.register(BundleDefaultExtensionProcessor.class.getName(), "Web Container", "com.ibm.pvc.webcontainer.resources.messages");

        
	private WebApp webApp;

	public BundleDefaultExtensionProcessor(WebApp webApp) {
		super(webApp, new HashMap());
		this.webApp = webApp;
		/* Requests for a directory are answered with a redirect to the
		 * welcome file instead of a forward.
		 */
		this.redirectToWelcomeFile = true;
	}

	/**
	 * @see com.ibm.wsspi.webcontainer.RequestProcessor#handleRequest(ServletRequest, ServletResponse)
	 */
	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

		String contextPath = _webapp.getContextPath();
		IExtendedRequest extRequest = (IExtendedRequest) ServletUtil.unwrapRequest(request);
		WebAppDispatcherContext dispatchContext = (WebAppDispatcherContext) extRequest.getWebAppDispatcherContext();

		try {

            boolean inclusion = false;  // is this request being processed as part of an include call?
            ServletContext sc = _webapp;
            StringBuffer servletName = new StringBuffer();

            String includeServletPath;
            String includePathInfo;

            // Inside an include, the request's own getters still describe the outer request. The
            // included target is read from the javax.servlet.include.* attributes instead.
            if (req.getAttribute("javax.servlet.include.request_uri") != null) {
				inclusion = true;
				includeServletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
				includePathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
			} else {
				includeServletPath = req.getServletPath();
				includePathInfo = req.getPathInfo();
			}
            servletName.append(includeServletPath);
            if (includePathInfo != null) {
                servletName.append(includePathInfo);
                // prevent WEB-INF and META-INF from being exposed as static content
                if ((includePathInfo.indexOf(WEB_INF_DIR) != -1) || (includePathInfo.indexOf(META_INF_DIR) != -1)) {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            // Deny patterns are matched against servlet path plus path info, while the
            // WEB-INF/META-INF check above looks only at path info.
            Object deniedMatch = denyPatterns.match(servletName.toString());
            if (deniedMatch != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Attempted to serve URI that matches denied URL pattern URI =["+ servletName.toString() + "]" + " matched [" + deniedMatch +"]");

                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                return; 
            }

			URL targetURL = null;
			// "/" is never looked up as a resource; a null targetURL sends it to the welcome-file
			// handling below.
			if (!(servletName.toString().equals("/")))
				targetURL = sc.getResource(servletName.toString());

			if (targetURL == null) {

				// Any other missing path throws, and the outer catch answers it with filters and a
				// 404.
				if (!(servletName.toString().equals("/")))
					throw new FileNotFoundException(servletName.toString().indexOf(WebApp.DIR_BROWSING_MAPPING) != -1
							? "Directory browsing not enabled" : servletName.toString());

				// *****WHEN the servletName we are searching for is slash, it means that we are requesting the context root.
				// *****We need to check all the welcome files to see if they exist.  If one does, we either
				// *****send a redirect to it or forward to it.
				// Only serve a welcome file if the context root is the same as what's in the request.
				if (contextPath.toString().equals(webApp.getContextPath())) {
					// Redirect to a slash context root if it's a request with no ending slash.
					String requestURIString = getURLWithRequestURIEncoded(req).toString();
					// A request such as /app?x=1 is redirected to /app/?x=1 so relative welcome
					// redirects resolve below the context root. An include skips this, since it
					// cannot redirect the outer response.
					if (!requestURIString.endsWith("/") && !inclusion) {
						requestURIString += "/";
						String queryString = req.getQueryString();
						if (queryString != null) {
							requestURIString += "?"+queryString;
						}
						res.sendRedirect(res.encodeRedirectURL(requestURIString));
						return;
					}
					if ((welcomeFileList !=null) && (welcomeFileList.size() !=0) ) {
						Iterator i = welcomeFileList.iterator();
						String nextWelcome = null;
						URL nextURL = null; 

						while (i.hasNext()) {
							nextWelcome = (String) i.next();
							if (nextWelcome.charAt(0) == '/')	// we don't want a double forward slash if we happen to have one in the welcome page.
								nextWelcome = nextWelcome.substring(1);
							nextURL = sc.getResource(servletName.toString()+nextWelcome);
							if (nextURL != null) {
								if (redirectToWelcomeFile) {
							        String queryString = "";
							        if (req.getQueryString() != null)
							        	queryString = "?"+req.getQueryString();
							        
							        // remove leading slashes to keep from accidentally moving outside of Context Root on redirect
							        String wrappedServletName = removeLeadingSlashes(servletName.toString());
							        if (wrappedServletName == null)
							          wrappedServletName = "";
									// The redirect is relative: servletName "/" becomes "", so
									// welcome "index.html" with query a=b redirects to
									// "index.html?a=b".
									res.sendRedirect(res.encodeRedirectURL(wrappedServletName + nextWelcome + queryString));
								} else {
									sc.getRequestDispatcher(servletName.toString()+nextWelcome).forward(req, res);		                                                            
								}
								return; 
							} else {
								// The welcome file is not a resource, but a mapped processor may
								// still serve it. It is skipped when it maps to the default
								// processor, or to a JSP lite processor that reports it
								// unavailable.
								RequestProcessor rp = _webapp.getRequestMapper().map(servletName.toString()+nextWelcome);
								if (rp instanceof DefaultExtensionProcessor) {
									continue;
								}
								if (rp instanceof JSPLiteExtensionProcessor) {
									JSPLiteExtensionProcessor jrp = (JSPLiteExtensionProcessor) rp;
									if (!jrp.isAvailable(servletName.toString()+nextWelcome)) {
										continue;
									}
								}
								if (redirectToWelcomeFile) {
									String queryString = "";
									if (req.getQueryString() != null)
										queryString = "?"+req.getQueryString();

									// remove leading slashes to keep from accidentally moving outside of Context Root on redirect
	      					        String wrappedServletName = removeLeadingSlashes(servletName.toString());
	      					        if (wrappedServletName == null)
	      					          wrappedServletName = "";
									res.sendRedirect(res.encodeRedirectURL(wrappedServletName + nextWelcome + queryString));
								} else {
									sc.getRequestDispatcher(servletName.toString()+nextWelcome).forward(req, res);		                                                            
								}
								return; 						
			                }

						} // end of while loop
					}
				}

				// Reached for "/" when no welcome file matched or the context path check failed.
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Reject paths that could step outside the web application or end in suspicious characters
			String resourcePath = servletName.toString();
			// Rejects any ".." unless the path starts with "/...", a trailing backslash, and a
			// request URI ending in ".".
			if ((resourcePath.lastIndexOf("..") != -1 && !resourcePath.startsWith("/...")) || resourcePath.endsWith("\\")
					|| req.getRequestURI().endsWith(".")) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			BundleWebApp finalWebApp = (BundleWebApp) webApp;
			String finalPath = servletName.toString();
			// Serve the resource through a wrapper that reads it from the bundle web app
			FileServletWrapper wrapper = new FileServletWrapper(webApp, this) {

				// Returns 0 when the resource is gone or the lookup throws. The value is whatever
				// the URL connection reports, which may be -1 when unknown.
				protected int getContentLength() {
					int len = 0;
					try {
					URL u = finalWebApp.getResource(finalPath.toString());
						if (u != null)
							len = u.openConnection().getContentLength();
					} catch (Exception e) {
						//fail, nothing to do
					}
					return len;
				}
				
	            public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
	            	handleRequest(request, response, (WebAppDispatcherContext) ((IExtendedRequest)ServletUtil.unwrapRequest(request)).getWebAppDispatcherContext());
	            }
	            public void handleRequest(ServletRequest request, ServletResponse response, WebAppDispatcherContext dispatchContext) throws Exception {
        			HttpServletRequest req = (HttpServletRequest) request;
        			HttpServletResponse res = (HttpServletResponse) response;
	            	try {
	            		// Security pre/post invoke runs only when the dispatch context enforces
	            		// security. postInvoke runs once the request is served, whether or not it throws; a
	            		// SecurityViolationException is turned into the response by
	            		// processException.
	            		if (dispatchContext.isEnforceSecurity()) {
							finalWebApp.getSecurityCollaborator().preInvoke(req, res);
	            		}
						try {
							super.handleRequest(request, response, dispatchContext);
						} finally {
	            			if (dispatchContext.isEnforceSecurity()) {
	            				finalWebApp.getSecurityCollaborator().postInvoke();
	            			}
						}
	            	} catch (SecurityViolationException sve){
	            		sve.processException(req,res);
	            	}
	            }

	            /**
	                 * @see com.ibm.ws.webcontainer.servlet.FileServletWrapper#getInputStream()
	                 */
	                protected InputStream getInputStream() throws IOException {
	                    return finalWebApp.getResourceAsStream(finalPath.toString());
	                }

	                /**
	                 * @see com.ibm.ws.webcontainer.servlet.FileServletWrapper#getRandomAccessFile()
	                 */
	                protected  RandomAccessFile getRandomAccessFile() throws IOException {
	                    // Bundle resources are offered only as streams through getInputStream.
	                    return null;
	                }
	                
	                /**
	                 * @see com.ibm.ws.webcontainer.servlet.FileServletWrapper#getLastModified()
	                 */
	                protected long getLastModified() {
						try 
						{
			    			URL u = finalWebApp.getResource(finalPath);
			    			if (u != null)
			    				return u.openConnection().getLastModified();
			            } catch (Throwable e) {
			            	Tr.error(BundleDefaultExtensionProcessor.tc, "ERROR_CANNOT_PERFORM_OPERATION", e);
			            	// If the timestamp cannot be read, or the resource is missing, the
			            	// current time is reported.
			            	return System.currentTimeMillis();
			            }
	            		return System.currentTimeMillis();
	                }
	                
	                // Ignored, so the wrapper stays bound to the web app given at construction.
	                public void setParent(IServletContext ws) {
	                	//do nothing
	                }

					protected int getContentLength(boolean b) {
						return 0;
					} 
	        };

			// The whole path becomes the servlet path with null path info before the wrapper
			// serves it.
			dispatchContext.setPathElements(servletName.toString(), null);
			
			wrapper.handleRequest(req,res);
			
			try {
				// Registers the wrapper as the mapping target for this path; a failure here does
				// not affect the response already sent.
				_webapp.addMappingTarget(servletName.toString(), wrapper);
			} catch (Exception e) {
				// nothing to do here
			}
		} catch(java.io.FileNotFoundException ex) {
			// For a missing resource, filters still run with a null target before the 404. A
			// failure while sending the 404 is swallowed.
			invokeFilters(req,res,null,true);
			try {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (Exception e) {
				// nothing to do here.
			}
 		}
	}

	protected FileServletWrapper getStaticFileWrapper(
			IServletContext ws,
			DefaultExtensionProcessor processor,
			File f) {
		// Every call fails, since handleRequest builds its own wrapper.
		throw new RuntimeException("Should never get called");
	}

	protected ZipFileServletWrapper getZipFileWrapper(
			IServletContext ws,
			DefaultExtensionProcessor processor,
			ZipFile zf,
			ZipEntry ze) {
		// Every call fails, since handleRequest builds its own wrapper.
		throw new RuntimeException("Should never get called");
	}

}
