/*
 * Immutable description of one web API function, built from its contribution. It holds the path,
 * label, description and parameters used to present and match calls, plus an event code, a request
 * forwarder, or both. The event code is kept as text and turned into a new MessageEvent on every
 * getMessageEvent call.
 */
package com.ibm.collaboration.realtime.webapi;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;

/**
 * A function of the client's web API, contributed through the extension point
 * com.ibm.collaboration.realtime.webapi.functions: either a client event to post, with the
 * request's parameters, or a request forwarder.
 */
public class WebApiFunction {

	private final String path;
	private final String label;
	private final String description;
	private final WebApiParameter[] parameters;
	/**
	 * Event code text, or null. It is kept as text so that getMessageEvent can build a separate
	 * event object each time.
	 */
	private final String messageEvent;
	private final RequestForwarder forwarder;

	public WebApiFunction(String path, String label, String description, WebApiParameter[] parameters, String messageEvent,
			RequestForwarder forwarder) {
		this.path = path;
		this.label = label;
		this.description = description;
		this.parameters = parameters;
		this.messageEvent = messageEvent;
		this.forwarder = forwarder;
	}

	public String getPath() {
		return path;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the array itself, so a caller's changes to it show in this function.
	 */
	public WebApiParameter[] getParameters() {
		return parameters;
	}

	/** A new event of the function's code for each request, or null. */
	public MessageEvent getMessageEvent() {
		return messageEvent == null ? null : new MessageEvent(new MessageEventCode(messageEvent));
	}

	public RequestForwarder getRequestForwarder() {
		return forwarder;
	}
}
