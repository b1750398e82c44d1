/*
 * Each open call makes a top-level shell, fills it with a Browser whose HTML is fetched through
 * the shared HTTP client, and opens it. openChat loads one view of a room page. openAdminPage
 * loads the room list and adds a field and a button that pass a typed name to
 * RtcRoomWindow.enterRoom.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.rtccore.connection.HttpClientManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Windows showing the server's chat room pages: a room's views (1 FAQ, 2 details, 4 add a FAQ,
 * 5 history, 6 add people) and the room list, where a room can be entered. Call on the UI thread.
 */
public class PersistentChatWindow {

	public static void openChat(PCItemChat chat, int view) {
		Shell shell = shell(chat.getSpaceName());
		// The space name is UTF-8 URL-encoded into the path, and the view number goes into the
		// query string unchecked.
		show(shell, "/chatrooms/" + HttpClientManager.utf8Encode(chat.getSpaceName()) + "?view=" + view);
		shell.open();
	}

	public static void openAdminPage() {
		final Shell shell = shell("Chat rooms");
		show(shell, "/chatrooms");
		final Text room = new Text(shell, SWT.BORDER);
		room.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button enter = new Button(shell, SWT.PUSH);
		enter.setText("Enter room");
		Listener enterRoom = new Listener() {
			public void handleEvent(Event event) {
				// Blank or whitespace-only input is ignored and the window stays open; otherwise
				// the trimmed name is entered and the list window closes.
				if (room.getText().trim().length() > 0) {
					RtcRoomWindow.enterRoom(room.getText().trim());
					shell.dispose();
				}
			}
		};
		enter.addListener(SWT.Selection, enterRoom);
		// DefaultSelection fires on Enter in the text field, so Enter acts like the button.
		room.addListener(SWT.DefaultSelection, enterRoom);
		shell.open();
	}

	private static Shell shell(String title) {
		Shell shell = new Shell(Display.getDefault());
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(480, 360);
		return shell;
	}

	/** Fetches the page with the session's cookies and shows it. */
	private static void show(Shell shell, String path) {
		Browser browser = new Browser(shell, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The callback writes into this slot, and the browser shows whatever it holds after
		// execMethod returns, so any status other than 200 leaves the fallback text.
		final String[] page = {"<html><body>The server could not be reached.</body></html>"};
		PersistentChatUtil.getHttpClient().execMethod(PersistentChatUtil.getMethod("GET", path), (status, method) -> {
			if (status == 200) {
				page[0] = PersistentChatUtil.getHttpClient().getResponseAsString(method);
			}
		});
		browser.setText(page[0]);
	}
}
