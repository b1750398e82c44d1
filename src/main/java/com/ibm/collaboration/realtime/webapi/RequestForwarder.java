/*
 * Contract for web API functions that answer the servlet request themselves instead of posting a
 * client event; forward writes the response.
 */
package com.ibm.collaboration.realtime.webapi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the requests of a web API function that has no client event. */
public interface RequestForwarder {

	void forward(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
