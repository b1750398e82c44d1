/*
 * Keeps one window per space name in a static map from the moment a room is entered, and enterRoom
 * joins the room in a background job. Once the room is joined, handleChatWindowOpened fetches the
 * room's PCItemChat and, on the UI thread, opens the shell or undims an open one; the error and
 * password dialogs may close or rejoin the room. openWindow subscribes a MessageEventGuiAdapter
 * whose events go to show, adds the widgets and contributed actions, then releases buffered
 * updates. closed drops the map entry, unsubscribes and leaves the room in the background.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventGuiAdapter;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * The window of a chat room: entering a room joins it through an RtcRoomAdapter, and the window
 * opens once joined. Its transcript shows the room's texts, comings and goings and files as the
 * adapter posts them on the event bus, and a line under the input who is typing; typed lines go
 * to the room's CHAT list, and whether this user is typing to the room's UserMap.
 */
public class RtcRoomWindow extends ImChatWindowHandler {

	private static final Logger logger = Logger.getLogger(RtcRoomWindow.class.getName());
	/**
	 * An entry exists from enterRoom until closed, even before the shell opens, so a second
	 * enterRoom for the same space brings that window up instead of joining again.
	 */
	private static final Map<String, RtcRoomWindow> windows = new ConcurrentHashMap<String, RtcRoomWindow>();

	private final String spaceName;
	private final RtcRoomAdapter adapter;
	/**
	 * Set by handleChatWindowOpened; null until then, or when the fetch failed.
	 */
	private PCItemChat chat;
	private MessageEventGuiAdapter transcriptFeed;
	private Label typingLine;
	/**
	 * Display names by partner ID, filled from enter and exit events, so the typing line can show
	 * a name instead of an ID.
	 */
	private final Map<Object, Object> names = new HashMap<Object, Object>();
	/**
	 * The last typing state sent to the server, so that only changes are sent.
	 */
	private boolean typing;

	private RtcRoomWindow(String spaceName) {
		super(spaceName);
		this.spaceName = spaceName;
		adapter = new RtcRoomAdapter(spaceName);
	}

	/** Joins the room in the background, or brings its open window up. */
	public static void enterRoom(final String spaceName) {
		RtcRoomWindow window = windows.get(spaceName);
		if (window != null) {
			// An entry without a live shell, still joining, is left alone; only an open shell is
			// brought forward.
			if (window.getShell() != null && !window.getShell().isDisposed()) {
				window.getShell().setActive();
			}
			return;
		}
		final RtcRoomWindow room = new RtcRoomWindow(spaceName);
		// The window is registered before the join job is scheduled, so handleChatWindowOpened can
		// find it.
		windows.put(spaceName, room);
		background("joinRoom", () -> room.adapter.join());
	}

	private static void background(String name, final Runnable work) {
		Job job = new Job(name) {
			protected IStatus run(IProgressMonitor monitor) {
				work.run();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	public static PCItemChat getPCItemChatFromHandler(ChatWindowHandler handler) {
		// The handler's conversation ID is looked up as a space name; a null handler or an unknown
		// ID gives null.
		RtcRoomWindow window = handler == null ? null : windows.get(handler.getConversationId());
		return window == null ? null : window.chat;
	}

	/** The room was joined: its window opens (once); an open one, dimmed while the room was lost, takes input again. */
	public static void handleChatWindowOpened(String spaceName) {
		final RtcRoomWindow window = windows.get(spaceName);
		if (window == null) {
			return;
		}
		// The room's attributes are fetched again on every join, rejoins included, before the UI
		// task is queued.
		window.chat = PCItemChat.fetch(spaceName);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// A null shell means the window was never opened; otherwise this is a rejoin, and
				// the open shell is undimmed.
				if (window.getShell() == null) {
					window.openWindow();
				} else {
					window.setDimmed(false);
				}
			}
		});
	}

	public static void showErrorDialog(String spaceName, String title, String message) {
		showErrorDialog(spaceName, title, message, false);
	}

