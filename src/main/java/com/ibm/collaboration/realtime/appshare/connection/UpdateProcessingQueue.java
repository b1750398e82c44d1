package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.message.ImageDataMessage;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.rtc.meetings.appshare.statistics.StatisticTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends queued screen updates and mouse updates to the connection on one low-priority worker
 * thread. On a transactional connection, image batches wait for a commit from the client. A
 * bandwidth cap can throttle sending.
 */
public class UpdateProcessingQueue implements Runnable {

	protected static final Logger logger = Logger.getLogger(UpdateProcessingQueue.class.getName());	
	
	private final static int QUEUE_SIZE = 32;	
	private final static String THREAD_NAME = "ASUpdateProcessingQueue";
	
	/** The current image ID of each sub-image, indexed by row * columnCount + column */
	protected Vector <String> currentImageIDs = null;	
		
	/** The list of updates associated with this packet */
	protected List <Update> updateQueue = new ArrayList<Update>(QUEUE_SIZE);
	
	/** The pending mouse update, if any */
	private Update currentMouseEvent = null;
	
	/** Tracks whether or not this instance is running */
	private boolean active = false;				
	
	/** Indicates whether or not the client has supplied an acknowledgement from the last
	 *  received image data. */
	private boolean awaitingTransactionCommit = true;
				
	/** Indicates whether or not the client supports guaranteed delivery and uses
	 *	the 2-phase commit protocol, in which case the flowControl method invokes
	 *	notifies this object of the completion of the update sequence.*/
	private final boolean supportsTransactions;		
	
	/** Keeps track of the update packet context details */
	private final UpdateContext updateContext;
	
	/** Used to generate unique image IDs */
	private static int imageIDSeed = 0;

	/** The connection used to send the update messages */		
	private ASConnection connection = null;		
	
	private Thread thread = null;
	
	private boolean shouldTrackStats = false;
	
	private StatisticTracker statTracker = null;
	private int bandwidthCap = 0;
	private int totalOutstanding = 0;
	private Timer bandwidthTimer = null;
	
	/**
	 * Sets up one image ID slot per sub-image, in row-major order. For example, 4 rows by 5
	 * columns gives 20 slots, and row 2, column 3 maps to index 13.
	 */
	public UpdateProcessingQueue(boolean transactionalConnection, UpdateContext context) {	
		super();
		updateContext = context;
		supportsTransactions = transactionalConnection;
		int imageCount = context.getRowCount() * context.getColumnCount();
		currentImageIDs = new Vector<String>(imageCount);
		// populate zeroed image IDs			
		for(int i = 0; i < imageCount; i++)
			currentImageIDs.add(i, "");		
	}
	
	/**
	 * A cap of 0 or less turns bandwidth throttling off. Active is set before the thread starts so
	 * that run() does not exit at once.
	 */
	public void start(int cap) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Starting UpdateProcessingQueue with Bandwidth Cap=" + cap);
		
