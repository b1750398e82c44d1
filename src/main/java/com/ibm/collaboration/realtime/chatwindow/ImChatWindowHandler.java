/*
 * Builds and runs one chat window. open creates the shell with a tool bar, a transcript area and a
 * one-line input, registers the window with ImChatPlugin and shows it. Enter sends the typed line
 * through send, every edit reports typing, and disposing the shell unregisters the window,
 * disposes the added actions and calls closed. Subclasses supply send, typing and closed.
 * addAction and getToolBar need open to have run first.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A chat window: a tool bar of chat window actions, the transcript and a line to type in. Create
 * and use it on the UI thread.
 */
public class ImChatWindowHandler implements ChatWindowHandler {

	private final String conversationId;
	/**
	 * The actions added to the tool bar, kept so they can be disposed together with the window.
	 */
	private final List<ChatWindowAction> actions = new ArrayList<ChatWindowAction>();
	private Shell shell;
	private ToolBarManager toolBar;
	private TranscriptArea transcript;
	private Text input;

	public ImChatWindowHandler(String conversationId) {
		this.conversationId = conversationId;
	}

	protected void open(String title) {
		shell = new Shell(Display.getDefault());
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		toolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolBar.createControl(shell);
		transcript = new TranscriptArea(shell);
		transcript.getBrowser().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		input = new Text(shell, SWT.BORDER | SWT.SINGLE);
		input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		input.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				// An empty line is neither sent nor cleared.
				if (input.getText().length() > 0) {
					send(input.getText());
					input.setText("");
				}
			}
		});
		input.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Reports on each modification whether the field now holds text; clearing the
				// field after a send reports false.
				typing(input.getText().length() > 0);
			}
		});
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Unregisters first, so a lookup by conversation id stops returning a window that
				// is being torn down.
				ImChatPlugin.closed(ImChatWindowHandler.this);
				for (ChatWindowAction action : actions) {
					action.dispose();
				}
				closed();
			}
		});
		ImChatPlugin.opened(this);
		shell.setSize(520, 420);
		shell.open();
	}

	/** Puts the action on the tool bar, working on this window. */
	protected void addAction(ChatWindowAction action) {
		actions.add(action);
		// The handler is set before the action reaches the tool bar, so the action can already
		// find its window when it is shown.
		action.setChatWindowHandler(this);
		toolBar.add(action);
		// on GTK the tool bar's repacking shrinks an open window to its contents; it keeps its size
		Point size = shell.getSize();
		toolBar.update(true);
		shell.setSize(size);
	}

	/** Sends a typed line; the window of a conversation kind says how. */
	protected void send(String text) {
	}

	/** Called on each change of the line being typed: whether it holds text now. */
	protected void typing(boolean typing) {
	}

	/** Called once the window is gone. */
	protected void closed() {
	}

	public String getConversationId() {
		return conversationId;
	}

	public Shell getShell() {
		return shell;
	}

	public ToolBar getToolBar() {
		return toolBar.getControl();
	}

	public TranscriptArea getTranscriptArea() {
		return transcript;
	}

	/** A dimmed window shows its transcript but takes no input. */
	public void setDimmed(boolean dimmed) {
		// Does nothing before open or after the shell is disposed.
		if (shell != null && !shell.isDisposed()) {
			input.setEnabled(!dimmed);
			transcript.getBrowser().setEnabled(!dimmed);
		}
	}
}
