/*
 * An event carrying only its Browser as the source; a new one is built for each changed and
 * completed notification.
 */
package com.ibm.collaboration.realtime.browser;

import java.util.EventObject;

/**
 * A page load step of a Browser (the source).
 */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ProgressEvent(Browser source) {
		super(source);
	}
}
