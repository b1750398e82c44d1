/*
 * Tests the application's event handler through the shared message bus: reporting records on
 * initialize, chat window counting, a policy that filters the update preference page, community
 * and person summaries, signing out before the workbench closes, and timezone remapping. All tests
 * share the singleton MessageProcessor and one static RTCEventHandler. post() therefore waits for
 * the bus to pass an event on before any assertion is made. Tests that need a community sign in to
 * localhost as a test user whose password is the name plus "-pw".
 */
package com.ibm.collaboration.realtime.application;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.StandardMessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.messages.ApplicationReportingRecordMessage;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.icu.util.TimeZone;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApplicationJobsTest {

	/**
	 * The preference page whose filtering the plug-in update policy switches on and off.
	 */
	private static final String UPDATE_PAGE = "org.eclipse.update.internal.ui.preferences.MainPreferencePage";

	/**
	 * Shared by all tests and set only in handler(), so later calls reuse the same instance.
	 */
	private static RTCEventHandler handler;

	/** Posts the event and waits until the bus has handed it on. */
	private static void post(MessageEvent event) throws InterruptedException {
		MessageProcessor.getInstance().postMessageEvent(event);
		// Relies on the bus handling events in posting order: once the marker listener fires, the
		// event posted before it has been handled.
		CountDownLatch drained = new CountDownLatch(1);
		MessageEventCode code = new MessageEventCode("/test/drained");
		MessageEventAdapter marker = new MessageEventAdapter() {
			public boolean handleMessageEvent(MessageEvent e) {
				drained.countDown();
				return true;
			}
		};
		// The marker listener is registered before the marker is posted, so the marker cannot pass
		// unseen.
		MessageProcessor.getInstance().registerEventListener(code, marker);
		MessageProcessor.getInstance().postMessageEvent(new MessageEvent(code));
		// Fails the test if the bus has not reached the marker within 5 seconds.
		assertTrue(drained.await(5, TimeUnit.SECONDS));
		// Each call creates its own listener, so deregistering keeps listeners from piling up on
		// the shared bus.
		MessageProcessor.getInstance().deRegisterEventListener(code, marker);
	}

	private static CommunityInternal signIn(String user) throws InterruptedException {
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		info.setHostName("localhost");
		info.setSigninName(user);
		info.setPassword((user + "-pw").toCharArray());
		CommunityInternal community = CommunityUtil.login(info);
		// isLoggedIn may turn true only after login returns, so the loop polls up to 100 times at
		// 50 ms, about 5 seconds, before asserting.
		for (int i = 0; i < 100 && !community.isLoggedIn(); i++) {
			Thread.sleep(50);
		}
		assertTrue(community.isLoggedIn());
		return community;
	}

	/** The program registers one event handler; so do the tests. */
	private static synchronized void handler() {
		if (handler == null) {
			// A UiPlugin is constructed before the handler's init, and the instance is not kept.
			new UiPlugin();
			handler = new RTCEventHandler();
			handler.init();
		}
	}

	@Test
	void initializeCommandPostsReportingRecordsAndWindowsAreCounted() throws Exception {
		// A CopyOnWriteArrayList, because the listener adds from the bus side while the test
		// reads.
		List<String> records = new CopyOnWriteArrayList<String>();
		// Registered before the handler starts and never removed, so from here on no reporting
		// record is missed.
		MessageProcessor.getInstance().registerEventListener(ApplicationReportingRecordMessage.ApplicationReportingRecord,
				new MessageEventAdapter() {
					public boolean handleMessageEvent(MessageEvent event) {
						records.add((String) event.getProperty("description"));
						return true;
					}
				});
		handler();
		post(new MessageEvent(StandardMessageEventConstants.InitializeCommand));
		post(new MessageEvent(MessageEventConstants.ImWindowOpened));
		// The count is taken after one open; after a second open and one close it must be back to
		// this value.
		int open = RTCEventHandler.getOpenChatWindowCount();
		post(new MessageEvent(MessageEventConstants.ImWindowOpened));
		post(new MessageEvent(MessageEventConstants.ImWindowClosed));

		// Exactly two records: the first begins with the OS name and version, the second with the
		// product version and ends with the OS name.
		assertEquals(2, records.size());
		assertTrue(records.get(0).startsWith("os/name:" + System.getProperty("os.name") + ",version:"));
		assertTrue(records.get(1).startsWith("version/"), records.get(1));
		assertTrue(records.get(1).contains("release:8.0.0") && records.get(1).endsWith(",os.name:" + System.getProperty("os.name")));
		assertEquals(open, RTCEventHandler.getOpenChatWindowCount());
	}

	@Test
	void allowUserPluginUpdatesPolicyFiltersTheUpdatePageForTheDefaultCommunityOnly() throws Exception {
		// The policy is checked against the default community, so a signed-in one is needed.
		signIn("alice");
		// The policy branch is exercised with this application id set, and finally clears it so
		// other tests run without it.
		System.setProperty("eclipse.application", "com.ibm.collaboration.realtime.application.RTCApplication");
		try {
			handler();
			// The same policy for a connection id other than the default community must leave the
			// page unfiltered.
			MessageEvent other = new MessageEvent(MessageEventConstants.PolicyChanged);
			other.setProperty("policyKey", "AllowUserPluginUpdates");
			other.setProperty("connectionUID", "someone@elsewhere");
			other.setProperty("policyValue", Boolean.FALSE);
			post(other);
			assertFalse(WorkbenchAdapter.getInstance().isPreferencePageFiltered(UPDATE_PAGE));

			// For the default community, a false value filters the page.
			MessageEvent event = new MessageEvent(MessageEventConstants.PolicyChanged);
			event.setProperty("policyKey", "AllowUserPluginUpdates");
			event.setProperty("connectionUID", CommunityUtil.getDefaultCommunityId());
			event.setProperty("policyValue", Boolean.FALSE);
			post(event);
			assertTrue(WorkbenchAdapter.getInstance().isPreferencePageFiltered(UPDATE_PAGE));

			// Reposting the same event with TRUE removes the filter again.
			event.setProperty("policyValue", Boolean.TRUE);
			post(event);
			assertFalse(WorkbenchAdapter.getInstance().isPreferencePageFiltered(UPDATE_PAGE));
		} finally {
			System.clearProperty("eclipse.application");
		}
	}

	@Test
	void summariesDescribeSignedInCommunitiesAndWatchedPersons() throws Exception {
		CommunityInternal bob = signIn("bob");
		// Looking up a person in the signed-in community adds them to its watched list, which
		// gives the count of 1 below.
		PeopleUtil.getPerson("carol", bob.getId());
		StringWriter communities = new StringWriter();
		new ISACommunitySummary().write(new PrintWriter(communities));
		// The community summary shows the id, the login state and the update policy at its default
		// of true.
		assertTrue(communities.toString().contains("Community ID: " + bob.getId()));
		assertTrue(communities.toString().contains("Logged in: true"));
		assertTrue(communities.toString().contains("AllowUserPluginUpdates=true"));

		StringWriter persons = new StringWriter();
		new ISAPersonSummary().write(new PrintWriter(persons));
		// The person summary heads each community's list with host and user and numbers each
		// watched person.
		assertTrue(persons.toString().contains("Watched persons for [localhost (bob)]: 1"), persons.toString());
		assertTrue(persons.toString().contains("1.      carol"), persons.toString());
	}

	@Test
	void closingTheWorkbenchSignsTheCommunitiesOutFirst() throws Exception {
		CommunityInternal alice = signIn("alice");
		// Collects the types of login events the listener sees, from whatever thread sends them.
		List<Integer> loginEvents = new CopyOnWriteArrayList<Integer>();
		CommunityUtil.addListener(new CommunityListenerAdapter() { // as a plug-in's logout handler
			public void handleCommunityLoginEvent(CommunityLoginEvent event) {
				loginEvents.add(event.getType());
			}
		});
		// preShutdown returning true lets the workbench go on closing, and by then every community
		// is signed out and the listener has already been told.
		assertTrue(new RTCWorkbenchAdvisor().preShutdown());
		assertFalse(alice.isLoggedIn());
		assertFalse(CommunityUtil.isAnyCommunityLoggedIn());
		assertTrue(loginEvents.contains(2)); // told before the workbench goes on closing
	}

	@Test
	void onlyEstAndMstAreRemapped() {
		// The process-wide default zone is saved here and restored in finally, because each
		// setDefault below changes it for every other test.
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("EST"));
			// The test expects EST and MST to be replaced by their region ids and PST to be left
			// as it is.
			RTCAppUtils.remapJvmTimezones();
			assertEquals("America/New_York", TimeZone.getDefault().getID());
			TimeZone.setDefault(TimeZone.getTimeZone("MST"));
			RTCAppUtils.remapJvmTimezones();
			assertEquals("America/Denver", TimeZone.getDefault().getID());
			TimeZone.setDefault(TimeZone.getTimeZone("PST"));
			RTCAppUtils.remapJvmTimezones();
			assertEquals("PST", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
