/*
 * Connects the client to one persistent chat space on a real-time server and turns the server's
 * shared-state updates into chat-window MessageEvents. The constructor builds notification
 * adapters, join() registers them, creates an UpdateAdapter and asks the HTTP controller to join,
 * and leave() unregisters them and calls destroy() once the static count of joined spaces drops to
 * zero. Updates are held in a buffer until processBufferedUpdates runs. After that, processUpdate
 * reads the CHAT, UserMap, docMap and chatErrorChannel containers and posts events through
 * MessageProcessor, mostly from background Jobs. A lost connection triggers either a reconnect Job
 * with stepped delays or a rejoin on the next community login, and file upload and delete run as
 * Jobs sending HTTP requests to DocumentShare.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.bcs.util.UserNameResolver;
import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ShowHideEmoticonsJob;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.persistentchat.strings.Messages;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.UpdateAdapter;
import com.ibm.rtccore.UserInfoObject;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * One instance per space. The expected call order is: construct, optionally setSpacePassword,
 * join, then processBufferedUpdates once history is shown, and finally leave. Connection-loss
 * handling moves the instance between joined, reconnecting and waiting-for-login states.
 */
public class RtcRoomAdapter {

	/**
	 * Every message in this class is logged only when its level is enabled, so building the
	 * strings costs nothing otherwise.
	 */
	private static final Logger logger = Logger.getLogger(RtcRoomAdapter.class.getName());
	
	/**
	 * Set by join and cleared by destroy. While it is null, leave does nothing beyond its listener
	 * and job cleanup.
	 */
	private NotificationCenter notificationCenter;
	/**
	 * Static, so it is shared by every room. join adds one, and leave subtracts one only when a
	 * notification center is present; destroy runs when the count reaches zero or below.
	 */
	private static int spaces = 0; // number of joined spaces
	/**
	 * Rebuilt on every join. leave removes it from the notification center under the "Update"
	 * type, while destroy does not touch it.
	 */
	private UpdateAdapter updateAdapter;

	/**
	 * Used to filter notifications that carry a room name, and forms part of the DocumentShare and
	 * file-list event paths.
	 */
	private String spaceName = null;
	private NotificationAdapter joinedAdapter = null;
	private NotificationAdapter joinErrorAdapter = null;
	private NotificationAdapter errorAdapter = null;
	private NotificationAdapter updateErrorAdapter = null;
	private NotificationAdapter securityAdapter = null;
	private NotificationAdapter loginAdapter = null;

	/**
	 * Becomes true on the first Joined notification for this space, which is also when the chat
	 * window opens. An UpdateError with code 0 clears it, so the next Joined opens the window
	 * again.
	 */
	private boolean joined = false;
	/**
	 * Raised by every rejoin and reset by Joined. The password prompt switches to its
	 * incorrect-password wording once this is 1 or more.
	 */
	private int rejoinAttempts = 0;
	/**
	 * Created lazily by bufferUpdate and also used as the lock shared by bufferUpdate and
	 * processBufferedUpdates.
	 */
	private ArrayList bufferedUpdates = null;

	/**
	 * Only the direct path in rejoin reads this. join uses the password returned by
	 * PersistentChatUtil.retrievePassword instead.
	 */
	private String password = null;
	private String displayName;

	/**
	 * Set when the community connection is down at the moment of logout or connection loss.
	 * communityLoginEvent clears it after it performs the deferred rejoin.
	 */
	private boolean rejoinUponLogin = false;
	/**
	 * Starts from the plugin's current login state and is then kept up to date by the community
	 * login and logout callbacks.
	 */
	private boolean stConnected = ExtPersistentChatPlugin.isLoggedIn();

	/**
	 * True while the reconnect Job owns retrying. A JoinError then schedules the next retry
	 * instead of showing a dialog, and a later community login does not rejoin a second time.
	 */
	private boolean reconnecting = false;
	// in seconds
	private long[] reconnectIntervals = { 10, 20, 60, 60, 60, 120, 300 };
	/**
	 * Index of the next delay to use. runReconnectionJob advances it after each schedule, and
	 * Joined resets it to 0.
	 */
	private int intervalIndex = 0;

	/**
	 * The upload's sendData loop checks this between chunks. It is cleared once a listener has
	 * been told about the cancellation.
	 */
	private boolean cancelUpload = false;

	// updates are buffered until processBufferedUpdates is called
	private boolean bufferUpdates = true;

	/**
	 * Set by leave once the adapters are unregistered, so that rejoin goes through the full join
	 * and registers them again.
	 */
	private boolean removedListeners = false;
	/**
	 * Timestamp in milliseconds of the newest item processed, or -1 for none. Live updates pass it
	 * to processUpdate so that items at or before it are skipped.
	 */
	private long lastUpdateTime = -1;

	/**
	 * Lets one system message from the server user through even when it falls behind the timestamp
	 * filter.
	 */
	private boolean	showFirstSysText = true;

	// for controlling maximum number of post message events at a single time	
	private int postMessageCount = 0;
	// maximum number of messages posted per batch
	private static final int POST_MESSAGE_BATCH_SIZE = 15;
	// the delay between successive batches of 15 messages
	private static final int POST_MESSAGE_BATCH_DELAY = 2000; // milliseconds		
	/**
	 * Static, so every room shares one queue and one batch thread. postMessage creates it on first
	 * overflow.
	 */
	private static PostMessageBatchTrigger pmTrigger = null;

