/*
 * Builds the host's toolbar inside a shell it is given and turns button clicks and menu choices
 * into AppshareToolbarListener calls. The participants label keeps a running count, starting at
 * zero, from ParticipantsListener events. The control label changes through drivingControlChanged.
 * The switch menu is rebuilt on every click from the host's current application list. dispose
 * removes the body and detaches the close handler, so the shell it leaves behind no longer reports
 * toolbarClosed.
 */
package com.ibm.collaboration.realtime.instantshare.pages;

import com.ibm.collaboration.realtime.appshare.host.WindowInfo;
import com.ibm.collaboration.realtime.instantshare.events.AppshareToolbarListener;
import com.ibm.collaboration.realtime.instantshare.strings.Messages;
import com.ibm.collaboration.realtime.meeting.ParticipantsEvent;
import com.ibm.collaboration.realtime.meeting.ParticipantsListener;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The host's toolbar while sharing: stop, switch what is shared, allow remote control, and who
 * is in the meeting and who controls the share.
 */
public class FloatingToolbar implements ParticipantsListener {
	private final Shell shell;
	private final AppshareToolbarListener listener;
	private final Composite body;
	private final Label participants;
	private final Label control;
	private final ShellAdapter closeHandler;
	/**
	 * Changed only inside the runnables posted by showParticipants, so every update runs in order
	 * on the display thread.
	 */
	private int participantCount = 0;

	public FloatingToolbar(Shell shell, final AppshareToolbarListener listener, int type, int handle, String communityId) {
		this.shell = shell;
		this.listener = listener;
		shell.setLayout(new RowLayout());
		body = new Composite(shell, SWT.NONE);
		body.setLayout(new RowLayout());

		Button stop = new Button(body, SWT.PUSH);
		stop.setText(Messages.hostbar_stopbutton_alt);
		stop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				listener.stopSharingClicked();
			}
		});

		final Button switchShare = new Button(body, SWT.PUSH);
		switchShare.setText(Messages.hostbar_switchsharing_alt);
		switchShare.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showSwitchMenu(switchShare);
			}
		});

		// A toggle button whose selection is the allowed state. Its label flips to the stop text
		// while it is pressed, before the listener hears the new state.
		final Button allow = new Button(body, SWT.TOGGLE);
		allow.setText(Messages.hostbar_allowcontrol_alt);
		allow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				allow.setText(allow.getSelection() ? Messages.hostbar_stopallowcontrol_alt : Messages.hostbar_allowcontrol_alt);
				listener.allowControlClicked(allow.getSelection());
			}
		});

		participants = new Label(body, SWT.NONE);
		control = new Label(body, SWT.NONE);
		control.setText(Messages.hostbar_controlnottaken);
		// Posts a zero delta, so the label shows a count of 0 once the display thread runs it.
		showParticipants(0);

		// Kept in a field so dispose can remove exactly this listener from a shell the toolbar
		// does not own.
		closeHandler = new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				listener.toolbarClosed();
			}
		};
		shell.addShellListener(closeHandler);
	}

	/**
	 * A new Menu is built each time. It lists desktop (type 0) and frame (type 1) with handle 0,
	 * then each application window the host does not filter, as type 2 with its window handle. The
	 * button's bottom-left corner is converted to display coordinates so the menu opens just below
	 * it.
	 */
	private void showSwitchMenu(Button button) {
		Menu menu = new Menu(button);
		item(menu, Messages.menuitem_sharedesktop, 0, 0);
		item(menu, Messages.menuitem_shareframe, 1, 0);
		for (Object window : InstantShareHost.getApplicationList()) {
			WindowInfo info = (WindowInfo) window;
			if (!InstantShareHost.isFilteredWindow(info.getWindowTitle()))
				item(menu, info.getWindowTitle(), 2, info.getWindowHandle());
		}
		menu.setLocation(button.toDisplay(0, button.getSize().y));
		menu.setVisible(true);
	}

	/**
	 * Each item captures its type and handle, so choosing it passes them unchanged to
	 * switchAppClicked.
	 */
	private void item(Menu menu, String text, final int type, final int handle) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				listener.switchAppClicked(type, handle);
			}
		});
	}

	/**
	 * delta is added rather than set, so both joins and leaves must arrive: for example, 3 joined
	 * and then 1 left shows 2. asyncExec lets participant events come from any thread. The
	 * disposal check covers a toolbar that is gone by the time the runnable runs.
	 */
	private void showParticipants(final int delta) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (participants.isDisposed())
					return;
				participantCount += delta;
				participants.setText(NLS.bind(Messages.hostbar_participants, Integer.valueOf(participantCount)));
				// Resizes the shell to fit the new label width.
				shell.pack();
			}
		});
	}

	/** A viewer took (true) or gave back (false) the control of the share. */
	public void drivingControlChanged(boolean driving) {
		if (control.isDisposed())
			return;
		control.setText(driving ? Messages.hostbar_controltaken : Messages.hostbar_controlnottaken);
		shell.pack();
	}

	public void participantsJoined(ParticipantsEvent e) {
		showParticipants(e.getParticipants().length);
	}

	public void participantsLeft(ParticipantsEvent e) {
		showParticipants(-e.getParticipants().length);
	}

	/**
	 * Disposes only the body composite and removes only the close listener; the shell itself stays
	 * open for its owner.
	 */
	public void dispose() {
		if (!shell.isDisposed())
			shell.removeShellListener(closeHandler);
		if (!body.isDisposed())
			body.dispose();
	}
}
