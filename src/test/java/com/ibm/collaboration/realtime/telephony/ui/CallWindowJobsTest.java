/*
 * Starts an OSGi framework in the test JVM, signs a user in, builds an extension registry from the
 * plug-ins' plugin.xml files and starts the telephony plug-ins by hand, then drives calls on a
 * real SWT display: outgoing calls through the telephony server, incoming ones from sipp scenarios
 * or a second server user, and the Preferred Numbers page. All tests share the static framework,
 * display and sign-in, plus the endpoint manager's state. preferComputer restores the preferred
 * endpoint after each test, and savedNumbersAreKnownAfterSignIn is ordered first so it sees the
 * state left by setup before the other tests add numbers.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The call window on the display, for calls the softphone places and receives on loopback. */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class CallWindowJobsTest {
	/**
	 * Folder whose <id>/plugin.xml files are read into the registry.
	 */
	static final String P = "src/main/plugins/";
	/**
	 * Volatile because ClassPathBundles may read it from any thread. It is null before start and
	 * after stop, when the helper reports no bundle.
	 */
	private static volatile Framework framework;
	private static BundleContext system;
	static Display display;
	static String communityId;

	/** Classes of the class path belong to the framework's system bundle. */
	public static class ClassPathBundles implements FrameworkUtilHelper {
		public Optional<Bundle> getBundle(Class<?> type) {
			return framework == null ? Optional.empty() : Optional.of(system.getBundle());
		}
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// the softphone's video is on in the plug-in customization, as a -pluginCustomization file sets it
		java.nio.file.Files.writeString(dir.resolve("custom.ini"), "com.ibm.collaboration.realtime.telephony.softphone/video.enabled=true\n");
		// Storage and instance area go under the temporary folder. Boot delegation of all
		// packages, with the application class loader as parent, lets bundles see the test class
		// path.
		Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of("eclipse.pluginCustomization", dir.resolve("custom.ini").toString(), Constants.FRAMEWORK_STORAGE,
				dir.resolve("fw").toString(), "osgi.instance.area", dir.resolve("ws").toUri().toString(), Constants.FRAMEWORK_BOOTDELEGATION, "*",
				Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP));
		fw.start();
		system = fw.getBundleContext();
		framework = fw;
		// The runtime, platform and preferences activators are started directly against the system
		// bundle's context, in this order, as no bundles of their own are installed.
		new org.eclipse.core.internal.runtime.Activator().start(system);
		InternalPlatform.getDefault().start(system);
		new org.eclipse.core.internal.preferences.Activator().start(system);
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		info.setHostName("localhost");
		info.setSigninName("alice");
		info.setPassword("alice-pw".toCharArray());
		Community community = CommunityUtil.login(info);
		// Waits up to 100 × 50 ms = 5 seconds for the sign-in.
		for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
		communityId = community.getId();
		Object token = new Object();
		// The same token is both master and user token, and it is passed again to addContribution,
		// which needs the user token.
		IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
		for (String id : new String[] { "com.ibm.collaboration.realtime.telephony.core", "com.ibm.collaboration.realtime.telephony.softphone",
				"com.ibm.collaboration.realtime.servicehub", "com.ibm.collaboration.realtime.people", TelephonyUIPlugin.PLUGIN_ID, com.ibm.collaboration.realtime.telephony.sti.Activator.PLUGIN_ID }) {
			// the telephony server's provider serves the signed-in community; the softphone's (as the program's, no community) is chosen for audio
			String xml = new String(java.nio.file.Files.readAllBytes(Path.of(P + id + "/plugin.xml"))).replace("preference=\"5\"", "communityId=\"" + communityId + "\" preference=\"5\"");
			// Contributions are not persisted; each is named by its plug-in ID.
			reg.addContribution(new java.io.ByteArrayInputStream(xml.getBytes()), ContributorFactorySimple.createContributor(id), false, id, null, token);
		}
		// the support tool's summary point, which the plug-ins contribute their sections to
		reg.addContribution(new FileInputStream("stubs/plugins/com.ibm.rcp.isa/plugin.xml"), ContributorFactorySimple.createContributor("com.ibm.rcp.isa"), false, "com.ibm.rcp.isa", null, token);
		// From here on, RegistryFactory.getRegistry answers with this registry.
		RegistryFactory.setDefaultRegistryProvider(() -> reg);
		// The softphone's key store goes into the temporary folder.
		com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
		// A proxy Bundle that only knows its version (8.0.0) and symbolic name; every other method
		// returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(p, m, a) -> m.getName().equals("getVersion") ? new Version(8, 0, 0) : m.getName().equals("getSymbolicName") ? "com.ibm.collaboration.realtime.telephony.softphone" : null);
		// The context handed to the softphone activator answers getBundle with the proxy bundle
		// and nothing else.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		new com.ibm.collaboration.realtime.telephony.softphone.Activator().start(context);
		// the telephony server on this machine, as the program's sutHost preference names it
		org.eclipse.jface.preference.PreferenceStore prefs = new org.eclipse.jface.preference.PreferenceStore();
		prefs.setValue("sutHost", "localhost");
		// sutHost is also put into the instance-scope node of the server plug-in's ID.
		org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE.getNode(com.ibm.collaboration.realtime.telephony.sti.Activator.PLUGIN_ID).put("sutHost", "localhost");
		// The instance is not kept; its overridden getPreferenceStore returns the store that holds
		// sutHost.
		new com.ibm.collaboration.realtime.telephony.sti.Activator() {
			public org.eclipse.jface.preference.IPreferenceStore getPreferenceStore() {
				return prefs;
			}
		};
		// Created here, before the UI plug-in and the call handling that use the display.
		display = Display.getDefault();
		new TelephonyUIPlugin();
		// the numbers saved in an earlier run, under the name the signed-in user's file has
		java.nio.file.Files.writeString(org.eclipse.core.runtime.Platform.getStateLocation(TelephonyUIPlugin.getDefault().getBundle()).toFile().toPath().resolve("endpoints_alice__alice_0040localhost.xml"),
				"<endpointPreferences><endpoints><endpoint key=\"saved-desk\" addressUri=\"tel:+49 30 5551234\" label=\"Desk line\" displayValue=\"+49 30 5551234\" noAnswerSeconds=\"25\" telephone=\"true\" userDefined=\"true\"/></endpoints></endpointPreferences>");
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("closeWindow2", true); // the plug-in's preferences.ini default
		new com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin();
		com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences.setCallActionProviderId(com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider.SERVICE_PROVIDER_ID);
		TelephonyCallHandler.initialize();
		TelephonyUtil.loadTelephonyServices();
		new com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider().initialize();
		// the call handler joins the call manager to the providers in a job of its own
		Thread.sleep(1000);
		org.eclipse.core.runtime.jobs.Job.getJobManager().join(null, null);
		// signed in again, as the program signs in once its telephony listens: the telephony server is reached
		((com.ibm.collaboration.realtime.im.community.CommunityInternal) community).logout();
		for (int i = 0; i < 100 && community.isLoggedIn(); i++) Thread.sleep(50);
		((com.ibm.collaboration.realtime.im.community.CommunityInternal) community).login();
		for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
		com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider sut = com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider.getInstance();
		// Waits up to 200 × 50 ms = 10 seconds for the server provider to report it is available.
		for (int i = 0; i < 200 && !sut.isServiceAvailable(); i++) Thread.sleep(50);
		// the service's availability has the saved numbers read, a second later
		Thread.sleep(1500);
		org.eclipse.core.runtime.jobs.Job.getJobManager().join(null, null);
		// the computer is the preferred endpoint, as the softphone's registration makes it
		com.ibm.collaboration.realtime.telephony.EndpointDescriptor computer = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance()
				.createEndpointDescriptor("com.ibm.collaboration.realtime.telephony.softphone.Computer");
		// The endpoint is the computer's SIP address on loopback.
		computer.setAddressUri("sip:alice@127.0.0.1");
		computer.setIsComputer(true);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.addEndpoint(computer);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.setPreferredEndpoint(computer.getKey(), null);
	}

	@AfterAll
	static void stop() throws Exception {
		// The field is cleared before stopping, so ClassPathBundles stops naming the system bundle
		// while the framework shuts down.
		Framework fw = framework;
		framework = null;
		fw.stop();
		fw.waitForStop(5000);
	}

	/**
	 * Runs the display's event loop until done holds or the time is up. When no event is waiting,
	 * a 50 ms timer wakes the sleep, so done is checked at least that often. spin(n, () -> false)
	 * just processes events for n ms; the return value is null in every case.
	 */
	static Shell spin(long millis, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
		return null;
	}

	/**
	 * Returns the first open call window, or null when none opened in time.
	 */
	static CallWindow awaitWindow(long millis) {
		spin(millis, () -> !CallWindowHandler.getAllOpenCallWindows().isEmpty());
		return CallWindowHandler.getAllOpenCallWindows().values().stream().findFirst().orElse(null);
	}

	static Process sipp(String scenario, String... args) throws Exception {
		new File("target").mkdirs();
		// sipp runs its scenario once (-m 1); if the whole run takes more than 30 seconds it stops
		// and exits with an error, and it reads nothing from standard input.
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("sipp", "-sf", new File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-m", "1", "-timeout", "30s", "-timeout_error", "-nostdin"));
		cmd.addAll(java.util.List.of(args));
		// Runs in target, with each scenario's output in its own log file there; the tests treat
		// an exit value of 0 as the scenario completed.
		return new ProcessBuilder(cmd).directory(new File("target")).redirectErrorStream(true).redirectOutput(new File("target/sipp-callwindow-" + scenario + ".log")).start();
	}

	/** Saves a screenshot of the display when -Dcallwindow.shot names a file prefix. */
	static void shot(String suffix) throws Exception {
		// Captures the whole root window to the given prefix plus suffix, waiting up to 10 seconds
		// for the import command.
		if (System.getProperty("callwindow.shot") != null) new ProcessBuilder("import", "-window", "root", System.getProperty("callwindow.shot") + suffix).start().waitFor(10, TimeUnit.SECONDS);
	}

	/** The computer stays the preferred endpoint between the tests. */
	@AfterEach
	void preferComputer() {
		// Resets the preferred endpoint, which preferDesk changes, back to the computer endpoint
		// that setup registered.
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.setPreferredEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer", null);
	}

	/** The telephony server calls the preferred telephone first, then the dialled number. */
	static void preferDesk() {
		// The desk endpoint is added again on each call, under the same key.
		com.ibm.collaboration.realtime.telephony.EndpointDescriptor desk = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createEndpointDescriptor("desk");
		desk.setAddressUri("tel:5551234");
		desk.setIsTelephone(true);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.addEndpoint(desk);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.setPreferredEndpoint("desk", null);
	}

	/** With the headset, Talk ends the active call, and the window stays open when closeWindow2 is off. */
	@Test
	void headsetTalkEndsTheCallAndTheWindowStaysWhenAsked() throws Exception {
		preferDesk();
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("closeWindow2", false);
		// An array, so the finally block sees the window even when the test fails before assigning
		// it.
		CallWindow[] window = new CallWindow[1];
		try {
			TelephonyUtil.startAudioCall("5550100");
			CallWindow cw = window[0] = awaitWindow(15000);
			// Waits until the called party, second in the participants, is connected.
			spin(10000, () -> cw.getParticipants().length == 2 && cw.getParticipants()[1].isConnected());
			((com.ibm.telephony.headset.Headset) com.ibm.collaboration.realtime.servicehub.ServiceHub.getService(com.ibm.collaboration.realtime.telephony.device.HeadsetNotifier.class.getName()))
					.press("headsetTalkPressed");
			spin(5000, () -> cw.getCall().isEnded());
			assertTrue(cw.getCall().isEnded(), "Talk ended the call");
			// One second of events, so a window that was going to close has had the chance to.
			spin(1000, () -> false);
			assertEquals(1, CallWindowHandler.getAllOpenCallWindows().size(), "the window stays open");
		} finally {
			// The default is restored before the window is closed by hand, so later tests get
			// windows that close themselves.
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("closeWindow2", true);
			if (window[0] != null) window[0].close();
			spin(2000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
		}
	}

	/** Jobs 13.1, 13.4 and 13.5: a dialled number opens the outgoing call window and a tray icon, both parties are listed connected, ending the call closes both. */
	@Test
	void outgoingCallIsShownAndClosedOnEnd() throws Exception {
		preferDesk();
		// Restored to 0, the image view, in the finally block; twoCallsMergeIntoAConference relies
		// on that.
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("participantView", 1); // the list view
		try {
			TelephonyUtil.startAudioCall("5550100");
			CallWindow cw = awaitWindow(15000);
			assertNotNull(cw, "the outgoing call window opened");
			assertFalse(cw.isIncomingCall());
			spin(10000, () -> cw.getParticipants().length == 2 && java.util.Arrays.stream(cw.getParticipants()).allMatch(p -> p.isConnected()));
			assertEquals(java.util.List.of("alice connected", "5550100 connected"), java.util.Arrays.stream(cw.getParticipants())
					.map(p -> (p.isLocalUser() ? "alice" : p.getPerson().getDisplayName()) + " " + p.getStatus()).toList(), "the caller and the dialled number");
			spin(500, () -> false);
			// Column 0 of the list view holds the name, column 1 the status text.
			assertEquals(java.util.List.of("alice Connected", "5550100 Connected"), java.util.Arrays.stream(all(cw.getShell(), org.eclipse.swt.widgets.Table.class).get(0).getItems())
					.map(item -> item.getText(0) + " " + item.getText(1)).toList(), "the list view lists both");
			org.eclipse.swt.widgets.Tray tray = display.getSystemTray();
			spin(1500, () -> false);
			// Waited for 1.5 seconds first, so the tray item has been added.
			assertEquals(1, tray.getItemCount(), "one tray icon for the call");
			assertEquals(cw.getShell().getText(), tray.getItem(0).getToolTipText(), "the tray icon is titled as its window");
			shot("-out.png");
			TelephonyCallHandler.endCall(cw.getCallID(), true);
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
			assertTrue(CallWindowHandler.getAllOpenCallWindows().isEmpty(), "ending the call closes the window");
			spin(500, () -> tray.getItemCount() == 0);
			assertEquals(0, tray.getItemCount(), "the call's tray icon goes with its window");
		} finally {
			TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("participantView", 0);
		}
	}

	/** Jobs 13.3 and 13.4: two calls merged with the user's consent become one conference of three in the participant images; the merged call's window closes. */
	@Test
	void twoCallsMergeIntoAConference() throws Exception {
		preferDesk();
		TelephonyUtil.startAudioCall("5550100");
		CallWindow first = awaitWindow(15000);
		spin(10000, () -> first.getParticipants().length == 2 && first.getParticipants()[1].isConnected());
		TelephonyUtil.startAudioCall("5550101");
		spin(15000, () -> CallWindowHandler.getAllOpenCallWindows().size() == 2);
		// The second window is whichever open window is not the first.
		CallWindow second = CallWindowHandler.getAllOpenCallWindows().values().stream().filter(w -> w != first).findFirst().get();
		spin(10000, () -> second.getParticipants().length == 2 && second.getParticipants()[1].isConnected());
		// the user confirms the merge
		display.timerExec(1000, () -> java.util.Arrays.stream(display.getShells()).filter(sh -> com.ibm.collaboration.realtime.telephony.core.strings.Messages.merge_active_calls.equals(sh.getText()))
				.forEach(sh -> sh.getDefaultButton().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event())));
		TelephonyCallHandler.mergeCalls(first.getCallID(), first.getTitle(), second.getCallID(), second.getTitle());
		// Done when only one window is left and the first one shows all three participants.
		spin(10000, () -> CallWindowHandler.getAllOpenCallWindows().size() == 1 && first.getParticipants().length == 3);
		assertEquals(java.util.List.of(first), java.util.List.copyOf(CallWindowHandler.getAllOpenCallWindows().values()), "the merged call's window closed");
		assertTrue(first.isConferenceCall());
		spin(1000, () -> false);
		shot("-conf.png");
		// The image view makes one canvas per participant.
		assertEquals(3, all(first.getShell(), com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantCanvas.class).size(), "the participant images show the three");
		// Kept before the call ends, so the people can still be checked after the window has gone.
		com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal[] shown = first.getParticipants();
		TelephonyCallHandler.endCall(first.getCallID(), true);
		spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
		// the closed window's participant images no longer listen to the people they showed
		assertTrue(java.util.Arrays.stream(shown).noneMatch(p -> java.util.Arrays.stream(((com.ibm.collaboration.realtime.people.internal.PersonImpl) p.getPerson()).getPropertyChangeListeners())
				.anyMatch(l -> l instanceof com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantCanvas)));
	}

	/**
	 * Depth-first: the control itself first when it matches, then the results from each child, in
	 * order.
	 */
	static <T> java.util.List<T> all(org.eclipse.swt.widgets.Control c, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		for (org.eclipse.swt.widgets.Control child : c instanceof org.eclipse.swt.widgets.Composite ? ((org.eclipse.swt.widgets.Composite) c).getChildren() : new org.eclipse.swt.widgets.Control[0]) found.addAll(all(child, type));
		return found;
	}

	/** A video call's statistics dialog shows the media engine's figures and closes itself when the call ends. */
	@Test
	void videoStatisticsDialogFollowsTheCall() throws Exception {
		Process uac = sipp("video.xml", "-i", "127.0.0.2", "-p", "0", "127.0.0.1:5090");
		try {
			CallWindow cw = awaitWindow(15000);
			assertTrue(cw.hasVideo(), "the incoming call offers video");
			// The preferred endpoint is the computer, which preferComputer restores after every
			// test.
			cw.acceptCall(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getPreferredEndpoint());
			spin(10000, () -> cw.getCall() != null && cw.getCall().isConnected());
			assertTrue(cw.getCall().isVideoCall());
			cw.openVideoStatisticsDialog();
			Shell stats = java.util.Arrays.stream(display.getShells()).filter(sh -> com.ibm.collaboration.realtime.telephony.core.strings.Messages.video_stats_title.equals(sh.getText())).findFirst().orElse(null);
			assertNotNull(stats, "the statistics dialog opened");
			// With no media flowing on loopback, the frame rate label reads "0 fps".
			assertTrue(all(stats, org.eclipse.swt.widgets.Label.class).stream().anyMatch(l -> "0 fps".equals(l.getText())), "frame rates are shown in their format");
			spin(1000, () -> false);
			shot("-video.png");
			TelephonyCallHandler.endCall(cw.getCallID(), true);
			spin(5000, () -> stats.isDisposed());
			assertTrue(stats.isDisposed(), "the dialog closes with the call");
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
			// the caller answers the BYE, so the softphone's next request does not wait for it
			assertTrue(uac.waitFor(20, TimeUnit.SECONDS));
		} finally {
			uac.destroy();
		}
	}

	/** A caller with a SIP display name ("Desk Caller" <sip:caller@...>) is one person: accepted, the caller and alice are connected. */
	@Test
	void callerWithADisplayNameIsShownConnected() throws Exception {
		Process uac = sipp("named.xml", "-i", "127.0.0.2", "-p", "0", "127.0.0.1:5090");
		try {
			CallWindow cw = awaitWindow(15000);
			cw.acceptCall(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getPreferredEndpoint());
			// Waits until at least two participants are listed and each one is connected.
			spin(10000, () -> cw.getParticipants() != null && cw.getParticipants().length >= 2 && java.util.Arrays.stream(cw.getParticipants()).allMatch(p -> p.isConnected()));
			// The caller is listed first with the SIP user of its address as ID, then the local
			// user.
			assertEquals(java.util.List.of("caller connected", "alice connected local"), java.util.Arrays.stream(cw.getParticipants())
					.map(p -> p.getId() + " " + p.getStatus() + (p.isLocalUser() ? " local" : "")).toList(), "the caller and the local user");
			spin(1500, () -> false);
			shot("-named.png");
			TelephonyCallHandler.endCall(cw.getCallID(), true);
			// Ending the call sends the BYE that the scenario waits for before it exits.
			assertTrue(uac.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, uac.exitValue(), "the caller got the answer and the BYE");
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
		} finally {
			uac.destroy();
		}
	}

	/** A conference invitation (the server's SIP side: MESSAGE, then the leg's INVITE), accepted: the window closes when the server ends the leg with BYE. */
	@Test
	void acceptedConferenceClosesWhenTheServerEndsTheLeg() throws Exception {
		Process server = sipp("conference.xml", "-i", "127.0.0.2", "-p", "0", "127.0.0.1:5090");
		try {
			CallWindow cw = awaitWindow(15000);
			cw.acceptCall(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getPreferredEndpoint());
			// Stops waiting early if the server scenario has already exited, so a failed scenario
			// does not cost the full 10 seconds.
			spin(10000, () -> cw.isConnected() || !server.isAlive());
			assertTrue(cw.isConnected(), "alice joined: the window shows the call connected");
			spin(20000, () -> !server.isAlive());
			assertEquals(0, server.waitFor(), "the leg was answered and the server's BYE got 200");
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
			assertTrue(CallWindowHandler.getAllOpenCallWindows().isEmpty(), "the leg's end closes the window");
		} finally {
			server.destroy();
			// Closes any windows still open after a failed test, through a copy of the map that
			// closing changes.
			java.util.List.copyOf(CallWindowHandler.getAllOpenCallWindows().values()).forEach(CallWindow::close);
		}
	}

	/** Sign-in reads the saved numbers: they are known and the Preferred Numbers page shows them at its first opening; the telephony server, down at the sign-out before, serves again. */
	@Test
	@org.junit.jupiter.api.Order(1)
	void savedNumbersAreKnownAfterSignIn() throws Exception {
		// The server provider again serves exactly the signed-in community.
		assertEquals(java.util.List.of(communityId), CommunityAdapter.getCommunitiesForProvider(com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider.SERVICE_PROVIDER_ID, true), "serves again");
		// The number comes from the endpoints file written in setup.
		assertEquals("+49 30 5551234", com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getEndpoint("saved-desk").getDisplayValue());
		Shell shell = new Shell(display);
		try {
			new com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage().createControl(shell);
			org.eclipse.swt.widgets.TreeItem[] rows = all(shell, org.eclipse.swt.widgets.Tree.class).get(0).getItems();
			// The joined text shows one row: label, displayed number and ring-no-answer seconds.
			assertEquals("Desk line +49 30 5551234 25", java.util.Arrays.stream(rows).map(r -> r.getText(0) + " " + r.getText(1) + " " + r.getText(2)).collect(java.util.stream.Collectors.joining(", ")));
		} finally {
			// Waits for the page's jobs before the shell is disposed, so no job reaches a disposed
			// page.
			org.eclipse.core.runtime.jobs.Job.getJobManager().join(null, null); // the page's own reading of the settings
			shell.dispose();
		}
	}

	/** Preferred Numbers: changing only the ring-no-answer seconds of a saved number (18 to 25) is written to the endpoints file. */
	@Test
	void editedRingNoAnswerSecondsAreSaved() throws Exception {
		com.ibm.collaboration.realtime.telephony.EndpointDescriptor cell = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createEndpointDescriptor("cell");
		cell.setAddressUri("tel:5557777");
		cell.setDisplayValue("5557777");
		cell.setLabel("Cell");
		cell.setIsTelephone(true);
		cell.setIsUserDefined(true);
		// 18 seconds is saved to the file first; the page then edits it.
		cell.setNoAnswerSeconds(18);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.addEndpoint(cell);
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.saveSettings(false, 0);
		Shell shell = new Shell(display);
		try {
			com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage page = openNumbersPage(shell);
			selectNumber(shell, "Cell");
			// The visible text field holding 18 is the seconds field of the selected row.
			all(shell, org.eclipse.swt.widgets.Text.class).stream().filter(t -> "18".equals(t.getText()) && t.isVisible()).findFirst().get().setText("25");
			assertTrue(page.performOk());
			// The one file whose name starts with endpoints_ in the state location.
			File[] files = org.eclipse.core.runtime.Platform.getStateLocation(TelephonyUIPlugin.getDefault().getBundle()).toFile().listFiles((d, n) -> n.startsWith("endpoints_"));
			// (?s) lets .* cross line breaks; the match needs noAnswerSeconds="25" inside the
			// element of tel:5557777.
			assertTrue(new String(java.nio.file.Files.readAllBytes(files[0].toPath())).matches("(?s).*tel:5557777[^>]*noAnswerSeconds=\"25\".*"), "the seconds are saved");
		} finally {
			shell.dispose();
		}
	}

	/** Opens the Preferred Numbers page in the shell, once the page has read the settings. */
	static com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage openNumbersPage(Shell shell) throws Exception {
		com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage page = new com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage();
		page.createControl(shell);
		shell.open();
		// Waits for every job, including the page's reading of the settings, before the page is
		// used.
		org.eclipse.core.runtime.jobs.Job.getJobManager().join(null, null); // the page's reading of the settings
		return page;
	}

	/** Selects the page's row of the number with that label, as a click does. */
	static void selectNumber(Shell shell, String label) {
		org.eclipse.swt.widgets.Tree numbers = all(shell, org.eclipse.swt.widgets.Tree.class).get(0);
		// setSelection fires no Selection event of its own, so the event is sent by hand to run
		// the page's selection handling.
		numbers.setSelection(java.util.Arrays.stream(numbers.getItems()).filter(i -> label.equals(i.getText(0))).findFirst().get());
		numbers.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/** Preferred Numbers: removing one number leaves a number added while the page was open. */
	@Test
	void removingANumberKeepsOneAddedMeanwhile() throws Exception {
		com.ibm.collaboration.realtime.telephony.EndpointDescriptor spare = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createEndpointDescriptor("spare");
		spare.setAddressUri("tel:5559999");
		spare.setLabel("Spare");
		spare.setIsTelephone(true);
		spare.setIsUserDefined(true);
		// Added before the page opens, so the page lists it.
		com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.addEndpoint(spare);
		Shell shell = new Shell(display);
		try {
			com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage page = openNumbersPage(shell);
			com.ibm.collaboration.realtime.telephony.EndpointDescriptor home = com.ibm.collaboration.realtime.telephony.CallFactory.getInstance().createEndpointDescriptor("home");
			home.setAddressUri("tel:5558888");
			home.setIsTelephone(true);
			home.setIsUserDefined(true);
			// Added after the page has read the settings, so the page has not listed it.
			com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.addEndpoint(home);
			selectNumber(shell, "Spare");
			// Presses the Remove button, found by its label text.
			all(shell, org.eclipse.swt.widgets.Button.class).stream().filter(b -> com.ibm.collaboration.realtime.telephony.core.strings.Messages.remove_phone_number.equals(b.getText())).findFirst().get()
					.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			assertTrue(page.performOk());
			assertNull(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getEndpoint("spare"), "the removed number is gone");
			assertNotNull(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getEndpoint("home"), "the number added meanwhile stays");
		} finally {
			// Removed so the later tests do not see it.
			com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.removeEndpoint("home");
			shell.dispose();
		}
	}

	/** Declining an incoming call answers the caller 603 Decline and closes the window. */
	@Test
	void incomingCallIsDeclined() throws Exception {
		Process uac = sipp("decline.xml", "-i", "127.0.0.1", "-p", "0", "127.0.0.1:5090");
		try {
			CallWindow cw = awaitWindow(15000);
			assertNotNull(cw, "the incoming call window opened");
			cw.declineCall();
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
			assertTrue(CallWindowHandler.getAllOpenCallWindows().isEmpty(), "declining closes the window");
			assertTrue(uac.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, uac.exitValue(), "the caller got 603 Decline");
		} finally {
			uac.destroy();
		}
	}

	/** Jobs 13.2, 13.3 and 13.7: bob's call through the telephony server opens alice's incoming window and rings, the support summary lists it, accepting connects both, ending closes it. */
	@Test
	void incomingCallIsShownAcceptedListedAndEnded() throws Exception {
		// bob, signed in to the telephony server, calls alice's computer from his desk phone
		com.ibm.collaboration.realtime.telephony.sti.STIService bob = com.ibm.telephony.sti.TelephonyApplicationServer.connect("localhost", communityId, "bob");
		// The call starts at the desk number and is placed to the computer's SIP address, so it
		// reaches the softphone as an incoming call.
		bob.startCall("tel:5552222", "sip:alice@127.0.0.1");
		try {
			CallWindow cw = awaitWindow(15000);
			assertNotNull(cw, "the incoming call window opened");
			assertTrue(cw.isIncomingCall());
			assertTrue(TelephonyUIPlugin.getDefault().isRinging(cw.getCallID()), "the incoming call rings");
			java.io.StringWriter summary = new java.io.StringWriter(); // the sections as the support tool writes them on exit
			// Each section contributed to the component summary point is made from its class
			// attribute and written after a "*** title" line.
			for (org.eclipse.core.runtime.IConfigurationElement e : RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.rcp.isa.componentSummary")) {
				com.ibm.rcp.internal.isa.util.ISAComponentSummary section = (com.ibm.rcp.internal.isa.util.ISAComponentSummary) e.createExecutableExtension("class");
				summary.write("*** " + section.getTitle() + "\n");
				section.write(new java.io.PrintWriter(summary, true));
			}
			// The UI plug-in's section counts one open call window.
			assertTrue(summary.toString().contains("*** Telephony UI\n*** open call window 1"), summary.toString());
			cw.acceptCall(com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager.getPreferredEndpoint());
			// Waits first for the participants to be listed, then for each to be connected.
			spin(10000, () -> cw.getParticipants() != null && cw.getParticipants().length >= 2);
			spin(10000, () -> java.util.Arrays.stream(cw.getParticipants()).allMatch(p -> p.isConnected()));
			assertEquals(java.util.List.of("bob connected", "alice connected local"), java.util.Arrays.stream(cw.getParticipants())
					.map(p -> p.getId() + " " + p.getStatus() + (p.isLocalUser() ? " local" : "")).toList(), "accepting connects the caller and the local user");
			assertFalse(TelephonyUIPlugin.getDefault().isRinging(cw.getCallID()), "accepting stops the ring");
			spin(1500, () -> false);
			shot("-in.png");
			TelephonyCallHandler.endCall(cw.getCallID(), true);
			// The window is closed by hand two seconds after the call ended.
			spin(2000, () -> false);
			cw.close();
			spin(5000, () -> CallWindowHandler.getAllOpenCallWindows().isEmpty());
			assertTrue(CallWindowHandler.getAllOpenCallWindows().isEmpty(), "the closed window is no longer listed");
		} finally {
			// Ends the server side of the call even when an assertion failed.
			bob.dropAllCalls();
		}
	}

	/** On exit every open call window closes, not only the first. */
	@Test
	void shutdownClosesEveryCallWindow() throws Exception {
		preferDesk();
		TelephonyUtil.startAudioCall("5550100");
		spin(15000, () -> CallWindowHandler.getAllOpenCallWindows().size() == 1);
		TelephonyUtil.startAudioCall("5550101");
		spin(15000, () -> CallWindowHandler.getAllOpenCallWindows().size() == 2);
		// The call IDs are copied first, since the shutdown empties the map.
		java.util.List<String> calls = java.util.List.copyOf(CallWindowHandler.getAllOpenCallWindows().keySet());
		try {
			CallWindowHandler.handleShutdown();
			assertTrue(CallWindowHandler.getAllOpenCallWindows().isEmpty(), "both windows closed");
		} finally {
			// Ends the calls the shutdown left and closes any windows still open, so later tests
			// start with none.
			for (String id : calls) TelephonyCallHandler.endCall(id, true);
			for (CallWindow w : java.util.List.copyOf(CallWindowHandler.getAllOpenCallWindows().values())) w.close();
			spin(3000, () -> false);
		}
	}
}
