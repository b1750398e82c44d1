/*
 * Builds a tool shell that stays on top and takes no focus on the first show, and reuses it on
 * later shows, refreshing only the status text each time. The name and directory labels are set
 * only when the shell is built. A mouseExit on the card hides it without disposing it, and once
 * dispose has run, show does nothing.
 */
package com.ibm.collaboration.realtime.people.internal.ui;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.Person;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small card with a person's name, status and directory telephone and mail address, shown
 * over a window where the mouse hovers and hidden when the mouse leaves it.
 */
public class HoverBusinessCard {

	private final Shell _parent;
	private final Person _person;
	private Shell _shell;
	private Label _status;
	/**
	 * Set by dispose and never cleared; show returns early once it is true.
	 */
	private boolean _disposed;

	/** The conversation context is where the card was asked for; null outside a conversation. */
	public HoverBusinessCard(Shell parent, Person person, Object conversationContext) {
		_parent = parent;
		_person = person;
	}

	/** Shows the card with its top left corner at the display location. */
	public void show(Point location) {
		if (_disposed || _parent.isDisposed()) {
			return;
		}
		// A shell that was disposed from outside is rebuilt, so its labels take the person's
		// current name and directory values.
		if (_shell == null || _shell.isDisposed()) {
			create();
		}
		_status.setText(MessageEventConstants.mapPartnerStatusToText(_person.getStatus()));
		// pack runs after the status text changes, so the shell resizes to fit the new text.
		_shell.pack();
		_shell.setLocation(location);
		_shell.setVisible(true);
	}

	private void create() {
		_shell = new Shell(_parent, SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS | SWT.BORDER);
		_shell.setLayout(new GridLayout(1, false));
		new Label(_shell, SWT.NONE).setText(_person.getDisplayName());
		_status = new Label(_shell, SWT.NONE);
		DirectoryInfo info = _person.getDirectoryInfo();
		// Only keys with a non-null value get a label, so a person without directory info shows
		// just the name and status.
		for (String key : new String[] { "Telephone", "MailAddress" }) {
			Object value = info == null ? null : info.get(key);
			if (value != null) {
				new Label(_shell, SWT.NONE).setText(value.toString());
			}
		}
		_shell.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				_shell.setVisible(false);
			}
		});
	}

	public boolean isDisposed() {
		return _disposed;
	}

	public void dispose() {
		_disposed = true;
		if (_shell != null && !_shell.isDisposed()) {
			_shell.dispose();
		}
	}
}
