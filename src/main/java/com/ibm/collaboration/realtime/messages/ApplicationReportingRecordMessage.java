/*
 * A MessageEvent under the code below that stores its two fields as the "resource" and
 * "description" properties and posts itself to the MessageProcessor singleton.
 */
package com.ibm.collaboration.realtime.messages;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

/**
 * A reporting record of the application (which resource, and a description), posted on the
 * client's event bus for whoever keeps the records.
 */
public class ApplicationReportingRecordMessage extends MessageEvent {

	public static final MessageEventCode ApplicationReportingRecord = new MessageEventCode("/app/reporting/record");

	public ApplicationReportingRecordMessage() {
		super(ApplicationReportingRecord);
	}

	public void setResource(String resource) {
		setProperty("resource", resource);
	}

	public void setDescription(String description) {
		setProperty("description", description);
	}

	public void post() {
		// The event object itself is queued, not a copy, so set both properties before post; a
		// change made afterwards may or may not be seen by listeners.
		MessageProcessor.getInstance().postMessageEvent(this);
	}
}
