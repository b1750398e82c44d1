/*
 * Passes the numeric status alongside the executed method, so a handler can branch on the status
 * before reading the method's response.
 */
package com.ibm.rtccore.connection;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Handles the response of a request sent by the HttpClientManager.
 */
public interface ResponseHandler {

	public void processResponse(int status, HttpMethod method);
}