	/**
	 * Its only step is rejoin. The constructor marks it as a system Job, which keeps it out of the
	 * progress UI.
	 */
	private Job reconnectJob = new Job("reconnectRtc") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			rejoin();
			return Status.OK_STATUS;
		}
	};

	/**
	 * Schedules one retry only while the job is idle, so overlapping errors do not stack retries,
	 * or from the job itself, whose failed rejoin reports back before the job ends.
	 * Delays step through reconnectIntervals and wrap after the last: 10, 20, 60, 60, 60, 120, 300
	 * s, then 10 again. A successful join resets the index to 0.
	 */
	private void runReconnectionJob() {
		if (Job.NONE == reconnectJob.getState() || Job.getJobManager().currentJob() == reconnectJob) {
			// The 1000L factor keeps the millisecond value a long; for example, index 2 schedules
			// 60 000 ms and moves the index to 3.
			reconnectJob.schedule(1000L * reconnectIntervals[intervalIndex++]);
			if (intervalIndex >= reconnectIntervals.length) {
				intervalIndex = 0;
			}
		}
	}

	/**
	 * Builds the adapters here, but join is what registers them. The plugin listener is added here
	 * and stays until leave(false), so login and logout still reach this room after a disconnect.
	 */
	public RtcRoomAdapter(String spaceName) {
		// The field initializer runs before this body, so the job already exists at this point.
		if (reconnectJob != null) {
			reconnectJob.setSystem(true);
		}

		this.spaceName = spaceName;

		ExtPersistentChatPlugin.addListener(listener);

		// After a login, copies every HTTP client cookie, in its external form, into the Browser
		// under that cookie's domain.
		loginAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				Cookie[] cookies = HTTPUtils.getCookies();
				for (int i = 0; i < cookies.length; i++) {
					String value = cookies[i].toExternalForm();
					Browser.setCookie(cookies[i].getDomain(), value);
				}
			}
		};

		// The retry state is reset by any Joined notification, because the reset happens before
		// the room-name check.
		joinedAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				reconnecting = false;
				rejoinAttempts = 0;
				intervalIndex = 0;

				String name = null;
				// The notification data is either a UserInfoObject carrying the room name or the
				// room name as a String.
				if (notice.getData() instanceof UserInfoObject) {
					UserInfoObject uio = (UserInfoObject) notice.getData();
					name = uio.getRoomName();
				} else {
					name = (String) notice.getData();
				}
				// The chat window opens only on the first Joined after being marked not joined, so
				// repeated Joined notices do not reopen it.
				if (!joined && name.equals(spaceName)) {
					joined = true;
					RtcRoomWindow.handleChatWindowOpened(spaceName);
				}
			}
		};

		// Ignores notices whose data, converted to a String, is not this space's name.
		joinErrorAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				String name = notice.getData().toString();
				if (!spaceName.equals(name)) {
					return;
				}

				// While reconnecting, a failed join schedules the next delay step, e.g. 10 s, then
				// 20 s, then 60 s, instead of showing an error.
				if (reconnecting) {
					runReconnectionJob();
				} else {
					// show error dialog
					if ("JoinError".compareTo(notice.getType()) == 0) {
						RtcRoomWindow.showErrorDialog(spaceName, Messages.ErrorConnectingToServerTitle, Messages.ErrorConnectingToServer, true);
					}
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "JOIN ERROR: " + notice.toString());
					}
				}
			}
		};

		// Not filtered by room, so every joined room's adapter reacts to each GeneralError.
		errorAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				// show error dialog
				if ("GeneralError".compareTo(notice.getType()) == 0) {
					RtcRoomWindow.showErrorDialog(spaceName, Messages.ErrorConnectingToServerTitle, Messages.ErrorConnectingToServer);
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "ERROR: " + notice.toString());
				}
			}
		};

		// Error code 0 counts as a lost connection. Other codes are only logged, and this adapter
		// is not filtered by room.
		updateErrorAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				if (notice.getData() instanceof RtcControllerEvent) {
					RtcControllerEvent event = (RtcControllerEvent) notice.getData();
					if (event.getErrorCode() == 0) {
						// Clearing the flag makes the next Joined reopen the chat window through
						// joinedAdapter.
						joined = false;
						// When a rejoin is already waiting for login, the window stays in its
						// current state and no reconnect is started.
						if (!rejoinUponLogin) {
							// show the chat window as dimmed
							final ImChatWindowHandler handler = ImChatPlugin.getChatWindow(spaceName);
							if (handler != null) {
								// SWT widgets may only be changed on the display thread, and this
								// notification may arrive on another thread.
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										handler.setDimmed(true);
									}
								});
							}
							// A retry is only worthwhile while the community connection is up.
							// Otherwise the login callback handles the rejoin.
							if (stConnected) {
								reconnecting = true;
								runReconnectionJob();
							}
						}
						if (!stConnected) {
							rejoinUponLogin = true;
						}
					}
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "UPDATE ERROR: " + notice.toString());
				}
			}
		};

		// Expects the room name as String data and shows either a not-authorized error or a
		// password prompt.
		securityAdapter = new NotificationAdapter() {
			public void notification(Notification notice) {
				String room = (String) notice.getData();
				if (room.equals(spaceName)) {
					if ("SessionAccessForbidden".compareTo(notice.getType()) == 0) {
						RtcRoomWindow.showErrorDialog(spaceName, Messages.MsgTitleError, Messages.MsgNotAuthorized);
					} else if ("SessionPasswordInvalid".compareTo(notice.getType()) == 0) {
						// show enter password dialog
						String title = Messages.PasswordDialogTitle;
						String message = Messages.PasswordDialogMessage;
						// The first join has 0 attempts and shows the plain prompt. After any
						// rejoin the incorrect-password text appears until a Joined resets the
						// counter.
						if (rejoinAttempts >= 1) {
							title = Messages.PasswordDialogIncorrectTitle;
							message = Messages.PasswordDialogIncorrectPasswordMessage;
						}
						RtcRoomWindow.showPasswordDialog(spaceName, title, message);
					}
				}
			}
		};
	}

	/**
	 * Only rejoin uses this, and only when the listeners are still registered; join reads the
	 * stored password instead.
	 */
	public void setSpacePassword(String password) {
		this.password = password;
	}

	/**
	 * The listeners are registered before the controller join so that the Joined or error notices
	 * it produces reach this room's adapters.
	 */
	public void join() {
		notificationCenter = PersistentChatUtil.getNotificationCenter();
		notificationCenter.addNotificationListener("LoginSuccess", loginAdapter);
		notificationCenter.addNotificationListener("Joined", joinedAdapter);
		notificationCenter.addNotificationListener("JoinError", joinErrorAdapter);
		notificationCenter.addNotificationListener("GeneralError", errorAdapter);
		notificationCenter.addNotificationListener("UpdateError", updateErrorAdapter);
		notificationCenter.addNotificationListener("SessionAccessForbidden", securityAdapter);
		notificationCenter.addNotificationListener("SessionPasswordInvalid", securityAdapter);
		// Clearing this makes later rejoins take the lightweight path until the next leave.
		removedListeners = false;

		// While buffering, updates are queued for processBufferedUpdates. Afterwards each one is
		// processed against lastUpdateTime, which drops items already shown.
		updateAdapter = new UpdateAdapter(spaceName, PersistentChatUtil.getHttpRtcController()) {
			public void update(Update update) {
				if (bufferUpdates) {
					bufferUpdate(update);
				} else {
					processUpdate(update, lastUpdateTime);
				}
			}
		};

		// This local variable hides the password field, so a password set through setSpacePassword
		// plays no part here.
		String password = PersistentChatUtil.retrievePassword(spaceName);
		Person person = PeopleUtil.getLocalPerson(CommunityAdapter.getCommunity());
		String name = null;
		// The member name is the directory "Name" when it is present and non-empty; otherwise it
		// is the person's display name.
		if (person.getDirectoryInfo() != null) {
			name = (String) person.getDirectoryInfo().get("Name");
		}
		if (name == null || name.length() == 0) {
			name = person.getDisplayName();
		}
		PersistentChatUtil.getHttpRtcController().join(spaceName, password, name);
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "JOINED " + spaceName);
		}
		// Counted on every join, including a rejoin that goes through join after leave, which
		// matches the decrement in leave.
		spaces++;
	}

	/**
	 * Each call counts as an attempt. After leave it runs a full join; otherwise it only repeats
	 * the controller join using the password field.
	 */
	public void rejoin() {
		rejoinAttempts++;
		if (removedListeners) {
			join();
		} else {
			Person person = PeopleUtil.getLocalPerson(CommunityAdapter.getCommunity());
			String name = null;
			if (person.getDirectoryInfo() != null) {
				name = (String) person.getDirectoryInfo().get("Name");
			}
			if (name == null || name.length() == 0) {
				name = person.getDisplayName();
			}
			PersistentChatUtil.getHttpRtcController().join(spaceName, password, name);
		}
	}

	/**
	 * disconnect true comes from a community logout: it leaves the space but keeps the plugin
	 * listener and reconnect job so a later login can rejoin. false is a final leave.
	 */
	public void leave(boolean disconnect) {
		if (!disconnect) {
			ExtPersistentChatPlugin.removeListener(listener);
			reconnectJob.cancel();
		}
		// A null center means the room was never joined or was already destroyed. In that case the
		// space count is not changed.
		if (notificationCenter != null) {
			notificationCenter.removeNotificationListener("LoginSuccess", loginAdapter);
			notificationCenter.removeNotificationListener("Update", updateAdapter);
			notificationCenter.removeNotificationListener("Joined", joinedAdapter);
			notificationCenter.removeNotificationListener("JoinError", joinErrorAdapter);
			notificationCenter.removeNotificationListener("GeneralError", errorAdapter);
			notificationCenter.removeNotificationListener("UpdateError", updateErrorAdapter);
			notificationCenter.removeNotificationListener("SessionAccessForbidden", securityAdapter);
			notificationCenter.removeNotificationListener("SessionPasswordInvalid", securityAdapter);
			removedListeners = true;

			PersistentChatUtil.getHttpRtcController().leave(spaceName);

			// disconnect/destroy
			spaces--;
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "LEFT " + spaceName);
			}
			// destroy works on this instance only. The count is static, so this runs in whichever
			// room's leave takes it to zero or below.
			if (spaces <= 0) // no space joined any more
			{
				destroy();
			}
		}
	}
	
	/**
	 * Final leave: also removes the plugin listener and cancels any pending reconnect.
	 */
	public void leave() {
		leave(false);
	}

	/**
	 * Links community login state to this room. Logout leaves the space and marks it for a rejoin
	 * on the next login.
	 */
	private IPersistentChatPluginListener listener = new IPersistentChatPluginListener() {

		public void communityLoginEvent() {
			stConnected = true;
			// Rejoins when the plugin reports a relogin, or when a rejoin was deferred and the
			// reconnect job is not already retrying.
			if (ExtPersistentChatPlugin.isRelogin() || (rejoinUponLogin && !reconnecting)) {
				// rejoin channel
				rejoin();

				// re-enable message panel
				rejoinUponLogin = false;
				final ImChatWindowHandler handler = ImChatPlugin.getChatWindow(spaceName);
				if (handler != null) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							handler.setDimmed(false);
						}
					});
				}
			}
		}

		public void communityLogoutEvent() {
			stConnected = false;
			// Set before leave(true), which clears the listeners, so the next login goes through
			// rejoin and then a full join.
			rejoinUponLogin = true;

			leave(true);
		}

		public void errorConnecting(int errcode) {
		}
	};

	/**
	 * Holds UserMap presence "add" entries by user name until the matching ".userInfo" entry
	 * arrives and supplies the enter timestamp. It is its own lock.
	 */
	private HashMap bufferedUsers = new HashMap(10);

	
	/**
	 * lastUpdate -1 turns off timestamp filtering. The CHAT, UserMap, docMap and chatErrorChannel
	 * containers are handled in that order, and the last three are read only when the CHAT list is
	 * non-null.
	 */
	protected void processUpdate(Update update, long lastUpdate)	{
		List ops = update.getOperationsForContainer("CHAT");
		if (ops != null) {
			Iterator iterator = ops.iterator();
			while (iterator.hasNext()) {
				OperationMemento memento = (OperationMemento) iterator.next();
				JSONObject data = memento.getValueAsJson();
				String name = null;
				Boolean sys = (Boolean) data.get("sysText");
				boolean isSystem = false;
				boolean isServer = false;
				boolean only1st = false;
				name = (String) data.get("memberDisplayName");
				// A system message counts as the server's only if its memberDisplayName is the
				// advanced server user name. System messages from anyone else are dropped below.
				if (sys != null && sys.booleanValue() == true) {
					isSystem = true;
					if (CommunityAdapter.getAdvancedServerUserName().equals(name)) {
						isServer = true;
					}
					// This fires once per adapter, because the flag is cleared at the same time.
					if (showFirstSysText && isSystem && isServer) {
						only1st = true;  // let the first server system message through
						showFirstSysText = false;
					}
				}
				if (isSystem && (!isServer)) {
					continue;
				}

				Long tsObj = (Long) data
						.get("textEnteredTime");
				// With lastUpdate at 1000, a message stamped 1000 or with no stamp is skipped,
				// while 1001 is shown and sets lastUpdateTime to 1001. The first server system
				// message gets past this check.
				if ((lastUpdate != -1)
						&& ((tsObj == null) || (tsObj <= lastUpdate))
						&& (!only1st) ) {
					continue;
				} else {
					// store the last update time stamp for restore
					lastUpdateTime = (tsObj == null) ? -1 : tsObj.longValue();
				}
				MessageEvent me =
						new MessageEvent(
								MessageEventConstants.ImTextReceived);
				me.setProperty("connectionUID", CommunityAdapter
						.getCommunity().getId());

				String text = "";
				if(isSystem){
					text = (String) data.get("sysTextMsg");
				}else{
					text = (String) data.get("richText");
				}
				// Relative image sources are made absolute against the browser base URL so the
				// embedded view can load them.
				me.setProperty("text", replaceRelativeImgSrc(PersistentChatUtil.getBrowserBaseUrl(), text));				
				me.setProperty("hasRichText", new Boolean(true));
				// The server user maps to the local community user id. Any other name is resolved
				// to an id, and the name itself is used when resolution returns null.
				String id = name;
				if (CommunityAdapter.getAdvancedServerUserName().equals(name)) {
					id = CommunityAdapter
							.getCommunity().getUserId();
				} else {
					id = UserNameResolver.resolveUserNameToId(id,
							CommunityAdapter.getCommunity());
					if (id == null) {
						id = name;
					}
				}
				if(isSystem){
					me.setProperty("systemMessage", "true");
				}
				me.setProperty("partnerID", id);
				me.setProperty("partnerDisplayName",
						data.get("memberDisplayName"));
				me.setProperty("conversationID", spaceName);
				// This can be null when the message carried no textEnteredTime.
				me.setProperty("timestampms", tsObj);

				MessageProcessor.getInstance()
						.postMessageEvent(me);
			}

			// process server users entering/leaving
			ops = update.getOperationsForContainer("UserMap");
			iterator = ops.iterator();
			while (iterator.hasNext()) {
				OperationMemento memento = (OperationMemento) iterator.next();
				String key = memento.getKey();
				String value = memento.getValue();
				boolean removed = "remove".equals(memento.getOperationName());

				if (key.equals(value)) {
					// A presence removal produces an exit event right away. Presence additions
					// wait for the userInfo entry.
					if (removed) {
						long ts = memento.getTimeStamp();
						MessageEvent me = new MessageEvent(
								MessageEventConstants.ManyToManyUserEnterExit);
						me
								.setProperty(
										"action",
										"exit");
						me.setProperty("timestampms", new Long(ts));
						
						// Only exits newer than lastUpdate, or any exit when it is -1, are marked
						// to append a system line and move lastUpdateTime forward.
						if((lastUpdate == -1) ||  (ts > lastUpdate)) {
							lastUpdateTime = ts;
							me.setProperty("appendSystemMessage", "true");
						} else {
							me.setProperty("appendSystemMessage", "false");
						}	

						me.setProperty("appendMessageForExternal", Boolean.TRUE);
						me.setProperty("conversationID", spaceName);
						me.setProperty("connectionUID",
								CommunityAdapter.getCommunity().getId());

						// The server user's exit is posted on this thread with the local id. Other
						// users are resolved in a system Job before posting.
						if (CommunityAdapter.getAdvancedServerUserName().equals(key)) {
							me.setProperty("partnerID",
									CommunityAdapter.getCommunity().getUserId());
							MessageProcessor.getInstance()
									.postMessageEvent(me);
						} else {
							final MessageEvent event = me;
							final String userName = key;
							Job resolvejob = new Job("resolveJob") {
								protected IStatus run(IProgressMonitor monitor) {
									String id = null;
									// Keys that still carry an attribute suffix are not resolved,
									// so the raw key becomes the partner id.
									if (userName.indexOf(".userInfo") == -1
											&& userName.indexOf(".pencilCell") == -1
											&& userName.indexOf(".nameCell") == -1
											&& userName.indexOf(".vmmId") == -1) {
										
											id = UserNameResolver.resolveUserNameToId(
													userName, CommunityAdapter
															.getCommunity());

									}
									if (id == null) {
										id = userName;
									}
									event.setProperty("partnerID", id);
									MessageProcessor.getInstance()
											.postMessageEvent(event);
									return Status.OK_STATUS;
								}
							};
							resolvejob.setSystem(true);
							resolvejob.schedule();
						}
					} else {
						// store for future processing when userInfo received
						synchronized (bufferedUsers) {
							bufferedUsers.put(key, memento);
						}
					}

				} else {
					// Posts a typing event. The value is either a Boolean or the String
					// "true"/"false"; any other type posts the event without isTyping.
					if (key.indexOf(".pencilCell") > -1) {
						final String pencilCellKey = key;
						final Object pencilCell = value;
						Job resolvejob = new Job("resolveJob") {
							protected IStatus run(IProgressMonitor monitor) {
								MessageEvent me = new MessageEvent(
										MessageEventConstants.ImTextTyping);
								// The login name is the part of the key before ".pencilCell", e.g.
								// "u1.pencilCell" gives "u1".
								String loginName = pencilCellKey.substring(0,
										pencilCellKey.indexOf(".pencilCell"));
								String id = loginName;
								if (CommunityAdapter.getAdvancedServerUserName().equals(loginName)) {
									id = CommunityAdapter.getCommunity().getUserId();
								} else {
									id = UserNameResolver.resolveUserNameToId(loginName, CommunityAdapter.getCommunity());
									if (id == null) {
										id = loginName;
									}
								}
								me.setProperty("partnerID", id);
								me.setProperty("connectionUID",
										CommunityAdapter.getCommunity().getId());
								me.setProperty("conversationID", spaceName);
								if (pencilCell instanceof Boolean) {
									me.setProperty("isTyping",
											pencilCell);
								} else {
									if (pencilCell instanceof String) {
										String pt = (String) pencilCell;
										Boolean typing = new Boolean("true"
												.equals(pt));
										me.setProperty("isTyping",
												typing);
									}
								}
								MessageProcessor.getInstance()
										.postMessageEvent(me);
								return Status.OK_STATUS;
							}
						};
						resolvejob.setSystem(true);
						resolvejob.schedule();

					} else {
						// Builds the enter or exit event from the user's JSON info, which holds
						// isAnon, loginId and displayName.
						if (key.indexOf(".userInfo") > -1) {
							final long ts;
							final String userName = key.substring(0, key
									.indexOf(".userInfo"));
							// does the user exist in our list (meant it just
							// entered)
							synchronized (bufferedUsers) {
								// When a presence addition is waiting for this user, its timestamp
								// becomes the enter time and the entry is consumed. Otherwise -1
								// tells the code to use this memento's own timestamp.
								OperationMemento bufferedMemento = (OperationMemento) bufferedUsers
										.get(userName);
								if (bufferedMemento != null) {
									// now has userInfo entry
									// remove from map so not processed again
									ts = bufferedMemento.getTimeStamp();
									bufferedUsers.remove(userName);
								} else {
									// otherwise a normal userInfo entry update -
									// the memento's own time stamp is used
									ts = -1;
								}
							}
							// process user info event for user
							JSONObject json = memento.getValueAsJson();
							if (json != null) {
								Boolean inAnon = (Boolean) json.get("isAnon");
								// A missing isAnon flag counts as not anonymous.
								boolean isAnon = (inAnon != null) ? inAnon.booleanValue() : false;
								final String loginId = (String) json
										.get("loginId");
								final String displayName = (String) json
										.get("displayName");
								final long timeStamp = ts != -1 ? ts : memento.getTimeStamp();
								final boolean exiting = removed;

								MessageEvent me = new MessageEvent(
										MessageEventConstants.ManyToManyUserEnterExit);
								// A userInfo removal means exit and anything else means enter,
								// whatever the presence entry shows.
								me.setProperty("action", ((!exiting) ? "enter"
										: "exit"));
								me.setProperty("loginId", loginId);
								if (displayName != null) {
									me.setProperty("partnerDisplayName",
											displayName);
								}
								if (isAnon) {
									me.setProperty("isExternal", Boolean.TRUE);
									me.setProperty("appendMessageForExternal", Boolean.TRUE);
								}
								me
										.setProperty("timestampms", new Long(
												timeStamp));
								
								// Uses the same freshness rule as presence exits: only events
								// after lastUpdate append a system line and move it forward.
								if((lastUpdate == -1) ||  (timeStamp > lastUpdate)) {
									lastUpdateTime = timeStamp;
									me.setProperty("appendSystemMessage", "true");
								} else {
									me.setProperty("appendSystemMessage", "false");
								}	
								me.setProperty("conversationID", spaceName);
								me.setProperty("connectionUID",
										CommunityAdapter.getCommunity().getId());
								// Goes through postMessage, which throttles posting and fills
								// partnerID from loginId.
								postMessage(me);
							}
						}
					}
				}
			}

			// File-list changes for this space are sent to the "/app/pchat/file/list/<space>"
			// event code as remove or add actions keyed by uid.
			ops = update.getOperationsForContainer("docMap");

			iterator = ops.iterator();
			while (iterator.hasNext()) {
				OperationMemento memento = (OperationMemento) iterator.next();
				boolean removed = "remove".equals(memento.getOperationName());
				if (removed) {
					final MessageEvent me = new MessageEvent(
							new MessageEventCode(
									"/app/pchat/file/list/"
											+ spaceName));
					me.setProperty("action", "remove");
					me.setProperty("uid", memento.getKey());
					// Removals are posted from a system Job with no delay.
					Job job = new Job("delay") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							MessageProcessor
									.getInstance()
									.postMessageEvent(me);
							return Status.OK_STATUS;
						}
					};

					job.setSystem(true);
					job.schedule();
				} else {
					String key = memento.getKey();
					JSONObject value = memento.getValueAsJson();
					// Additions with no JSON value are dropped.
					if (value != null) {
						final MessageEvent me = new MessageEvent(
								new MessageEventCode(
										"/app/pchat/file/list/"
												+ spaceName));
						// Every JSON property of the file entry is copied onto the event before
						// action and uid are set, so these two override any properties of the same
						// name.
						Set keys = value.keySet();
						Iterator keysIter = keys.iterator();
						while (keysIter.hasNext()) {
							String propKey = (String) keysIter.next();
							me.setProperty(propKey, value.get(propKey));
						}
						me.setProperty("action", "add");
						me.setProperty("uid", key);
						Job job = new Job("delay") {
							@Override
							protected IStatus run(
									IProgressMonitor monitor) {
								MessageProcessor
										.getInstance()
										.postMessageEvent(me);
								return Status.OK_STATUS;
							}
						};
						job.setSystem(true);
						// Additions are posted one second later; removals are not delayed.
						job.schedule(1000);
					}
				}
			}

			ops = update.getOperationsForContainer("chatErrorChannel");

			iterator = ops.iterator();
			while (iterator.hasNext()) {
				OperationMemento memento = (OperationMemento) iterator.next();
				String key = memento.getKey();
				JSONObject value = memento.getValueAsJson();
				if (value != null) {
					Long failedMessageEvent = (Long)value.get("errorCode");
				}
			}
		}

	}
	
	/**
	 * Removes the user from the pending map and posts an enter event that always appends a system
	 * line. userInfo[0] equal to the string "null" marks an external user, and userInfo[1] is the
	 * display name.
	 */
	private void sendUserEnterMessage(String userName, String userInfo[], OperationMemento memento) {
		synchronized (bufferedUsers) {
			bufferedUsers.remove(userName);
		}
		MessageEvent me = new MessageEvent(
				MessageEventConstants.ManyToManyUserEnterExit);
		me
				.setProperty(
						"action",
						"enter");
		me.setProperty("partnerID", userName);
		if ("null".equals(userInfo[0])) {
			me
					.setProperty(
							"isExternal",
							Boolean.TRUE);
			me.setProperty("appendMessageForExternal", Boolean.TRUE);
		}
		me.setProperty("timestampms", new Long(memento
				.getTimeStamp()));
		
		me.setProperty("appendSystemMessage", "true");

		me.setProperty("partnerDisplayName", userInfo[1]);
		me.setProperty("conversationID", spaceName);
		me.setProperty("connectionUID", CommunityAdapter
				.getCommunity().getId());
		MessageProcessor.getInstance().postMessageEvent(me);
	}

	/**
	 * Unregisters the seven adapter registrations made by join but leaves the UpdateAdapter alone.
	 * It needs a non-null notification center, which leave checks before calling it.
	 */
	public void destroy() {
		notificationCenter.removeNotificationListener("LoginSuccess",
				loginAdapter);
		notificationCenter.removeNotificationListener("Joined", joinedAdapter);
		notificationCenter.removeNotificationListener("JoinError",
				joinErrorAdapter);
		notificationCenter.removeNotificationListener("GeneralError",
				errorAdapter);
		notificationCenter.removeNotificationListener("UpdateError",
				updateErrorAdapter);
		notificationCenter.removeNotificationListener(
				"SessionAccessForbidden", securityAdapter);
		notificationCenter.removeNotificationListener(
				"SessionPasswordInvalid", securityAdapter);

		// After this, leave skips unregistering and the controller leave until join sets the
		// center again.
		notificationCenter = null;
	}

	/**
	 * With no adapter, a successful upload outside the catalog produces no file-list event.
	 */
	public void uploadFile(String filepath, boolean inCatalog) {
		uploadFile(null, filepath, inCatalog, null);
	}

	public void uploadFile(String filepath, boolean inCatalog,
			FileUploadListener listener) {
		uploadFile(null, filepath, inCatalog, listener);
	}

	/**
	 * Runs as a system Job and quietly returns if the file does not exist. The adapter only
	 * receives an event for uploads that are not in the catalog.
	 */
	protected void uploadFile(final MessageEventAdapter adapter,
			final String filename, final boolean inCatalog,
			final FileUploadListener listener) {
		if (filename == null) {
			return;
		}

		Job job = new Job("uploadJob") {
			protected IStatus run(IProgressMonitor monitor) {
				File file = new File(filename);
				if (!file.exists()) {
					return Status.OK_STATUS;
				}

				try {
					// For space "r1" with inCatalog false, the path is
					// "/DocumentShare/r1?uploadOnly=1&catalog=0". With inCatalog true the catalog
					// parameter is left out.
					PostMethod post = new PostMethod(HTTPUtils
							.getAdvancedServerBaseUrl()
							+ "/DocumentShare/" + spaceName + "?uploadOnly=1"
							+ (inCatalog ? "" : "&catalog=0"));
					// The file name is HTML-escaped before it is used as the part's name.
					FilePartSource source = new FilePartSource(
							StringEscapeUtils
									.escapeHtml(file.getName()), file);
					// The default body copy is replaced so that each 4096-byte chunk can report
					// progress and honour cancelUpload.
					Part[] parts = { new FilePart(StringEscapeUtils
							.escapeHtml(file.getName()), source) {
						@Override
						protected void sendData(OutputStream out)
								throws IOException {
							// An empty file sends nothing and returns before the listener would be
							// notified.
							if (lengthOfData() == 0) {
								// this file contains no data, so there is
								// nothing to send.
								return;
							}

							byte[] tmp = new byte[4096];

							InputStream instream = getSource()
									.createInputStream();
							try {
								int i;
								while ((i = instream.read(tmp)) >= 0) {
									// read might return fewer bytes.
									if (cancelUpload) {
										break;
									}
									out.write(tmp, 0, i);
									if (listener != null) {
										listener.bytesUploaded(i);
									}
								}

								// The cancel flag is cleared here only when a listener is present,
								// and the listener hears either cancellation or completion.
								if (listener != null) {
									if (cancelUpload) {
										cancelUpload = false;
										listener.uploadError("cancelled");
									} else {
										listener.uploadComplete();
									}
								}
							} finally {
								instream.close();
							}
						}
					} };

					post.setRequestEntity(new MultipartRequestEntity(parts,
							post.getParams()));

					// On HTTP 200 with JSON, an upload outside the catalog turns the first entry
					// of "received" into a file-list add event and hands it straight to the
					// adapter.
					PersistentChatUtil.getHttpClient().execMethod(post,
							new ResponseHandler() {
						public void processResponse(int status,
								HttpMethod method) {
							try {
								String response = method
										.getResponseBodyAsString();

								JSONObject json = PersistentChatUtil
										.parseJSONAttributes(response);
								if (method.getStatusCode() == 200) {

									if (json != null) {
										if (!inCatalog) {
											if (adapter != null) {
												// add to adapter
												JSONArray received = (JSONArray) json
														.get("received");
												if (received != null) {
													JSONObject file = (JSONObject) received
															.get(0);

													MessageEvent me = new MessageEvent(
															new MessageEventCode(
																	"/app/pchat/file/list/"
																			+ spaceName));
													me
															.setProperty(
																	"name",
																	file
																	.get("name"));
													me
															.setProperty(
																	"url",
																	"/DocumentShare");
													me.setProperty("id", file
															.get("id"));
													me.setProperty(
															"action", "add");
													adapter
													.handleMessageEvent(me);
												}
											}
										}
									}
								}
							} catch (IOException e) {
							}
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Sends DELETE to "/DocumentShare/<space>/<fileId>" from a system Job and ignores a null id.
	 */
	public void deleteFile(final String fileId) {
		if (fileId == null) {
			return;
		}

		Job job = new Job("deleteJob") {
			protected IStatus run(IProgressMonitor monitor) {
				HttpMethod method = PersistentChatUtil.getMethod("DELETE",
						HTTPUtils.getAdvancedServerBaseUrl()
						+ "/DocumentShare/" + spaceName + "/" + fileId);

				PersistentChatUtil.getHttpClient().execMethod(method,
						new ResponseHandler() {
					public void processResponse(int status,
							HttpMethod method) {
						int code = method.getStatusCode();
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Called by the UpdateAdapter for every update while buffering is on.
	 */
	private void bufferUpdate(Update update) {
		if (bufferedUpdates == null) {
			bufferedUpdates = new ArrayList();
		}
		synchronized (bufferedUpdates) {
			// The flag is checked again under the lock because processBufferedUpdates turns it off
			// while holding the same lock. An update that loses that race is processed directly,
			// with no timestamp filter.
			if (bufferUpdates) {
				// first time load history and processed buffered updates after
				// - so buffer updates
				bufferedUpdates.add(update);
			} else {
				// buffering has ended, drop any leftovers and process directly
				bufferedUpdates.clear();
				processUpdate(update, -1);
			}
		}
	}

	/**
	 * -1 means buffered updates are replayed without skipping any by timestamp.
	 */
	protected void processBufferedUpdates() {
		processBufferedUpdates(-1);
	}

	/**
	 * Replays the buffered updates in arrival order, filtering them against lastUpdate, and then
	 * ends buffering. From then on the UpdateAdapter processes live updates against
	 * lastUpdateTime.
	 */
	protected void processBufferedUpdates(long lastUpdate) {
		// When nothing was buffered, lastUpdateTime is seeded with the caller's value so live
		// filtering starts from it.
		if (bufferedUpdates == null) {
			bufferUpdates = false;
			lastUpdateTime = lastUpdate;
			return;
		}
		synchronized (bufferedUpdates) {
			for (int i = 0; i < bufferedUpdates.size(); i++) {
				Update bufferedUpdate = (Update) bufferedUpdates.get(i);
				processUpdate(bufferedUpdate, lastUpdate);
			}
			bufferedUpdates.clear();
			// Turned off under the same lock as bufferUpdate, so no update ends up queued after
			// the replay.
			bufferUpdates = false;
		}
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setCancelUpload(boolean cancelUpload) {
		this.cancelUpload = cancelUpload;
	}

	/**
	 * Lets a caller turn buffering back on so that a new history load can be followed by another
	 * replay.
	 */
	protected void setBufferUpdates(boolean bufferUpdates) {
		this.bufferUpdates = bufferUpdates;
	}

	/*
	 * @param remove "0" to look for a removed user entry, "1" for an added one
	 */
	protected boolean existsInBuffer(long timestamp, String loginId,
			String remove, String msgText) {
		// With msgText set, it looks for a CHAT item matching the timestamp, memberDisplayName and
		// richText exactly. Otherwise, with remove set, it looks for a UserMap userInfo entry
		// matching the timestamp, operation and displayName. If neither is set, the result is
		// false.
		if (bufferedUpdates == null || bufferedUpdates.size() == 0) {
			return false;
		}
		// The search runs over an array snapshot of the buffered list.
		Update[] bufferedUpdatesArray = (Update[]) bufferedUpdates
				.toArray(new Update[bufferedUpdates.size()]);
		for (int index = 0; index < bufferedUpdatesArray.length; index++) {
			Update update = bufferedUpdatesArray[index];
			if (msgText != null) {
				List ops = update.getOperationsForContainer("CHAT");
				if (ops != null) {
					Iterator iterator = ops.iterator();
					while (iterator.hasNext()) {
						OperationMemento memento = (OperationMemento) iterator.next();
						JSONObject data = memento.getValueAsJson();
						String msg = (String) data.get("richText");
						String memName = (String) data
								.get("memberDisplayName");
						Long tsObj = (Long) data.get("textEnteredTime");
						// tsObj is unboxed here, so the comparison is between numeric values.
						if (tsObj != null && tsObj == timestamp
								&& memName != null
								&& memName.equals(loginId) && msg != null
								&& msg.equals(msgText)) {
							return true;
						}
					}
				}
			} else if (remove != null) {
				List ops = update.getOperationsForContainer("UserMap");
				if (ops != null) {
					Iterator iterator = ops.iterator();
					while (iterator.hasNext()) {
						OperationMemento memento = (OperationMemento) iterator.next();
						String key = memento.getKey();
						boolean removed = "remove".equals(memento.getOperationName());
						if (key.indexOf(".userInfo") > -1) {
							JSONObject json = memento.getValueAsJson();
							if (json != null) {
								String name = (String) json.get("displayName");
								// For example, remove "0" only matches a userInfo removal, and "1"
								// only matches an addition, each at exactly the given timestamp.
								if (memento.getTimeStamp() == timestamp
										&& (((removed && "0".equals(remove)) || (!removed && "1"
												.equals(remove))))
												&& (name != null && name.equals(loginId))) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	// replace relative img src with absolute
	static protected String replaceRelativeImgSrc(String baseurl, String value) {
		if (value == null) {
			return null;
		}
		Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(value);
		boolean match = false;
		StringBuffer sb = new StringBuffer();
		int issrc;
		int pos = 0;
		String str = null;
		try {
			while (m.find()) {
				match = true;
				str = m.group();
				sb.append(value.substring(pos, m.start()));
				// A matched tag without src=" is not copied, so it drops out of the result.
				if ((issrc = str.indexOf("src=\"")) > -1) {
					int pathidx = issrc + "src=\"".length();
					int endpath = str.indexOf("\"", pathidx);
					String path = str.substring(pathidx, endpath);
					sb.append(str.substring(0, pathidx));
					if (path.indexOf("http") != 0 && path.indexOf("file") != 0) {
						sb.append(baseurl);
						sb.append(path);
					} else {
						sb.append(path);
					}
					sb.append(str.substring(endpath));
				}
				pos = m.end();
			}
			// Without any match the input is returned unchanged.
			if (match) {
				sb.append(value.substring(pos));
				value = sb.toString();
				sb = null;
			}

		} catch (Exception e) {
			// value is reassigned only after the loop finishes, so a failure returns the original
			// input.
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return value;
	}

	/**
	 * While the adapter's count of immediate posts is below 15, the event is posted from its own
	 * Job. After that, events go to the shared batch trigger, which releases 15 every 2 seconds.
	 */
	private void postMessage(final MessageEvent me) {
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Trace entering method: postMessage({0})", me);
		}
		
		// if below max rate send immediately
		// otherwise add to queue for batch
		if (postMessageCount < POST_MESSAGE_BATCH_SIZE) { // send now
			postMessageCount++;
			Job job = new Job("POST_" + me.getMessageEventCodeString()) {
				protected IStatus run(IProgressMonitor monitor) {
					// The server user maps to the local user id. Any other loginId is resolved to
					// an id, falling back to the loginId itself.
					String id = (String) me.getProperty("loginId");
					if (CommunityAdapter.getAdvancedServerUserName().equals(id)) {
						id = CommunityAdapter.getCommunity().getUserId();
					} else {
						id = UserNameResolver.resolveUserNameToId(id, CommunityAdapter.getCommunity());
						if (id == null) {
							id = (String) me.getProperty("loginId");
						}
					}
					me.setProperty("partnerID", id);
					MessageProcessor.getInstance().postMessageEvent(me);
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();			
		} else { // add to queue for batch
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "postMessage: adding Message Event to queue.");
			}
			
			if (pmTrigger == null) {
				pmTrigger = new PostMessageBatchTrigger();
			}
			pmTrigger.add(me);
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Trace exiting method: postMessage()");
		}

	}	
	
	/**
	 * Drains queued events on one thread that is started on demand and ends once the queue is
	 * empty.
	 */
	static class PostMessageBatchTrigger implements Runnable {
		/**
		 * volatile, so the liveness check in add sees the thread that was last started.
		 */
		private volatile Thread trigger = null;
		ArrayList<MessageEvent> messages = null;
		
		Object obj = new Object();

		public PostMessageBatchTrigger() {
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace entering method: PostMessageBatchTrigger()");
			}
			
			messages = new ArrayList<MessageEvent>();
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace exiting method: PostMessageBatchTrigger()");
			}
		}
		
		public void add(MessageEvent me) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace entering method: PostMessageBatchTrigger.add({0})", me);
			}
			
			messages.add(me);
			
			// start a batch thread if none is running
			if (trigger == null || !trigger.isAlive()) {
				trigger = new Thread(this, "Post Message Event Batch Thread");	
				trigger.start();
			}
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace exiting method: PostMessageBatchTrigger.add()");
			}

		}

		public void run() {
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace entering method: PostMessageBatchTrigger.run()");
			}
			
			// Each pass sleeps 2 s and then sends up to 15 events. For example, 40 queued events
			// go out as 15 at 2 s, 15 at 4 s and 10 at 6 s, after which the thread ends.
			while ( !messages.isEmpty() ) {
				try {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST,"PostMessageBatchTrigger.run: sleep for {0} ms", Long.toString(POST_MESSAGE_BATCH_DELAY));
					}					
					Thread.sleep(POST_MESSAGE_BATCH_DELAY); // wait until we reach our time
				} catch (InterruptedException e) {
					if (logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO,"PostMessageBatchTrigger.run: InterruptedException", e);
					}						
				}
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "PostMessageBatchTrigger.run: begin next batch");
				}
				
				// we're in the currently scheduled batch, send up to 15 messages
				for (int i = 0; (i < POST_MESSAGE_BATCH_SIZE && !messages.isEmpty()); i++) {
					sendNextMessage(messages.remove(0));
				}
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace exiting method: PostMessageBatchTrigger.run()");
			}
			
		}
		
		/**
		 * Resolves loginId to partnerID the same way postMessage does, then posts the event from a
		 * system Job.
		 */
		private void sendNextMessage(final MessageEvent me) {
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace entering method: PostMessageBatchTrigger.sendNextMessage({0})", me);
			}
			
			Job job = new Job("BATCH_" + me.getMessageEventCodeString()) {
				protected IStatus run(IProgressMonitor monitor) {
					String id = (String) me.getProperty("loginId");
					if (CommunityAdapter.getAdvancedServerUserName().equals(id)) {
						id = CommunityAdapter.getCommunity().getUserId();
					} else {
						id = UserNameResolver.resolveUserNameToId(id, CommunityAdapter.getCommunity());
						if (id == null) {
							id = (String) me.getProperty("loginId");
						}
					}
					me.setProperty("partnerID", id);
					MessageProcessor.getInstance().postMessageEvent(me);
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Trace exiting method: PostMessageBatchTrigger.sendNextMessage()");
			}
		}
	}
}
