/*
 * Declares the two outcomes an implementation handles: success(), or error() with a status code
 * and message.
 */
package com.ibm.rtccore;

/**
 * Told how a request that changes a space's state ended.
 */
public interface RequestHandler {

	public void success();

	public void error(int status, String message);
}
