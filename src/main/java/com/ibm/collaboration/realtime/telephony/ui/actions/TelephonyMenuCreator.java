/*
 * Builds the pop-up call menu as SWT items: call, video call when the community allows video, a
 * separator, then call options. Each item runs a TelephonyUtil call on the persons captured when
 * the menu was built, so a menu acts on the selection it was created for. Only the menus from the
 * shell and control variants are tracked and replaced.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The call options menu of the contact list's call button: call or video call the selected
 * persons, or open the invite dialog to choose whom to call.
 */
public class TelephonyMenuCreator implements IMenuCreator {

	private Menu _menu;

	/** The menu for the persons; the previous menu is disposed. */
	public Menu getMenu(Shell shell, boolean isToolBarAction, final Person[] persons) {
		// Keeps only one tracked menu alive: each new one replaces and frees the last.
		dispose();
		_menu = new Menu(shell, SWT.POP_UP);
		fill(_menu, persons);
		return _menu;
	}

	public Menu getMenu(Control parent) {
		// No persons here, so call and video call come disabled and only the options item is
		// usable.
		return getMenu(parent.getShell(), true, new Person[0]);
	}

	public Menu getMenu(Menu parent) {
		// This menu is not stored in _menu, so dispose does not free it.
		Menu menu = new Menu(parent);
		fill(menu, new Person[0]);
		return menu;
	}

	public void dispose() {
		if (_menu != null && !_menu.isDisposed()) {
			_menu.dispose();
		}
		_menu = null;
	}

	private static void fill(Menu menu, final Person[] persons) {
		// The call items need at least one person and a valid selection; null or empty persons
		// disable them.
		boolean selected = persons != null && persons.length > 0;
		MenuItem call = addItem(menu, Messages.call, new Runnable() {
			public void run() {
				TelephonyUtil.startAudioCall(persons);
			}
		});
		call.setEnabled(selected && TelephonyUtil.isValidAudioCallSelection(persons));
		if (CommunityAdapter.isAllowVideoChat()) {
			MenuItem video = addItem(menu, Messages.video_call, new Runnable() {
				public void run() {
					TelephonyUtil.startVideoCall(persons);
				}
			});
			video.setEnabled(selected && TelephonyUtil.isValidCallSelection(persons, "video")); //$NON-NLS-1$
		}
		new MenuItem(menu, SWT.SEPARATOR);
		addItem(menu, Messages.call_opts, new Runnable() {
			public void run() {
				TelephonyUtil.openTelephonyInviteDialog(persons, false);
			}
		});
	}

	private static MenuItem addItem(Menu menu, String text, final Runnable runnable) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		// The mnemonic marker is stripped from the label text.
		item.setText(SwtUtils.removeMnemonic(text));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runnable.run();
			}
		});
		return item;
	}
}