	/** Shows the error; with closeRoom the room is left and its window closed. */
	public static void showErrorDialog(final String spaceName, final String title, final String message, final boolean closeRoom) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The space name is appended in parentheses: message "Denied" for room "dev" reads
				// "Denied (dev)".
				MessageDialog.openError(Display.getDefault().getActiveShell(), title, message + " (" + spaceName + ")");
				RtcRoomWindow window = windows.get(spaceName);
				if (closeRoom && window != null) {
					window.close();
				}
			}
		});
	}

	/** Asks for the room's password and joins again with it. */
	public static void showPasswordDialog(final String spaceName, final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				final RtcRoomWindow window = windows.get(spaceName);
				InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), title, message, "", null);
				// When no window is registered, the dialog is never opened, because the null check
				// short-circuits before open.
				if (window != null && dialog.open() == Window.OK) {
					// The password is stored and set on the adapter before the rejoin job is
					// scheduled, so the rejoin uses it.
					PersistentChatUtil.storePassword(spaceName, dialog.getValue());
					window.adapter.setSpacePassword(dialog.getValue());
					background("rejoinRoom", () -> window.adapter.rejoin());
				} else if (window != null && window.getShell() == null) {
					window.close();
				}
			}
		});
	}

	private void openWindow() {
		open(spaceName);
		transcriptFeed = new MessageEventGuiAdapter() {
			protected void registerEvents() {
				registerEventListener(MessageEventConstants.ImTextReceived);
				registerEventListener(MessageEventConstants.ManyToManyUserEnterExit);
				registerEventListener(MessageEventConstants.ImTextTyping);
				// The file list code is per room, so only this room's file events reach the feed;
				// show filters the other three event types by conversation ID.
				registerEventListener(fileListCode());
			}

			public void guiHandleMessageEvent(MessageEvent event) {
				show(event);
			}
		};
		transcriptFeed.init();
		Button share = new Button(getShell(), SWT.PUSH);
		share.setText("Share a file...");
		share.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = new FileDialog(getShell(), SWT.OPEN).open();
				if (path != null) {
					adapter.uploadFile(path, true);
				}
			}
		});
		typingLine = new Label(getShell(), SWT.NONE);
		typingLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The layout runs again so the share button and typing line, added after open, get their
		// place.
		getShell().layout();
		IConfigurationElement[] elements = Platform.getExtensionRegistry() == null ? new IConfigurationElement[0]
				: Platform.getExtensionRegistry().getConfigurationElementsFor(ExtPersistentChatPlugin.CHAT_WINDOW_ACTIONS);
		for (IConfigurationElement element : elements) {
			try {
				ChatWindowAction action = (ChatWindowAction) element.createExecutableExtension("class");
				// An action without its own text takes the extension's label attribute.
				if (action.getText() == null) {
					action.setText(element.getAttribute("label"));
				}
				addAction(action);
			} catch (CoreException e) {
				// A failing contribution is logged and skipped, and the others are still added.
				logger.log(Level.SEVERE, "chat window action not created", e);
			}
		}
		// This runs last, after the feed is subscribed and the widgets exist, so buffered updates
		// have somewhere to show.
		adapter.processBufferedUpdates();
	}

	private MessageEventCode fileListCode() {
		return new MessageEventCode("/app/pchat/file/list/" + spaceName);
	}

	private void show(MessageEvent event) {
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		if (event.matches(fileListCode())) {
			// File events show the action and the file name, or the uid when the name is missing,
			// with that text HTML-escaped.
			getTranscriptArea().append("system_msg_file", "<i>file " + event.getProperty("action") + ": "
					+ StringEscapeUtils.escapeHtml(String.valueOf(event.getProperty("name") != null ? event.getProperty("name") : event.getProperty("uid"))) + "</i>");
		} else if (spaceName.equals(event.getProperty("conversationID"))) {
			if (event.matches(MessageEventConstants.ImTextTyping)) {
				Object who = event.getProperty("partnerID");
				// This user's own typing events are ignored, so the line shows only others.
				if (!CommunityAdapter.getCommunity().getUserId().equals(who)) {
					// Example: isTyping true from partner "u1", known as "User One", shows "User
					// One is typing..."; false clears the line, whoever sent it.
					typingLine.setText(Boolean.TRUE.equals(event.getProperty("isTyping")) ? (names.containsKey(who) ? names.get(who) : who) + " is typing..." : "");
				}
			} else if (event.matches(MessageEventConstants.ImTextReceived)) {
				getTranscriptArea().append(String.valueOf(event.getProperty("partnerID")), "<b>"
						+ StringEscapeUtils.escapeHtml(String.valueOf(event.getProperty("partnerDisplayName"))) + ":</b> " + event.getProperty("text"));
			} else {
				// The remaining events are enter or exit: the display name, or the ID when there
				// is none, is remembered for the typing line.
				Object name = event.getProperty("partnerDisplayName") != null ? event.getProperty("partnerDisplayName") : event.getProperty("partnerID");
				names.put(event.getProperty("partnerID"), name);
				// Only the exact string "false" suppresses the line, so a missing property still
				// prints it, and any action other than "enter" reads as left.
				if (!"false".equals(event.getProperty("appendSystemMessage"))) {
					getTranscriptArea().append("system_msg_userjoin", "<i>" + StringEscapeUtils.escapeHtml(String.valueOf(name)) + " "
							+ ("enter".equals(event.getProperty("action")) ? "entered" : "left") + "</i>");
				}
			}
		}
	}

	protected void send(String text) {
		JSONObject json = new JSONObject();
		// The text is HTML-escaped into the richText field of a JSON entry appended to the room's
		// CHAT list; a send failure is only logged.
		json.put("richText", StringEscapeUtils.escapeHtml(text));
		try {
			PersistentChatUtil.getHttpRtcController().addListEntry(spaceName, "CHAT", json.serialize(), null);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/** This user's typing state goes to the room's UserMap (key "<user>.pencilCell") when it changes. */
	protected void typing(boolean typing) {
		if (typing != this.typing) {
			this.typing = typing;
			PersistentChatUtil.getHttpRtcController().updateMapEntry(spaceName, "UserMap", CommunityAdapter.getAdvancedServerUserName() + ".pencilCell",
					String.valueOf(typing), null);
		}
	}

	private void close() {
		// Without a live shell, closed is called directly, so the map entry is still removed and
		// the room still left.
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().dispose();
		} else {
			closed();
		}
	}

	protected void closed() {
		// The entry is removed only if it still maps to this window, so a newer window for the
		// same space is kept.
		windows.remove(spaceName, this);
		if (transcriptFeed != null) {
			MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.ImTextReceived, transcriptFeed);
			MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.ManyToManyUserEnterExit, transcriptFeed);
			MessageProcessor.getInstance().deRegisterEventListener(fileListCode(), transcriptFeed);
		}
		// Leaving runs in a background job, like joining.
		background("leaveRoom", () -> adapter.leave());
	}
}
