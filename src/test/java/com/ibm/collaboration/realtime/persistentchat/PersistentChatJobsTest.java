/*
 * Runs the persistent chat plug-in against a local RtcServer in a fixed test order. Alice is the
 * program's own community user, and bob is a second HTTP client of the same server. start launches
 * the server, points the plug-ins' preferences at it and signs alice in. It also funnels selected
 * MessageProcessor events into one shared queue and plug-in login callbacks into a list, which the
 * tests consume through await and waitFor. Later tests rely on state left by earlier ones: bob's
 * client from test 2, alice in the lobby from test 3 and the den window from test 10. The server
 * is also stopped and restarted partway through.
 */
package com.ibm.collaboration.realtime.persistentchat;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.bcs.BroadcastSuitePlugIn;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.persistentchat.actions.ChatHistoryAction;
import com.ibm.collaboration.realtime.persistentchat.actions.ChatRoomInfoAction;
import com.ibm.collaboration.realtime.persistentchat.actions.ExtActionManageChatRooms;
import com.ibm.collaboration.realtime.persistentchat.actions.InviteOthersAction;
import com.ibm.collaboration.realtime.persistentchat.actions.ShowHideJoinLeaveAction;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.UserInfoObject;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.notificationcenter.NotificationListener;
import com.ibm.rtccore.standin.RtcServer;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Alice is the program (community, plug-in, room adapter); Bob is a second client of the same room server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersistentChatJobsTest {

	static RtcServer server;
	static String url;
	static CommunityInternal alice;
	/**
	 * Shared by every test; await drains it and drops events that do not match, so leftovers never
	 * reach a later test.
	 */
	static final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<MessageEvent>();
	/**
	 * Plug-in callbacks as strings such as "login" or "error 5"; waitFor removes each one it
	 * consumes, so a later wait needs a new callback.
	 */
	static final List<String> pluginEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Created in test 2 and reused by later tests, together with bobRooms.
	 */
	static HttpClientManager bob;
	static HttpRtcController bobRooms;

	@TempDir
	static Path dir;

	/**
	 * Writes a new Preferences into Plugin's private preferences field by reflection and returns
	 * it, so the plug-in reads its settings from the returned object.
	 */
	static Preferences prefs(Plugin plugin) throws Exception {
		// outside OSGi the plug-ins get their preferences handed in
		Preferences prefs = new Preferences();
		Field field = Plugin.class.getDeclaredField("preferences");
		field.setAccessible(true);
		field.set(plugin, prefs);
		return prefs;
	}

	@BeforeAll
	static void start() throws Exception {
		server = new RtcServer();
		// Port 0 lets the server pick a free port; url is then built from the port it reports.
		server.start(0);
		url = "http://127.0.0.1:" + server.getPort();
		prefs(new BroadcastSuitePlugIn()).setValue(BroadcastSuitePlugIn.ADVANCED_SERVER_URL, url);
		PreferenceStore store = new PreferenceStore();
		// The subclass also answers getPreferenceStore with a local PreferenceStore, next to the
		// reflected Preferences.
		prefs(new ExtPersistentChatPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		prefs(new UiPlugin());
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		info.setHostName("localhost");
		info.setSigninName("alice");
		info.setPassword("alice-pw".toCharArray());
		alice = CommunityUtil.login(info);
		// Waits up to 100 × 50 ms for the community login without asserting, so a failed login
		// only surfaces in the tests.
		for (int i = 0; i < 100 && !alice.isLoggedIn(); i++) {
			Thread.sleep(50);
		}
		MessageEventAdapter collect = new MessageEventAdapter() {
			public boolean handleMessageEvent(MessageEvent event) {
				return events.add(event);
			}
		};
		// The file-list code ends in the room name, lobby, matching the code awaited in test 4.
		for (MessageEventCode code : new MessageEventCode[] {MessageEventConstants.ImTextReceived, MessageEventConstants.ManyToManyUserEnterExit,
				MessageEventConstants.ImTextTyping, new MessageEventCode("/app/pchat/file/list/lobby")}) {
			MessageProcessor.getInstance().registerEventListener(code, collect);
		}
		ExtPersistentChatPlugin.addListener(new IPersistentChatPluginListener() {
			public void communityLoginEvent() {
				pluginEvents.add("login");
			}

			public void communityLogoutEvent() {
				pluginEvents.add("logout");
			}

			public void errorConnecting(int code) {
				pluginEvents.add("error " + code);
			}
		});
	}

	/**
	 * Each client gets two started dispatchers, passed as posts then gets, and reports through the
	 * given notification center.
	 */
	static HttpClientManager client(NotificationCenter center) {
		DefaultCommandDispatcher posts = new DefaultCommandDispatcher(), gets = new DefaultCommandDispatcher();
		posts.start();
		gets.start();
		return new HttpClientManager(posts, gets, center);
	}

	/**
	 * Polls the shared queue against one 10 second deadline and discards events that fail the code
	 * or predicate. A null poll means the deadline passed; fail then throws, so the null return is
	 * never reached.
	 */
	static MessageEvent await(MessageEventCode code, Predicate<MessageEvent> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (MessageEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (e.matches(code) && match.test(e)) {
				return e;
			}
		}
		fail("no " + code);
		return null;
	}

	/**
	 * Checks every 25 ms up to 200 times (about 5 seconds), then removes one occurrence, so the
	 * same callback must arrive again for a later wait.
	 */
	static void waitFor(String pluginEvent) throws InterruptedException {
		for (int i = 0; i < 200 && !pluginEvents.contains(pluginEvent); i++) {
			Thread.sleep(25);
		}
		assertTrue(pluginEvents.remove(pluginEvent), pluginEvent + " in " + pluginEvents);
	}

	@Test
	@Order(1)
	void communityLoginStartsTheServerSessionAndLogoutEndsIt() throws Exception {
		// The manage-rooms action starts disabled and its enabled state follows the plug-in's
		// login.
		ExtActionManageChatRooms manage = new ExtActionManageChatRooms();
		Action action = new Action() {
		};
		manage.init(action);
		assertFalse(action.isEnabled());
		ExtCommunityAdapter adapter = new ExtCommunityAdapter();
		// A login event of type 1 starts the plug-in's server session; type 2 further down ends
		// it.
		adapter.handleCommunityLoginEvent(new CommunityLoginEvent(alice.getId(), 1, null));
		waitFor("login");
		assertTrue(ExtPersistentChatPlugin.isLoggedIn() && HTTPUtils.getHttpClient().isLoggedIn());
		assertTrue(action.isEnabled());
		// the session's cookies carry the server's token; a queued GET goes out with them
		assertNotNull(HTTPUtils.getHttpClient().getLtpaToken());
		// One-element array so the response callback lambda can write the status code.
		final int[] status = new int[1];
		GetMethod check = new GetMethod("/token_check.jsp");
		HTTPUtils.getHttpClient().get(check, (code, method) -> status[0] = code);
		for (int i = 0; i < 100 && status[0] == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(200, status[0]);

		adapter.handleCommunityLoginEvent(new CommunityLoginEvent(alice.getId(), 2, null));
		waitFor("logout");
		assertFalse(ExtPersistentChatPlugin.isLoggedIn() || HTTPUtils.getHttpClient().isLoggedIn());
		assertFalse(action.isEnabled());
		adapter.handleCommunityLoginEvent(new CommunityLoginEvent(alice.getId(), 1, null));
		waitFor("login");
		// A login after a logout is reported as a relogin.
		assertTrue(ExtPersistentChatPlugin.isRelogin());
	}

	@Test
	@Order(2)
	void aWrongPasswordFailsAndATokenSignsIn() throws Exception {
		NotificationCenter center = NotificationCenter.getNotificationCenter("bob");
		List<String> notices = new CopyOnWriteArrayList<String>();
		center.addNotificationListener("LoginFailed", n -> notices.add(n.getType()));
		center.addNotificationListener("LoginSuccess", n -> notices.add(n.getType()));
		bob = client(center);
		bob.connect(url, "bob", "wrong", null);
		// The wrong password makes login answer 302 and post only LoginFailed.
		assertEquals(302, bob.login().statusCode);
		assertEquals(List.of("LoginFailed"), notices);
		assertFalse(bob.isLoggedIn());

		HttpClientManager byToken = client(NotificationCenter.getNotificationCenter("token"));
		// Reuses the token alice's HTTP client received in test 1, verified through the plug-in's
		// TOKEN_VERIFY_URL.
		byToken.connectWithLtpaToken(url, "alice", HTTPUtils.getHttpClient().getLtpaToken(), null, ExtPersistentChatPlugin.TOKEN_VERIFY_URL);
		assertEquals(200, byToken.login().statusCode);
		assertTrue(byToken.isLoggedIn());

		bob.connect(url, "bob", "bob-pw", null);
		bob.login();
		assertTrue(bob.isLoggedIn());
		// The notices accumulate across both attempts, in the order they happened.
		assertEquals(List.of("LoginFailed", "LoginSuccess"), notices);
		DefaultCommandDispatcher updates = new DefaultCommandDispatcher();
		updates.start();
		// bobRooms sends bob's room operations and reports updates to the "bob" center, which test
		// 10 listens on.
		bobRooms = new HttpRtcController(5, bob, center, updates);
	}

	@Test
	@Order(3)
	void twoUsersInOneRoomReachTheEventBus() throws Exception {
		RtcRoomAdapter room = new RtcRoomAdapter("lobby");
		// join followed by processBufferedUpdates publishes alice's own enter event before bob
		// joins.
		room.join();
		room.processBufferedUpdates();
		await(MessageEventConstants.ManyToManyUserEnterExit, e -> "alice".equals(e.getProperty("loginId")) && "enter".equals(e.getProperty("action")));

		bobRooms.join("lobby", null, "Bob Baker");
		MessageEvent enter = await(MessageEventConstants.ManyToManyUserEnterExit, e -> "bob".equals(e.getProperty("loginId")));
		assertEquals("enter", enter.getProperty("action"));
		assertEquals("Bob Baker", enter.getProperty("partnerDisplayName"));
		assertEquals("lobby", enter.getProperty("conversationID"));

		bobRooms.addListEntry("lobby", "CHAT", "{\"richText\":\"hello <img src=\\\"/smile.gif\\\">\"}", null);
		MessageEvent text = await(MessageEventConstants.ImTextReceived, e -> true);
		// The relative image path arrives rewritten against the server url, so /smile.gif becomes
		// url followed by /smile.gif.
		assertEquals("hello <img src=\"" + url + "/smile.gif\">", text.getProperty("text"));
		assertEquals("bob", text.getProperty("partnerID"));
		assertEquals(alice.getId(), text.getProperty("connectionUID"));

		// Setting bob.pencilCell to "true" in the UserMap container reaches alice as a typing
		// event with isTyping TRUE.
		bobRooms.updateMapEntry("lobby", "UserMap", "bob.pencilCell", "true", null);
		assertEquals(Boolean.TRUE, await(MessageEventConstants.ImTextTyping, e -> true).getProperty("isTyping"));

		bobRooms.leave("lobby");
		// The exit is matched on partnerID, whereas bob's enter was matched on loginId.
		assertEquals("exit", await(MessageEventConstants.ManyToManyUserEnterExit, e -> "bob".equals(e.getProperty("partnerID"))).getProperty("action"));
	}

	@Test
	@Order(4)
	void roomFilesAreSharedAndDeleted() throws Exception {
		RtcRoomAdapter room = new RtcRoomAdapter("lobby");
		// The file holds the 6 bytes of "agenda", which is the count the upload listener reports.
		Path file = Files.writeString(dir.resolve("notes.txt"), "agenda");
		List<String> progress = new CopyOnWriteArrayList<String>();
		room.uploadFile(file.toString(), true, new FileUploadListener() {
			public void bytesUploaded(int count) {
				progress.add("bytes " + count);
			}

			public void uploadError(String message) {
				progress.add("error");
			}

			public void uploadComplete() {
				progress.add("complete");
			}
		});
		MessageEventCode files = new MessageEventCode("/app/pchat/file/list/lobby");
		MessageEvent added = await(files, e -> "add".equals(e.getProperty("action")));
		assertEquals("notes.txt", added.getProperty("name"));
		// By the time the add event arrives, the listener has seen the byte count and completion,
		// and no error.
		assertEquals(List.of("bytes 6", "complete"), progress);
		// Deletion goes by the uid from the add event; the remove event must carry the same uid.
		room.deleteFile((String) added.getProperty("uid"));
		assertEquals(added.getProperty("uid"), await(files, e -> "remove".equals(e.getProperty("action"))).getProperty("uid"));
	}

	@Test
	@Order(5)
	void alertSettingsAreSavedUnderTheChatRoomKey() {
		Preferences own = ExtPersistentChatPlugin.getDefault().getPluginPreferences();
		own.setValue("pref_alertmewhen_soundenabled", true);
		own.setValue("pref_alertmewhen_soundfile", "ding.wav");
		ExtAlertMeWhenPref pref = new ExtAlertMeWhenPref();
		// saveValues copies the plug-in's own alert settings into UiPlugin's preferences under
		// keys prefixed AlertChatRoomKey.
		pref.saveValues();
		Preferences ui = UiPlugin.getDefault().getPluginPreferences();
		assertTrue(ui.getBoolean("AlertChatRoomKey.playSound"));
		assertEquals("ding.wav", ui.getString("AlertChatRoomKey.soundFile"));
		// resetDefaults returns true here; saving afterwards clears both stores, leaving sound off
		// and the file name empty.
		assertTrue(pref.resetDefaults());
		pref.saveValues();
		assertFalse(ui.getBoolean("AlertChatRoomKey.playSound") || own.getBoolean("pref_alertmewhen_soundenabled"));
		assertEquals("", own.getString("pref_alertmewhen_soundfile"));
	}

	@Test
	@Order(6)
	void notificationCentersDeliverBySender() {
		// Named centers are cached by name and are separate from the shared center.
		NotificationCenter named = NotificationCenter.getNotificationCenter("jobs");
		assertSame(named, NotificationCenter.getNotificationCenter("jobs"));
		assertNotSame(named, NotificationCenter.getSharedNotificationCenter());
		Object a = new Object(), b = new Object();
		List<Object> heard = new CopyOnWriteArrayList<Object>();
		NotificationListener fromA = n -> heard.add("a:" + n.getData());
		// This listener hears only notifications sent by a; the next one hears "Update" from any
		// sender.
		named.addNotificationListener(a, "Update", fromA);
		named.addNotificationListener("Update", n -> heard.add("any:" + n.getData()));
		named.notify(a, "Update", 1);
		named.notify(b, "Update", 2);
		named.notify(new Notification(a, "Other", 3));
		NotificationCenter.getSharedNotificationCenter().notify(a, "Update", 4);
		// Value 1 from a reaches both listeners with the any-sender one first, and 2 from b
		// reaches only that one. Value 3 has a different type and 4 went to the shared center, so
		// neither is heard.
		assertEquals(List.of("any:1", "a:1", "any:2"), heard);
		named.removeNotificationListener(a, "Update", fromA);
		// After the a-listener is removed and the center disposed, a further notify adds nothing.
		NotificationCenter.disposeNotificationCenter("jobs");
		named.notify(a, "Update", 5);
		assertEquals(3, heard.size());
	}

	@Test
	@Order(8)
	void theRoomWindowsActionsOpenTheRoomsPages() throws Exception {
		Display display = Display.getDefault();
		RtcRoomWindow.enterRoom("faq");
		ImChatWindowHandler window = null;
		// Pumps SWT events until the faq chat window exists or 10 s pass.
		for (long end = System.currentTimeMillis() + 10000; window == null && System.currentTimeMillis() < end; window = ImChatPlugin.getChatWindow("faq")) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertNotNull(window);
		// history, details and (for the room's manager) add people each open the room's page in a window of their own
		for (ChatWindowAction action : new ChatWindowAction[] {new ChatHistoryAction(), new ChatRoomInfoAction(), new InviteOthersAction()}) {
			action.setChatWindowHandler(window);
			assertTrue(action.isEnabled());
			action.run();
		}
		// Four shells titled faq: the room window plus one for each of the three actions.
		assertEquals(4, Stream.of(display.getShells()).filter(shell -> "faq".equals(shell.getText())).count());
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
	}

	@Test
	@Order(7)
	void aDroppedServerIsPolledFiveTimesThenTheRoomIsRejoined() throws Exception {
		// alice is still in the lobby (test 3); no room window is open yet (a browser engine's processes would hold the server's sockets open)
		List<String> notices = new CopyOnWriteArrayList<String>();
		// Listens on the plug-in's own center, where reconnection attempts, update errors and room
		// joins are reported.
		NotificationCenter center = PersistentChatUtil.getNotificationCenter();
		center.addNotificationListener("TryingReconnection", n -> notices.add(n.getType()));
		center.addNotificationListener("UpdateError", n -> notices.add(n.getType()));
		// A Joined notification is recorded by room name when its data is a UserInfoObject,
		// otherwise as a string, so a rejoin of the lobby adds "lobby".
		center.addNotificationListener("Joined", n -> notices.add(n.getData() instanceof UserInfoObject ? ((UserInfoObject) n.getData()).getRoomName() : "" + n.getData()));
		int port = server.getPort();
		long dropped = System.currentTimeMillis();
		// Stopping the server makes alice's outstanding update poll fail.
		server.stop();
		// the controller retries the failed poll 5 times 5 s apart (fixed in the code), then drops the rooms
		for (int i = 0; i < 400 && !notices.contains("UpdateError"); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("TryingReconnection", "TryingReconnection", "TryingReconnection", "TryingReconnection", "TryingReconnection",
				"TryingReconnection", "UpdateError"), notices);
		// Retries 5 s apart give at least 24 s between the stop and UpdateError, allowing for
		// timing slack.
		assertTrue(System.currentTimeMillis() - dropped >= 24000);
		// Restarting on the same port keeps the stored url valid for the rejoin.
		server.start(port);
		// the adapter's rejoin is scheduled 10 s after the loss; then updates flow again
		for (int i = 0; i < 200 && !notices.contains("lobby"); i++) {
			Thread.sleep(100);
		}
		assertTrue(notices.contains("lobby"), notices.toString());
		// Bob joins again and posts; the text reaching alice shows updates flow after the rejoin.
		bobRooms.join("lobby", null, "Bob Baker");
		bobRooms.addListEntry("lobby", "CHAT", "{\"richText\":\"back again\"}", null);
		assertEquals("back again", await(MessageEventConstants.ImTextReceived, e -> true).getProperty("text"));
	}

	/**
	 * Pumps SWT events until done holds, failing after 10 s, so UI work queued by the code under
	 * test runs while the test waits.
	 */
	static void spin(BooleanSupplier done) throws InterruptedException {
		Display display = Display.getDefault();
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	@Test
	@Order(9)
	void aLeaveIsToldOnce() throws Exception {
		// bob is in the lobby again (test 7)
		bobRooms.leave("lobby");
		assertEquals("Bob Baker", await(MessageEventConstants.ManyToManyUserEnterExit, e -> "exit".equals(e.getProperty("action"))).getProperty("partnerDisplayName"));
		// Waits 2 s, then checks that no further enter or exit event arrived, so the leave was
		// reported only once.
		Thread.sleep(2000);
		assertTrue(events.stream().noneMatch(e -> e.matches(MessageEventConstants.ManyToManyUserEnterExit)), events.toString());
	}

	/**
	 * Set in test 10 and reused by test 11.
	 */
	static ImChatWindowHandler den;

	@Test
	@Order(10)
	void typingIsSentFromTheRoomWindowAndShownInIt() throws Exception {
		List<String> bobHears = new CopyOnWriteArrayList<String>();
		// Records every UserMap operation in bob's updates as key=value.
		NotificationCenter.getNotificationCenter("bob").addNotificationListener(RtcControllerEvent.UPDATE_EVENT, n -> {
			for (Object op : ((RtcControllerEvent) n.getData()).getUpdate().getOperationsForContainer("UserMap")) {
				bobHears.add(((OperationMemento) op).getKey() + "=" + ((OperationMemento) op).getValue());
			}
		});
		RtcRoomWindow.enterRoom("den");
		spin(() -> (den = ImChatPlugin.getChatWindow("den")) != null);
		bobRooms.join("den", null, "Bob Baker");
		// The first Text child of the window's shell is taken as the message input, and the first
		// Label further down as the typing indicator.
		Text input = (Text) Stream.of(den.getShell().getChildren()).filter(c -> c instanceof Text).findFirst().get();
		// A non-empty input must reach bob as alice.pencilCell=true, and clearing it as false.
		input.setText("h");
		spin(() -> bobHears.contains("alice.pencilCell=true"));
		input.setText("");
		spin(() -> bobHears.contains("alice.pencilCell=false"));

		Label typing = (Label) Stream.of(den.getShell().getChildren()).filter(c -> c instanceof Label).findFirst().get();
		bobRooms.updateMapEntry("den", "UserMap", "bob.pencilCell", "true", null);
		// The indicator uses the display name bob gave when joining.
		spin(() -> typing.getText().equals("Bob Baker is typing..."));
		bobRooms.updateMapEntry("den", "UserMap", "bob.pencilCell", "false", null);
		spin(() -> typing.getText().isEmpty());
	}

	@Test
	@Order(11)
	void hidingJoinLinesHidesThemInTheRoomPage() throws Exception {
		ExtPersistentChatPlugin.getDefault().getPluginPreferences().setValue("showjoinevents", true);
		ShowHideJoinLeaveAction action = new ShowHideJoinLeaveAction();
		action.setChatWindowHandler(den);
		// The transcript's Browser is the first child of the transcript area's browser control.
		org.eclipse.swt.browser.Browser page = (org.eclipse.swt.browser.Browser) den.getTranscriptArea().getBrowser().getChildren()[0];
		// Script returning the computed display style of the first user-join system line, or null
		// if there is none.
		String display = "var line = document.querySelector('.messageBlock[username=\"system_msg_userjoin\"]');"
				+ " return line ? getComputedStyle(line).display : null";
		spin(() -> "block".equals(page.evaluate(display)));
		// With showjoinevents on, running the action unchecks it, and the join line's style
		// becomes none.
		action.run();
		assertFalse(action.isChecked());
		spin(() -> "none".equals(page.evaluate(display)));
	}

	@Test
	@Order(12)
	void withUseTokensTheCommunitysLoginTokenSignsInToTheRtcServer() throws Exception {
		BroadcastSuitePlugIn.getDefault().getPluginPreferences().setValue("useTokens", true);
		// Registers the adapter on alice, so her real logout and login reach the plug-in instead
		// of the direct calls used in test 1.
		alice.addListener(new ExtCommunityAdapter());
		alice.logout();
		waitFor("logout");
		alice.login();
		waitFor("login");
		assertTrue(HTTPUtils.getHttpClient().isLoggedIn());
	}

	@Test
	@Order(13)
	void aRoomLeftAtLogoutAndRejoinedTwiceTellsALeaveOnce() throws Exception {
		RtcRoomAdapter room = new RtcRoomAdapter("hall");
		room.join();
		room.processBufferedUpdates();
		// leave(true) followed by two rejoins; bob's later leave must still produce a single exit
		// event.
		room.leave(true);
		room.rejoin();
		room.rejoin();
		bobRooms.join("hall", null, "Bob Baker");
		bobRooms.leave("hall");
		await(MessageEventConstants.ManyToManyUserEnterExit, e -> "exit".equals(e.getProperty("action")) && "bob".equals(e.getProperty("partnerID")));
		Thread.sleep(2000);
		// After 2 s, no other exit event may remain in the queue.
		assertTrue(events.stream().noneMatch(e -> "exit".equals(e.getProperty("action"))), events.toString());
	}
}
