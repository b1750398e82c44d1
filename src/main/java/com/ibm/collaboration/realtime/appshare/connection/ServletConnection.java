/*
 * The host's outgoing side through the meeting server: messages are posted to the share servlet
 * and deleted from it, and the traffic is counted by the tracker set on the connection.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;

/**
 * HTTP link to the meeting server's share servlet, from which viewers pull the messages.
 */
public interface ServletConnection {
	void postMessage(Message msg) throws IOException;

	void deleteMessage(Message msg) throws IOException;

	void setStatisticTracker(StatisticTracker tracker);
}
