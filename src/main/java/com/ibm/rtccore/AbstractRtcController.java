package com.ibm.rtccore;

import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the basic functionality of all RtcControllers, including
 * update delivery mechanisms and joined space bookkeeping.
 */
abstract public class AbstractRtcController implements RtcController {

	/**
	 * The logger for this class.
	 */
	protected static final Logger logger = Logger.getLogger(AbstractRtcController.class.getName());

	/**
	 * A map from space names to ContainerManager objects.
	 */
	private final Map containerManagersBySpacename = new HashMap();

	/**
	 * This controller's notification center.
	 */
	private final NotificationCenter notificationCenter;

	/**
	 * This controller's update encoder.
	 */
	private final UpdateEncoder updateEncoder;

	/**
	 * A map of joined spaces.
	 */
	private final Map joinedSpaces = new HashMap();

	/**
	 * A map of passwords by space names.
	 */
	private final Map passwordsBySpace = new HashMap();

	/**
	 * A flag indicating whether or not the controller is logged in.
	 */
	private boolean loggedIn = false;

	/**
	 * Constructor
	 * 
	 * @param notificationCenter The notification center to use in delivering cooked events.
	 * @param updateEncoder The encoder used to decode incoming updates.
	 */
	public AbstractRtcController(NotificationCenter notificationCenter, UpdateEncoder updateEncoder) {
		this.notificationCenter = notificationCenter;
		this.updateEncoder = updateEncoder;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtccore.RtcController#rejoin(java.lang.String, java.lang.String)
	 */
	public void rejoin(String spaceName, String password) {

		// first add the password to passwordsBySpace map
		passwordsBySpace.put(spaceName, password);

		// Now join a space
		getNotificationCenter().notify(this, RtcControllerEvent.JOINING_EVENT, spaceName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtccore.RtcController#join(java.lang.String, java.lang.String)
	 */
	public void join(String spaceName, String password) {

		// Join stores the password and flags the space so the next update applied to it is taken
		// as a full refresh; the joined-space map is not changed here.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(AbstractRtcController.class.getName(), "join", spaceName); //$NON-NLS-1$
		}

		// first add the password to passwordsBySpace map
		passwordsBySpace.put(spaceName, password);

		// force update of space by setting refreshNeeded flag in containerManager
		getContainerManagerForSpace(spaceName).setRefreshNeeded(true);
		
		// join to space
		getNotificationCenter().notify(this, RtcControllerEvent.JOINING_EVENT, spaceName);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(AbstractRtcController.class.getName(), "join"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtccore.RtcController#leave(java.lang.String)
	 */
	public void leave(String spaceName) {
		removeJoinedSpace(spaceName);
	}

	/**
	 * Executes a list of incoming updates.
	 * 
	 * @param updates The list of incoming updates to execute.
	 */
	protected void applyUpdates(List updates) {
		// Each update takes the lock on its own, so updates from another thread may run between
		// elements. Elements must be DefaultUpdate or the cast fails.
		Iterator it = updates.iterator();

		while (it.hasNext()) {
			DefaultUpdate update = (DefaultUpdate) it.next();
			applyUpdate(update);
		}
	}

	/**
	 * Executes an incoming update.
	 * 
	 * @param update The incoming update to execute.
	 */
	synchronized protected void applyUpdate(DefaultUpdate update) {
		ContainerManager containerManager = getContainerManagerForSpace(update.getSpaceName());

		// A flagged manager means the space was just joined, so this update is marked as a refresh
		// and taken whole, and the flag is cleared so later refreshes are compared with the
		// current state instead.
		if (containerManager.isRefreshNeeded()) {		
			update.setRefresh(true);
			containerManager.setRefreshNeeded(false);
		} else if (update.isRefresh()) {
			DefaultUpdate refUpdate = createRefreshUpdate(getContainerManagerForSpace(update.getSpaceName()));
			// Remove operations are added before duplicates are dropped, since dropping first
			// would strip the list operations that createRemoveOperations looks for and every
			// existing list value would look missing.
			createRemoveOperations(refUpdate, update);
			removeDuplicateListOperations(refUpdate, update);
		}

		// Operations run in list order, so remove operations appended above run after the update's
		// own operations.
		Iterator it = update.getOperations().iterator();

		while (it.hasNext()) {
			OperationMemento operation = (OperationMemento) it.next();
			getContainerManagerForSpace(update.getSpaceName()).applyOperation(operation);
		}
	}

	/**
	 * Adds "remove" operations to the normal update for any operation
	 * in the refresh update that does not have a corresponding op in the normal update.
	 * 
	 * @param refresh The refresh update whose operations are checked.
	 * @param update The normal update that may possibly get remove operations. 
	 */
	protected void createRemoveOperations(DefaultUpdate refresh, DefaultUpdate update) {
		Iterator it = new ArrayList(refresh.getOperations()).iterator();

		while (it.hasNext()) {
			OperationMemento op = (OperationMemento) it.next();
			String container = op.getContainerName();
			String field = op.getKey();
			String value = op.getValue();
			
			// Map entries match on container and key, list entries on container and value. For
			// example, if the current state holds key "a" in map "m" and the update has no
			// operation for m/a, a map remove for m/a is appended with the old value and
			// timestamp.
			if (op.getContainerType().equals("map")) { //$NON-NLS-1$
				if (!update.containsMapUpdate(container, field)) {
					OperationMemento removeOp = new OperationMemento(container, "map", "remove", field, value, op.getTimeStamp()); //$NON-NLS-1$ //$NON-NLS-2$
					update.addOperation(removeOp);
				}
			} else if (op.getContainerType().equals("list")) { //$NON-NLS-1$
				if (!update.containsListUpdate(container, value)) {
					OperationMemento removeOp = new OperationMemento(container, "list", "remove", field, value, op.getTimeStamp()); //$NON-NLS-1$ //$NON-NLS-2$
					update.addOperation(removeOp);
				}
			}
		}
	}

	/**
	 * Removes from the normal update any list operation that is also present in the refresh update.
	 * 
	 * @param refresh The refresh update whose list operations are checked.
	 * @param update The normal update from which duplicate list operations are removed. 
	 */
	protected void removeDuplicateListOperations(DefaultUpdate refresh, DefaultUpdate update) {
		Iterator it = new ArrayList(refresh.getOperations()).iterator();

		while (it.hasNext()) {
			OperationMemento op = (OperationMemento) it.next();
			String container = op.getContainerName();
			String value = op.getValue();
			
			if (op.getContainerType().equals("list")) { //$NON-NLS-1$
				update.removeListOperation(container, value);
			}
		}
	}

	/**
	 * Creates a refresh update containing all of the information in the passed ContainerManager.
	 * 
	 * @param containerManager
	 * 
	 * @return The refresh update that was created, or null if the manager still needs a refresh.
	 */
	synchronized protected DefaultUpdate createRefreshUpdate(ContainerManager containerManager) {
		// Null is returned while the manager still awaits a refresh; deliverUpdate(Update) skips
		// null, so refresh then sends nothing.
		DefaultUpdate update = null;

		if (!containerManager.isRefreshNeeded()) {
			update = new DefaultUpdate(containerManager.getSpaceName());		
			update.setRefresh(true);
			containerManager.addListOperations(update);
			containerManager.addMapOperations(update);
		}

		return update;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtccore.RtcController#refresh(java.lang.String)
	 */
	public void refresh(String spaceName) {
		deliverUpdate(createRefreshUpdate(getContainerManagerForSpace(spaceName)));
	}

	/**
	 * Delivers an RTC encoded update.
	 * 
	 * @param updateText The encoded update to deliver (sends to registered notification center listeners).
	 * 
	 * @throws IOException Thrown in the event that the updateText cannot be decoded properly.
	 */
	protected void deliverUpdate(String updateText) throws IOException {
		// Updates are applied to container state before listeners hear of them, so listeners see
		// state that already includes each update. A decode failure throws before anything is
		// applied.
		List updates = updateEncoder.decode(updateText);

		applyUpdates(updates);
		deliverUpdates(updates);
	}

	/**
	 * Delivers a List of updates. (Sends each update to registered notification center listeners.)
	 */
	protected void deliverUpdates(List updates) {
		Iterator it = updates.iterator();

		while (it.hasNext()) {
			DefaultUpdate update = (DefaultUpdate) it.next();
			deliverUpdate(update);
		}
	}

	/**
	 * Delivers an update wrapped in a RtcControllerEvent.
	 * 
	 * @param update The update to deliver (sends to registered notification center listeners).
	 */
	protected void deliverUpdate(Update update) {
		if (update != null) {
			logger.info(update.toString());
			logger.finer("deliverUpdate - " + System.currentTimeMillis()); //$NON-NLS-1$
			getNotificationCenter().notify(this, RtcControllerEvent.UPDATE_EVENT, new RtcControllerEvent(update));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rtccore.RtcController#getNotificationCenter()
	 */
	public NotificationCenter getNotificationCenter() {
		return notificationCenter;
	}

	/**
	 * Builds a ContainerManager for a given space, or returns the existing one if one has already been created.
	 * 
	 * @param spaceName the space name for which to return a ContainerManager.
	 * 
	 * @return the ContainerManager for the given space.
	 */
	public synchronized ContainerManager getContainerManagerForSpace(String spaceName) {
		// A manager is created on first lookup for any name, joined or not, and kept for the life
		// of this controller; the lock keeps it to one manager per name.
		ContainerManager containerManager = (ContainerManager) containerManagersBySpacename.get(spaceName);

		if (containerManager == null) {
			containerManager = new ContainerManager(spaceName);
			containerManagersBySpacename.put(spaceName, containerManager);
		}

		return containerManager;
	}

	/**
	 * Requests an update from the server.
	 */
	abstract protected void getUpdate();
	
	/**
	 * Adds a space to the joined spaces bookkeeping map.
	 * 
	 * @param spaceName The space name to add.
	 */
	protected synchronized void addJoinedSpace(String spaceName) {
		if (joinedSpaces.get(spaceName) == null) {
			joinedSpaces.put(spaceName, spaceName);
		}
		
		// Only going from zero to one joined space starts updates; re-adding the only joined space
		// also reaches this call again.
		if (getJoinedSpaceCount() == 1) {
			// start receiving updates once the first space is joined
			getUpdate();
		}
	}

	/**
	 * Removes a space from the joined spaces bookkeeping map.
	 * 
	 * @param spaceName The space name to remove.
	 */
	protected synchronized void removeJoinedSpace(String spaceName) {
		joinedSpaces.remove(spaceName);
		// The leave event is sent whether or not the space was joined, and listeners run while
		// this controller's lock is held.
		setJoined(spaceName, false, null);
	}
	
	/**
	 * Removes all spaces from the joined space bookkeeping map.
	 */
	protected synchronized void clearJoinedSpaces() {
		joinedSpaces.clear();
	}
	
	/**
	 * Returns the number of joined spaces.
	 * 
	 * @return The number of joined spaces.
	 */
	protected synchronized int getJoinedSpaceCount() {
		return joinedSpaces.size();
	}

	/**
	 * Returns whether or not a given space is in the joined space bookkeeping map.
	 * 
	 * @param spaceName The space name to check.
	 * 
	 * @return Whether or not a given space is in the joined space bookkeeping map (true or false).
	 */
	protected synchronized boolean isJoined(String spaceName) {
		if (joinedSpaces.get(spaceName) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Sends a RtcControllerEvent.JOINED_EVENT or a RtcControllerEvent.LEAVE_EVENT event, depending on value of state.
	 * 
	 * @param spaceName The name of the space for which to send the event.
	 * 
	 * @param state Whether to send a RtcControllerEvent.JOINED_EVENT event or a RtcControllerEvent.LEAVE_EVENT event.
	 * 
	 * @param userInfo Optional user information sent with the joined event instead of the space name.
	 */
	protected void setJoined(String spaceName, boolean state, UserInfoObject userInfo) {
		if (state) {
			if (userInfo == null) {
				// Joined events use the space name as sender, unlike joining and leave events, so
				// listeners must register on the space name or for all senders.
				getNotificationCenter().notify(spaceName, RtcControllerEvent.JOINED_EVENT, spaceName);
			} else {
				getNotificationCenter().notify(spaceName, RtcControllerEvent.JOINED_EVENT, userInfo);
			}
		} else {
			getNotificationCenter().notify(this, RtcControllerEvent.LEAVE_EVENT, spaceName);
		}
	}

	/**
	 * Utility method to URL-encode a string. This method protects us from an encoding exception.
	 * 
	 * @param input The string to encode.
	 * 
	 * @return The URL-encoded string.
	 */
	static protected String urlEncode(String input) {
		String encoding = "UTF-8"; //$NON-NLS-1$
		String output = null;

		if (input == null) {
			return output;
		}

		try {
			// UTF-8 is required of every Java platform, so the catch is not expected to run.
			// Example: "a b+c" encodes to "a+b%2Bc" and becomes "a%20b%2Bc"; a literal plus is
			// already %2B, so only spaces change.
			output = URLEncoder.encode(input, encoding);
		} catch (UnsupportedEncodingException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		// URLEncoder encodes spaces as '+', replace them with '%20'
		output = output.replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
		return output;
	}

	/**
	 * Appends the password of the given space to a given URL string
	 */
	protected String appendSpacePasswordToUrl(String url, String spaceName) {
		String password = (String) passwordsBySpace.get(spaceName);
		// A null or empty password leaves the URL unchanged. The URL must already carry a query
		// string since "&" is appended; password "p w" adds "&password=p%20w".
		if (password != null && !password.equals("")) { //$NON-NLS-1$
			url += "&password=" + urlEncode(password); //$NON-NLS-1$
		}

		return url;
	}
	
    /**
     * Determines if we have a valid session
     */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Sets whether we have a valid session
	 * @param loggedIn the login state.
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