		bandwidthCap = cap;
		thread = new Thread(this, THREAD_NAME);
		thread.setPriority(Thread.MIN_PRIORITY);
		setActive(true);
		thread.start();
	}
	
	/**
	 * Clears the queue and wakes the worker. The worker leaves its loop at the next check of
	 * isActive().
	 */
	public void stop() {
		setActive(false);
	}
	
	public void setStatisticTracker(StatisticTracker statTracker) {
		this.shouldTrackStats = true;
		this.statTracker = statTracker;
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	/**
	 * Returns false before start(). After an IOException in run(), active stays true, so this is
	 * the only sign that the thread has ended.
	 */
	public boolean isQueueThreadAlive() {
		boolean isAlive = false;
		if (null != thread)
			isAlive = thread.isAlive();
		return isAlive;
	}
	
	/**
	 * notifyAll wakes the worker from its timed wait so it sees the new state at once.
	 */
	private synchronized void setActive(boolean value) {
		active = value;
		if (!value)
			updateQueue.clear();
		notifyAll();
	}	
			
	/**
	 * Queues the new update, replacing any queued update for the same sub-image
	 * while keeping the replaced update's timestamp.
	 * @param update The update to queue
	 */
	public synchronized void queueUpdate(Update update) {

		// first need to scan queue and remove any update at the same position
		
		long origTS = 0;
		int row = update.getRow();
		int col = update.getColumn();
		// Each sub-image holds at most one queued update, so this loop stops at the first match.
		for(Iterator <Update> it = updateQueue.iterator(); it.hasNext();) {
			Update current = it.next();
			if ((current.getRow() == row) && (current.getColumn() == col)) {
				origTS = current.getTimeStamp();
				it.remove();
				break;
			}
		}
		// A replaced update whose timestamp is 0 is treated as if nothing was replaced. The
		// original timestamp is kept so the update's age counts from the first change still
		// pending.
		if (origTS != 0) {
			// Track global stat here namely that we had to replace one
			// in the queue.
			if (shouldTrackStats)
				statTracker.postUpdate("updateQueueReplaceCount", 1);
			update.setTimeStamp(origTS);
		}
		
		updateQueue.add(update);
		notifyAll();
	}
	
	/**
	 * Only the latest mouse event is kept. A position-only event (no keyframe bytes) that arrives
	 * after a pending event with keyframe bytes keeps those bytes and takes the new coordinates,
	 * so the keyframe is not lost.
	 */
	public synchronized void queueMouseUpdate(Update currentMouseEvent) {
		
		
		// check if currentMouseEvent has keyFrameBytes.  if it does not, and the existing mouse event does, then
		// we want to keep the old mouse event, but just add in the new (x,y) coordinates
		if (this.currentMouseEvent != null && this.currentMouseEvent.getKeyframeBytes() != null &&
				currentMouseEvent.getKeyframeBytes() == null) {
			this.currentMouseEvent = new Update(this.currentMouseEvent.getKeyframeBytes(), currentMouseEvent.getX(), currentMouseEvent.getY(), currentMouseEvent.getId());
		} else {
			this.currentMouseEvent = currentMouseEvent;
		}
		notifyAll();
	}
	
	/**
	 * The message is built and the pending event cleared under the lock. Sending happens outside
	 * the lock so that threads queueing updates are not blocked during network I/O.
	 */
	private void processMouseUpdate() throws IOException {
		MouseUpdateMessage message = null;
		synchronized (this) {
			if (currentMouseEvent != null) {
				// Create the message within the synchronized block; it is sent outside of it
				message = new MouseUpdateMessage(updateContext.getUserID(),
						updateContext.getMeetingID(),
						updateContext.getSessionID(),
						currentMouseEvent.getX(),
						currentMouseEvent.getY(),
						currentMouseEvent.getId(),
						currentMouseEvent.getKeyframeBytes());
				currentMouseEvent = null;
			}
		}
		if (message != null)
			connection.sendMessage(message);
	}
	
	/**
	 * Checks whether we are waiting for the getFrameSize transaction commit.
	 * If the connection does not support transactions, this will always return false.
	 * 
	 * @return Whether we're awaiting the transaction commit; always false if
	 * the connection does not support guaranteed delivery.
	 */
	private synchronized boolean waitingForCommit() {
		boolean awaitingCommit = false;
		if (supportsTransactions)
			awaitingCommit = awaitingTransactionCommit;
		return awaitingCommit;
	}
	
	/**
	 * Indicates that the transaction commit was received and we can continue
	 * processing image updates.
	 */
	public synchronized void transactionCommitOccured() {
		awaitingTransactionCommit = false;
		notifyAll();
	}
		
	/**
	 * Returns the current image ID for the specified sub-image.
	 * @param row The row of the sub-image
	 * @param col The column of the sub-image
	 * @return The current image ID associated with this sub-image
	 */
	private synchronized String getCurrentImageID(int row, int col) {
		String id = currentImageIDs.get(row * updateContext.getColumnCount() + col);	
		return id;
	}
	
	/**
	 * Sets the sub-image with the specified ID.  The array is one-dimensional
	 * vector which is implicitly managed by this method.
	 * @param row The row of the sub-image
	 * @param col The column of the sub-image
	 * @param imageID the ID of the new sub-image
	 */
	private synchronized void setImageID(int row, int col, String imageID) {
		int index = row * updateContext.getColumnCount() + col;
		currentImageIDs.setElementAt(imageID, index);
	}
		
	/**
	 * Processes the list of updates
	 */	
	private void processUpdates(List <Update> queue) throws IOException {	
		List <Update> processList = null;
		if ((queue == null) || queue.isEmpty())
			return;
		
		ServerImageUpdateMessage msg = null;
		int count = 0;
		String runningImageIDs = null;
		
		// we must process the sub-images sequentially since the second
		// level image IDs are created from the previous ones.
		msg = new ServerImageUpdateMessage(updateContext.getUserID(),
				updateContext.getMeetingID(), updateContext.getSessionID());
		runningImageIDs = null;
		for(Iterator <Update> it = queue.iterator(); it.hasNext(); ) {
			Update current = it.next();
			String prevID = "";
			String nextID = null;
			prevID = getCurrentImageID(current.getRow(), current.getColumn());
			nextID = getNewImageID(current.getRow(), current.getColumn());
							
			msg.add(new ImageDataMessage(updateContext.getUserID(),
					updateContext.getMeetingID(), current.getX(), current.getY(), current.getRow(),
					current.getColumn(), nextID, prevID, current.getTimeStamp(),
					current.getSequenceNumber(), current.getKeyframeBytes()));
			// update our local ID cache						
			setImageID(current.getRow(), current.getColumn(), nextID);						
			count++;
		}
		// broadcast this as a single message
		if (isActive()) {
			if (shouldTrackStats)
				statTracker.postUpdate("updateQueueImageCount", count);
			
			// The batch's size counts against the cap before it is sent.
			if (bandwidthCap > 0)
				checkForPauseNeeded(msg);
			connection.sendMessage(msg);
		}
	}
	
	/**
	 * Adds the size of the message to the total number of bytes outstanding and
	 * waits until the outstanding total drops to the bandwidth cap.  The total is
	 * reduced periodically by the bandwidth timer task.
	 * 
	 * @param msg The message about to be sent
	 */
	private synchronized void checkForPauseNeeded(ServerImageUpdateMessage msg) {
		int msgSize = msg.getMessageSize();
		totalOutstanding += msgSize;
		
		while (totalOutstanding > bandwidthCap) {
			try {
				wait(500);
			} catch (Throwable t) {
			}
		}
	}
		
	/**
	 * The timer is a daemon and ticks once per second, so the cap is in message-size units per
	 * second. The finally block cancels it however the loop ends.
	 */
	public void run() {
		List <Update> captureList = null;
		if (bandwidthCap > 0) {
			bandwidthTimer = new Timer("Server Bandwidth Timer", true);
			BandwidthTimerTask runner = new BandwidthTimerTask();
			bandwidthTimer.scheduleAtFixedRate(runner, 1 * 1000, 1 * 1000);
		}
		try {
			while(isActive()) {
				captureList = null;
				synchronized(this) {
					// A viewer that does not issue getFrameSize calls will never have the transaction
					// commit cleared, by which it means we must process the update list if it has
					// updates
					while((updateQueue.isEmpty() || waitingForCommit()) && (currentMouseEvent == null) && isActive())
						wait(1000);
					// The whole queue is swapped for a fresh list, so processUpdates can walk it
					// without the lock while new updates collect in the new list.
					if (!updateQueue.isEmpty() && !waitingForCommit()) {
						// We'll wait for the next transaction commit before processing
						// the queue again.
						awaitingTransactionCommit = true;
					
						captureList = updateQueue;
						updateQueue = new ArrayList<Update>(QUEUE_SIZE);		
					}
				}				
				
				processUpdates(captureList);
				processMouseUpdate();				
			}
		} catch(InterruptedException e) {
			// we aborted the update thread
			stop();
		} catch (IOException e){
			logger.log(Level.INFO, "run(): Error processing screen updates -- thread stopped", e);
		} finally {
			if (bandwidthTimer != null)
				bandwidthTimer.cancel();
		}
	}	
	
	/**
	 * Creates a new, unique, image ID for the specified sub-image
	 * @param row	The row of the sub-image
	 * @param col	The column of the sub-image
	 * @return The new image ID
	 */
	private String getNewImageID(int row, int col) {				
		// IDs take the form row_col_seed. For example, row 2, column 3 with seed 17 gives
		// "2_3_17". The seed only increases, so IDs are not reused.
		StringBuffer nextID = new StringBuffer(32);
		synchronized (this) {
			nextID.append(row);
			nextID.append("_");			
			nextID.append(col);
			nextID.append("_");
			nextID.append(imageIDSeed++);
		}
		return nextID.toString();
	}
	
	/**
	 * Returns a list of the image IDs that are associated with the current
	 * screen.
	 * @return The list of image IDs
	 */
	public synchronized Vector <String> getCurrentImageIDs() {
		return currentImageIDs;
	}
	
	/**
	 * Assigns the host connection for delivering update messages.
	 * @param connection The connection used to send the updates
	 */
	public void setConnection(ASConnection connection) {
		this.connection = connection;
	}
	
	private class BandwidthTimerTask extends TimerTask {
		
		/**
		 * Periodically reduces the number of outstanding bytes by the bandwidth cap,
		 * so that updates are not pushed faster than the cap allows.
		 */
		public void run() {
			// Subtracts one cap's worth per tick and never lets the total drop below zero.
			synchronized(UpdateProcessingQueue.this) {
				if (totalOutstanding > 0) {
					totalOutstanding -= bandwidthCap;
				}
				if (totalOutstanding < 0) {
					totalOutstanding = 0;
				}
			}
		}
	}
}
