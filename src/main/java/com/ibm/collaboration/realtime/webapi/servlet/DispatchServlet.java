/*
 * Routes GET requests by the first segment of the path info. When the Activator turns validation
 * on, validateRequest checks the path plus the rebuilt query string and rejects it with 404 before
 * anything else runs, and requests whose Referer the Activator does not accept get no reply body
 * at all. Three fixed paths are answered inline. A registered function that isPermitted allows
 * either gets the request parameters copied into its message event, which is posted to
 * MessageProcessor before ResponseWriter replies, or is handed to its request forwarder. Any other
 * path is served from the servlet context, and two script and style files are cached in static
 * fields after port placeholders are filled in.
 */
package com.ibm.collaboration.realtime.webapi.servlet;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.webapi.Activator;
import com.ibm.collaboration.realtime.webapi.RequestForwarder;
import com.ibm.collaboration.realtime.webapi.WebApiFunction;
import com.ibm.collaboration.realtime.webapi.WebApiParameter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Main servlet that handles all web api requests.
 * The first path segment selects the registered web api function.
 * A function with a message event gets all request parameters set as
 * properties and is posted to the message processor; otherwise the
 * request is handed to the function's request forwarder.
 * Unknown paths are served as static resources.
 */
public class DispatchServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(DispatchServlet.class.getName());
	
	/**
	 * Filled on the first request for /main.css. It stays null when loading fails, so the read is
	 * tried again on the next request.
	 */
	private static String cachedCss = null;
	/**
	 * Holds /getStatus.js after placeholder substitution and is served for both /getStatus.js and
	 * /getStatusNonDojo.js.
	 */
	private static String cachedJs = null;


	protected void doGet(HttpServletRequest rq, HttpServletResponse response) throws ServletException, IOException {

		if (logger.isLoggable(Level.FINER)) logger.entering(DispatchServlet.class.getName(), "doGet(request, response)");
		if (Activator.getDefault().validateRequests()) {
			// reject path traversal and URL scheme redirects
			int reqResponse  = validateRequest(rq);
			// validateRequest returns -1 when the request passes, otherwise the status to send;
			// the rejected response gets no body.
			if(reqResponse > -1){
				response.setStatus(reqResponse);				
				return;
			}
		}
		String referrer = rq.getHeader("Referer");
		// When the Referer is refused, no status or body is set here, so the container sends
		// whatever it defaults to.
		if (Activator.getDefault().checkAllowedDomain(referrer)){
			String path = rq.getPathInfo();
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, path);
			// Path info is null when the servlet root itself is requested; such requests get
			// nothing written.
			if (path != null && path.charAt(0) == '/') {
				// The leading slash is stripped first so parts[0] is not empty, e.g.
				// "/getStatus/user1" gives ["getStatus","user1"], and only parts[0] selects the
				// function.
				String parts[] = path.substring(1).split("/");
				try {
					// These are prefix tests, so "/isvinitX" or "/listservicesAll" also take these
					// branches.
					if (path.startsWith("/isvinit")) {
						// Required call to load the stwebapi js object
						response.setHeader("Pragma", "no-cache");
						response.setHeader("Expires", "-1");
						response.setHeader("Cache-Control", "no-cache");
						response.setContentType("text/javascript");
						response.getWriter().write("var stwebapi = {};");
						return;
					}
					else if (path.startsWith("/listservices")) {
						String callback = rq.getParameter("callback");
						// A callback that is not a dotted identifier chain, such as "alert(1)",
						// gets 400; with no callback at all the HTML listing is returned instead.
						if (callback != null && isValidCallback(callback)) {
							printServicesJsonp(callback, response);
						} else if (callback != null) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						} else {
							printServices(response);
						}
						return;
					}
					else if (path.startsWith("/loadingWait")) {
						// placeholder page shown while loading
						StringBuffer s = new StringBuffer();
						s.append("<html><head></head><body><textarea id=\"textarea\" style=\"width:100%;height:100%\">Loading...</textarea></body></html>");
						response.getOutputStream().print(s.toString());
						return;
					}

					String path1 = parts[0];
					WebApiFunction function = Activator.getDefault().getFunctionForPath(path1);
					if (function != null) {
						// Permission is keyed on the registered function path rather than the
						// requested segment.
						if (isPermitted(function.getPath())) {
							if (logger.isLoggable(Level.FINER)) logger.finer("permitting web api method " + function.getPath());

								MessageEvent me = function.getMessageEvent();
								if (me != null) {
									rq.setCharacterEncoding("UTF-8");
									// pass all parameters to the message
									Enumeration partq = rq.getParameterNames();
									if (partq != null) {
										while (partq.hasMoreElements()) {
											String key = (String)partq.nextElement();
											// getParameter returns only the first value, so for
											// x=1&x=2 the property x is "1".
											me.setProperty(key, rq.getParameter(key));
										}
									}
									MessageProcessor.getInstance().postMessageEvent(me);
									// This CommandResponse carries no JSON, so ResponseWriter only
									// sets status 200 and closes the writer.
									ResponseWriter.write(rq, response, new CommandResponse(200, null));
								} else {
									RequestForwarder rf = function.getRequestForwarder();
									// A function with neither a message event nor a forwarder
									// produces an empty reply.
									if (rf != null) {
										rf.forward(rq, response);
									}
								}
						} else {
							// A disabled function gets no body; the call is only logged at FINER.
							handleDeniedRequest(function.getPath());
						}
					} else {
						// IOExceptions while serving static content are swallowed here, so they
						// end the request silently rather than reaching the ErrorResponse handler
						// below.
						try {
							if ("/main.css".equals(path)) {
								// Only a null cache triggers a read, so a missing file is looked
								// up again on every request.
								if (cachedCss == null) cachedCss = readAndCache(path);
								if (cachedCss != null) {
									response.setContentType("text/css");
									response.getWriter().write(cachedCss);
								}
							} else
							if ("/getStatus.js".equals(path) || "/getStatusNonDojo.js".equals(path)) {
								if (cachedJs == null) cachedJs = readAndCache("/getStatus.js");
								if (cachedJs != null) {
									response.setContentType("text/javascript");
									response.getWriter().write(cachedJs);
								}
							} else {
								// A null stream means no such resource; the request then ends with
								// nothing written.
								InputStream stream = getServletContext().getResourceAsStream(path);
								if (stream != null) {
									BufferedInputStream buf = new BufferedInputStream(stream);
									byte[] data = buf.readAllBytes();
									stream.close();
									buf.close();
									// The type is chosen by substring, not suffix, and .png is
									// tested first: "/x.json" contains ".js" and is sent as
									// text/javascript, and unmatched types set no content type.
									if (path.indexOf(".png")>-1) response.setContentType("image/png");
									else 
									if (path.indexOf(".css")>-1) response.setContentType("text/css");
									else 
									if (path.indexOf(".js")>-1) response.setContentType("text/javascript");
									response.getOutputStream().write(data);
									response.getOutputStream().close();
									return;
								}
							}
						} catch (IOException e) {
							// control should go on
						}						
					}
				} catch (Exception e) {
					// Other failures, such as those from the forwarder or from posting the
					// message, are logged at INFO and answered through ResponseWriter with the
					// exception message.
					if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "error: " + e.getMessage(), e);
					ResponseWriter.write(rq, response, new ErrorResponse(e.getMessage()));
				}
			}			
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(DispatchServlet.class.getName(), "doGet(request, response)");			
	}	
	
	// returns 404 for path traversal and URL scheme redirects, -1 otherwise
	private int validateRequest(HttpServletRequest rq){
		int response = -1;			
		// The checks see path info without its leading slash plus every parameter pair, so
		// "/file:/x" becomes "file:/x" and gets 404, and "?p=../a" is caught by the dot-dot test.
		String fullRequestURL = getRequstPath(rq);
		
		if(fullRequestURL
			.toLowerCase(Locale.ENGLISH)
			.startsWith("file:", 0))
		{
			response = HttpServletResponse.SC_NOT_FOUND;
		}else if(fullRequestURL
			.toLowerCase(Locale.ENGLISH)
			.startsWith("jar:", 0))
		{
			response = HttpServletResponse.SC_NOT_FOUND;
		}else if(fullRequestURL
			.toLowerCase(Locale.ENGLISH)
			.startsWith("platform:", 0))
		{
			response = HttpServletResponse.SC_NOT_FOUND;
		}else if(fullRequestURL.indexOf("..\\") != -1){			
			response = HttpServletResponse.SC_NOT_FOUND;
		}else if(fullRequestURL.indexOf("../") != -1){
			response = HttpServletResponse.SC_NOT_FOUND;	
		}
		
		
		return response;
	}
	
	/**
	 * Builds "pathInfo?k1=v1&k2=v2" from the parsed, already-decoded parameters in the container's
	 * enumeration order, with one pair per value: path "/a" and x=[1,2] give "a?x=1&x=2".
	 */
	private String getRequstPath(HttpServletRequest rq){
		String requestURI = "";
		boolean firstParam = true;
		Enumeration partq = rq.getParameterNames();			
		while (partq.hasMoreElements()) {
			String key = (String)partq.nextElement();			
			String paramValues[] = rq.getParameterValues(key);
			
			if(paramValues != null){				
				for(int i=0; i < paramValues.length; i++){	
					if(firstParam){
						requestURI += "?"+key+"="+paramValues[i];
						firstParam = false;
					}else{
						requestURI += "&"+key+"="+paramValues[i];
					}					
				}
			}
		}
		
		requestURI = rq.getPathInfo() + requestURI;
		if (requestURI != null && requestURI.startsWith("/")){			
			return requestURI.substring(1);
		}
		
		return requestURI;
	}

	/**
	 * Accepts only dot-separated Java identifiers such as "cb" or "app.onList"; the -1 limit keeps
	 * empty trailing pieces so "a." and "a..b" fail, and ignorable characters are refused.
	 */
	private static boolean isValidCallback(String callback) {
		if (callback == null || callback.length() == 0) return false;
		String[] names = callback.split("\\.", -1);
		for (int n = 0; n < names.length; n++) {
			String name = names[n];
			if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
			for (int i = 1; i < name.length(); i++) {
				char c = name.charAt(i);
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) return false;
			}
		}
		return true;
	}

	/**
	 * Emits callback([...]); with one object per registered function, giving name from the label,
	 * path as a localhost URL on the Activator's port, and params when any are declared. Unlike
	 * printServices it lists functions regardless of isPermitted.
	 */
	private void printServicesJsonp(String callback, HttpServletResponse response) throws IOException
	{
		WebApiFunction functions[] = Activator.getDefault().getFunctions();
		
		StringBuffer s = new StringBuffer();
		
		s.append(callback);
		s.append("([");
		
		if (functions != null) {
			String baseUrl = "http://localhost:" + Activator.getDefault().getPort() + "/stwebapi/";
			for (int i=0; i<functions.length; i++) {
				String path = functions[i].getLabel();
				String url = functions[i].getPath();
				WebApiParameter[] params = functions[i].getParameters();
				
				JSONObject json = new JSONObject();
				json.put("name", path);
				json.put("path", baseUrl + url);

				if (params != null)
				{
					JSONArray jparams = new JSONArray(params.length);
					for (int p=0; p<params.length; p++)
					{
						JSONObject jparam = new JSONObject();
						jparam.put("name", params[p].name);
						
						jparams.add(jparam);
					}
				
					json.put("params", jparams);
				}
				
				s.append(json.serialize());
				
				// The comma goes only between entries; with no functions the output is "cb([]);".
				if (i<(functions.length-1)) {
					s.append(",");
				}
			}			
		}
		
		s.append("]);");
		
		response.setContentType("text/javascript");
		response.getWriter().print(s.toString());
	}
	
	
	
	
	/**
	 * Permitted functions get a link and a test form and the others show their plain path and a
	 * Disabled cell. The Test buttons call appendPathInfo, which the generated markup itself does
	 * not define.
	 */
	private void printServices(HttpServletResponse response) throws IOException
	{
		WebApiFunction functions[] = Activator.getDefault().getFunctions();
		StringBuffer s = new StringBuffer();
		s.append("<html><head><title>Sametime Local WebApi Services List</title>\n");
		s.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		s.append("<style type=\"text/css\">td { vertical-align:top }</style>\n");
		s.append("<script type=\"text/javascript\" src=\"http://localhost:" + Activator.getDefault().getPort() + "/stwebapi/services.js\"></script>");
		s.append("</head>\n");
		
		s.append("<body>\n");
		s.append("<h1>Sametime Local WebApi Services List</h1>\n");
		
		if (functions != null) {
			String baseUrl = "http://localhost:" + Activator.getDefault().getPort() + "/stwebapi/";
			s.append("<table border=\"1\" width=\"80%\">\n");
			s.append("<tr><th>Function Name</th><th>URL path</th><th>Description</th><th>Parameters</th></tr>");
			for (int i=0; i<functions.length; i++) {
				s.append("<tr>\n<td>");
				s.append(functions[i].getLabel());
				s.append("</td>\n<td>");
				
				// isPermitted reads the preferences again for each row and is called twice per
				// function.
				if (isPermitted(functions[i].getPath())) {
					s.append("<a href=\"");
					s.append(baseUrl);
					s.append(functions[i].getPath());
					s.append("\">");
					s.append(functions[i].getPath());
					s.append("</a>");
				} else {
					s.append(functions[i].getPath());
				}
				
				s.append("</td>\n<td>");
				if (functions[i].getDescription() != null)
					s.append(functions[i].getDescription());
				s.append("</td>\n");
				
				if (isPermitted(functions[i].getPath())) {
					s.append("<td>");
					
						s.append("<form id=\"" + functions[i].getPath() + "\" method=\"get\" action=\"");
					s.append(baseUrl);
					s.append(functions[i].getPath());
					s.append("\">");
					
					s.append("<table width=\"100%\" cellpadding=\"0\">");
					WebApiParameter[] params = functions[i].getParameters();
					if (params != null) {
						for (int j=0; j<params.length; j++) {

							s.append("<tr><td>");
							s.append(params[j].name);
							s.append(" ");												
							s.append("<input ");
							if (params[j].isPathInfo) s.append("class=\"pathInfo\" ");
							s.append("type=\"text\" name=\"");
							s.append(params[j].name);
							s.append("\" /> ");
							
							if (params[j].description != null) {
								s.append("<i style=\"font-size:small\">(");
								s.append(params[j].description);
								s.append(")</i>");
							}
														
							s.append("</td>");
														
							// The Test button cell spans every parameter row, so it is written
							// only with the first row; three parameters give rowspan="3".
							if (j == 0) {
								s.append("<td align=\"right\" valign=\"top\" rowspan=\"" + params.length + "\">");
								s.append("<input type=\"button\" name=\"submit\" value=\"Test\" onclick=\"javascript:appendPathInfo('" + functions[i].getPath() + "');\" /></td>");
							}
							
							s.append("</tr>");
						}
					} else {
						s.append("<tr><td align=\"right\" valign=\"top\">");
						s.append("<input type=\"button\" name=\"submit\" value=\"Test\" onclick=\"javascript:appendPathInfo('" + functions[i].getPath() + "');\" /></td></tr>");
					}
					s.append("</table></form>");	
					
					s.append("</td>");
				} else {
					s.append("<td bgcolor=\"#dfdfdf\" valign=\"top\">");
					s.append("<br>Disabled<br><br></td>");
				}
				
				s.append("</tr>\n");
			}
			s.append("</table>");
		} else {
			s.append("No Services Registered.");
		}
		
		s.append("</body></html>");
		// Set before getWriter is obtained so the writer encodes UTF-8, matching the meta tag.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(s.toString());
	}

	/**
	 * Reads a context resource as UTF-8 and fills in port placeholders. A missing resource or any
	 * Throwable gives null, which the callers treat as not cached.
	 */
	private String readAndCache(String path) {
		try {
			InputStream stream = getServletContext().getResourceAsStream(path);
			if (stream == null) return null;
			BufferedInputStream buf = new BufferedInputStream(stream);
			byte[] data = buf.readAllBytes();
			stream.close();
			buf.close();
			String s = new String(data, "UTF-8");
			// replaceAll takes regular expressions, but "<PORT>" has no special characters and
			// port numbers have no $ or backslash, so the substitution is literal.
			s = s.replaceAll("<PORT>", ""+Activator.getDefault().getPort());
			s = s.replaceAll("<SSLPORT>", ""+Activator.getDefault().getSSLPort());
			return s;
		} catch (Throwable t) {
			return null;
		}		
	}

	/**
	 * Returns whether this function is enabled
	 * @return true if all web apis are enabled or this function's preference is set
	 */
	private boolean isPermitted(String path) {
		// The global override wins. Otherwise the key is path plus "Enabled" and defaults to
		// false, so path "getStatus" needs getStatusEnabled set to true.
		IPreferencesService prefs = Platform.getPreferencesService();
		//check master on/off line
		if (prefs.getBoolean("com.ibm.collaboration.realtime.webapi", "enableAllWebApisOverride", false, null)) return true;
		return prefs.getBoolean("com.ibm.collaboration.realtime.webapi", path + "Enabled", false, null);
	}
	
	private void handleDeniedRequest(String s) {
		if (logger.isLoggable(Level.FINER)) logger.finer("Ignoring disallowed call [" + s + "]");
	}
	
}
