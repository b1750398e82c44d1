/*
 * Writes the final reply for a web api command. It always sets status 200 and writes a JSON body
 * only when the CommandResponse carries one, wrapped as callback(...) when the jsonp parameter is
 * a valid dotted identifier chain. The writer is flushed and closed in every case, so nothing more
 * can be added to the response afterwards.
 */
package com.ibm.collaboration.realtime.webapi.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseWriter
{
	private static final Logger logger = Logger.getLogger(ResponseWriter.class.getName());

	/**
	 * Private constructor. This object is not instantiated
	 */
	private ResponseWriter(){}

	/**
	 * Same rule as DispatchServlet's check: "a.b" passes, while "a.", "1a" or "x(y)" fail and the
	 * JSON is then sent unwrapped.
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
	 * Sends a response back to the handler
	 * @throws IOException
	 * @throws ServletException
	 */
	public static void write(HttpServletRequest rq, HttpServletResponse response, CommandResponse cmd) throws IOException, ServletException
	{
		if (logger.isLoggable(Level.FINER)) logger.entering(ResponseWriter.class.getName(), "write(request, response, cmd)", cmd);
		
		String content = null;
		String callback = rq.getParameter("jsonp");
		// Every CommandResponse gets 200, including the ErrorResponse DispatchServlet sends, so
		// errors travel only in the JSON body.
		response.setStatus(HttpServletResponse.SC_OK);
		
		if (cmd.getJSON() != null) {
			response.setContentType("application/json"); 
			// The content type stays application/json even when the body is wrapped as JSONP, and
			// an invalid callback falls back to plain JSON rather than an error.
			if (callback != null && !callback.equals("") && isValidCallback(callback)) {
				// write as jsonp using standard payload : callback([ json object ] );
				content = callback + "(" + cmd.getJSON().serialize()  + ");";
			} else {
				// write as plain json object
				content = cmd.getJSON().serialize();
			}
			if (logger.isLoggable(Level.FINEST)) logger.finest("Sending response string = " + content);
			response.setContentLength(content.length());
			response.getWriter().print(content);
		}
		response.getWriter().flush();
		response.getWriter().close();
		
		if (logger.isLoggable(Level.FINER)) logger.exiting(ResponseWriter.class.getName(), "write(request, response, cmd)", cmd);
	}
}
