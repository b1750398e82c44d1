/*
 * Connects a Transport to the sharing session. Outgoing messages are encoded as XML and sent as
 * bytes. Incoming bytes are decoded and delivered to every subscribed listener, and transport
 * disconnects go to the single ConnectionListener. Host updates pass through sendUpdate into an
 * UpdateProcessingQueue. That queue is created by the first host-started update, using the
 * statistic tracker and bandwidth cap that sharingStarted stored earlier. sharingStarted must
 * therefore precede that update to take effect, and the update must come before any other update
 * type or before sharingStopped, which use the queue.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.PropertyKeys;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.MessageCodec;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.spi.Transport;
import com.ibm.collaboration.realtime.appshare.spi.TransportListener;
import com.ibm.rtc.meetings.appshare.statistics.Statistic;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASConnection implements Connection, TransportListener {
	private Vector listenerList = new Vector(4);
	private ConnectionListener connectionListener = null;
	private final Transport transport;

	private UpdateProcessingQueue updateProcessingQueue = null;
	private UpdateContext updateContext = null;

	private boolean supportsTrans = false;

	private StatisticTracker statTracker = null;
	private boolean shouldTrackStats = false;

	private int bandwidthCap = 0;

	protected static final Logger logger =
		Logger.getLogger(ASConnection.class.getName());

	/**
	 * Leaves transport null, so init, sendMessage and destroy are usable only when a subclass
	 * overrides them, as AbstractDelegateConnection does.
	 */
	public ASConnection() {
		transport = null;
	}

	public ASConnection(Transport transport) {
		this.transport = transport;
		transport.addTransportListener(this);
	}

	public void addMessageListener(Object subscriber) {
		synchronized (this) {
			getListenerList().addElement(subscriber);
		}
	}

	public void removeMessageListener(Object subscriber) {
		synchronized (this) {
			getListenerList().removeElement(subscriber);
		}
	}

	public synchronized ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public synchronized void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	public void init() throws IOException {
		transport.init();
	}

	public void sendMessage(Message msg) throws IOException {
		String xmlRepresentaion = MessageCodec.getXmlCodec().encode(msg);
		// getBytes uses the platform default charset, so the receiving side must decode with the
		// same one.
		byte[] buffer = xmlRepresentaion.getBytes(); 
		transport.sendData(buffer);
	}

	public void sharingStarted(Properties startupProps)
	{
		if(startupProps.containsKey(PropertyKeys.STATISTIC_TRACKER)) {
			// Both statistics are registered once per sharingStarted call, and the tracker is
			// handed to every queue built afterwards.
			this.statTracker = 
				(StatisticTracker)startupProps.get(PropertyKeys.STATISTIC_TRACKER);
			this.shouldTrackStats = true;

			Statistic updateReplaceCount = 
				new Statistic("updateQueueReplaceCount", 
					"Update Queue Entry Replacement Count");

			Statistic imageCount = 
				new Statistic("updateQueueImageCount", 
							  "Update Queue Image Per Update Count");

			statTracker.registerStatistic(updateReplaceCount);
			statTracker.registerStatistic(imageCount);
		}
		
		if(startupProps.containsKey(PropertyKeys.PERF_MAX_BANDWIDTH)) {
		    // The value must be an Integer, otherwise the cast fails. It becomes the start
		    // argument of each new queue.
		    this.bandwidthCap = 
		        (Integer)startupProps.get(PropertyKeys.PERF_MAX_BANDWIDTH);
		}
	}

	public void sharingStopped(boolean keepToolbar)
	{
		if (logger.isLoggable(Level.FINER)) 
		{
			logger.entering(ASConnection.class.getName(), "sharingStopped",
							Boolean.valueOf(keepToolbar));
		}

		// The queue is stopped before the optional StopHostingMessage is sent. The message is
		// built from the context of the last host-started update.
		updateProcessingQueue.stop();

		if (keepToolbar)
		{
			StopHostingMessage shMsg = 
				new StopHostingMessage(updateContext.getUserID(),
									   updateContext.getMeetingID(),
									   updateContext.getSessionID());
			
			try {
				sendMessage(shMsg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (logger.isLoggable(Level.FINER)) 
		{
			logger.exiting(ASConnection.class.getName(), "sharingStopped");
		}
	}

	protected void fireMessage(Message msg, String fromID) {
		if (msg != null) {
			Vector listeners = null;

			synchronized (this) {
				// Delivery works on a copy taken under the lock, so listeners can subscribe or
				// unsubscribe during delivery without disturbing this loop.
				listeners = (Vector) getListenerList().clone();
			}

			/* deliver message */
			Object listener = null;
			for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
				listener = e.nextElement();
				try {
					/*
					* dispatch the msg, via calls like:
					* ml.onX(this, (XMessage)msg);
					*/
					msg.deliver(listener, fromID);
				} catch (Exception ex) {
					// A listener that throws is logged and skipped, so the remaining listeners
					// still receive the message.
					logger.fine("fireMessage-- caught exception <" +
						ex.getMessage() + "> while delivering message.  Continuing.");
				}
			}
		}
	}

	protected void fireDisconnectEvent(int reason) {
		if (logger.isLoggable(Level.FINER)) 
		{
			logger.entering(ASConnection.class.getName(),
							"fireDisconnectEvent", Integer.valueOf(reason));
		}

		// The listener is read through the synchronized getter, and disconnect is called outside
		// that lock.
		ConnectionListener listener = getConnectionListener();
		if (listener != null) 
		{
			if (logger.isLoggable(Level.FINE)) 
			{
				logger.fine("Calling disconnect on Connection Listener with Reason: " +
							reason);
			}

			listener.disconnect(reason);
		}

		if (logger.isLoggable(Level.FINER)) 
		{
			logger.exiting(ASConnection.class.getName(), "fireDisconnectEvent");
		}
	}

	public void deliverData(byte[] data, String fromID) throws MessageFormatException
	{
		fireMessage(MessageCodec.getXmlCodec().decode(data), fromID);
	}

	public void disconnected(int reason)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("ASConnection::disconnected (" + reason + ")");
		}

		fireDisconnectEvent(reason);
	}

	public Vector getListenerList() {
		return listenerList;
	}

	public void destroy() {
		transport.destroy();

		synchronized(this) {
			if (getListenerList() != null) {
				getListenerList().removeAllElements();
			}
		}
	}

	public void disconnect(int reason)
	{
		fireDisconnectEvent(reason);
	}

	private void handleHostUpdate(Update dataUpdate) {
		if (updateContext == null) {
			// The first host-started update fixes supportsTrans for the rest of this connection's
			// life, and later updates reuse it.
			updateContext = dataUpdate.getContext();
			supportsTrans = updateContext.isTransactionSupported();

			updateProcessingQueue = 
				new UpdateProcessingQueue(supportsTrans, updateContext);

			updateProcessingQueue.setConnection(this);

			if(shouldTrackStats) {
				updateProcessingQueue.setStatisticTracker(statTracker);
			}

			updateProcessingQueue.start(bandwidthCap);
		} else {
			// On a later host-started update the old queue is always stopped. A replacement is
			// built only when the new share width and height are both positive. Otherwise the
			// stopped queue stays in place.
			updateProcessingQueue.stop();
			updateContext = dataUpdate.getContext();
			if (updateContext.getShareHeight() > 0 
				&& updateContext.getShareWidth() > 0) {
				updateProcessingQueue = 
					new UpdateProcessingQueue(supportsTrans, updateContext);

				updateProcessingQueue.setConnection(this);

				if(shouldTrackStats) {
					updateProcessingQueue.setStatisticTracker(statTracker);
				}

				updateProcessingQueue.start(bandwidthCap);
			}

		}
	}

	public void sendUpdate(Update appUpdate) throws IOException 
	{
		// update types: 4 transaction commit, 1 image data, 6 host started, 2 mouse
		if (appUpdate.getType() == 4) {
			// Types 4, 1 and 2 all use updateProcessingQueue, so each needs an earlier type 6
			// update.
			updateProcessingQueue.transactionCommitOccured();
		} else if (appUpdate.getType() == 1) {
			// Image updates without keyframe bytes are dropped. Those that are kept are stamped
			// with the current context before queuing.
			if (appUpdate.getKeyframeBytes() != null) {
				appUpdate.setContext(updateContext);
				updateProcessingQueue.queueUpdate(appUpdate);
			}
		} else if (appUpdate.getType() == 6) {
			// The queue is set up or replaced first, so the HostInformationMessage below reports
			// the new context's size, grid and the image IDs of the queue now in place.
			handleHostUpdate(appUpdate);
			HostInformationMessage infoMsg = 
				new HostInformationMessage(updateContext.getUserID(),
										   updateContext.getMeetingID(),
										   updateContext.getSessionID(),
										   updateContext.getShareWidth(),
										   updateContext.getShareHeight(),
										   updateContext.getRowCount(),
										   updateContext.getColumnCount(),
										   updateProcessingQueue.getCurrentImageIDs());
			sendMessage(infoMsg);
		} else if (appUpdate.getType() == 2) {
			updateProcessingQueue.queueMouseUpdate(appUpdate);
		}
	}
}
