/*
 * Sends app-share messages through a servlet connection, but only while a started flag is set.
 * init sets the flag, and destroy and disconnect clear it. sendMessage passes "stopHosting"
 * messages to deleteMessage and all other messages to postMessage. A send failure is turned into a
 * disconnect instead of reaching the caller. sharingStarted hands a statistic tracker to the
 * servlet connection. The flag is read and written under this object's lock, so the thread that
 * sends and the thread that shuts down see the same value.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewerPullConnection extends ASConnection {
	
	private final ServletConnection httpConnection;
	private boolean isStarted = false;

	private final static Logger logger = Logger.getLogger(ViewerPullConnection.class.getName());
	
	public ViewerPullConnection(Transport transport, ServletConnection httpConnection, 
			String transportId, Properties props) {
		super(transport);
		this.httpConnection = httpConnection;
	}
	
	public void init() throws IOException {
		super.init();
		setStarted(true);
	}
	
	public void destroy() {
		super.destroy();
		setStarted(false);
	}
	
	private void stop() {
		setStarted(false);
	}
	
	public void sharingStarted(Properties props) {
		super.sharingStarted(props);
		// The value is cast without a check, so anything other than a StatisticTracker stored
		// under this key throws ClassCastException.
		if (props.containsKey("statisticTracker")) {
			StatisticTracker tracker = (StatisticTracker) props.get("statisticTracker");
			this.httpConnection.setStatisticTracker(tracker);
		}
	}
	
	public void sendMessage(Message msg) throws IOException {
		// After disconnect or destroy, messages are dropped silently and nothing is thrown.
		if (this.isStarted()) {
			try {
				if (msg.getMessageType().equals("stopHosting")) {
					this.httpConnection.deleteMessage(msg);
				} else {
					this.httpConnection.postMessage(msg);
				}
			} catch (AuthenticationRequiredException e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("AuthenticationRequiredException - sendMessage--Authentication Failed -- probably got an LTPA token timeout");
				// Dont keep retrying, blow up now
				this.disconnect(401);
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("IOException - sendMessage--IO Exception sending message;Disconnecting after retries.");
				// Any other I/O failure disconnects with reason -1, and the exception is not
				// rethrown.
				this.disconnect(-1);
			}
		}
	}
	
	public void disconnect(int reason) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(ViewerPullConnection.class.getName(), "disconnect", reason);
		}
				
		// The flag is cleared before the superclass disconnect runs, so sends made during or after
		// the disconnect are dropped.
		stop();
		super.disconnect(reason);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(ViewerPullConnection.class.getName(), "disconnect");
		}
	}
	
	private synchronized boolean isStarted() {
		return this.isStarted;
	}
	
	private synchronized void setStarted(boolean value) {
		this.isStarted = value;
	}
	
	
}
