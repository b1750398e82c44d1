/*
 * Runs the telephony UI against a real extension registry and a signed-in community. The static
 * setup builds the registry from the plug-ins' descriptors plus an extra provider that demands a
 * client id, installs it as the default registry, and signs in. It then starts the OSGi framework
 * through TelephonyUiJobsTest.start and runs the softphone activator against proxy bundle objects.
 * The tests cover endpoint persistence, audio provider choice from preferences, a call refused
 * through a dialog, and headset buttons acting on proxy Call and Participant objects. They share
 * the community id and the SWT display.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.internal.util.CallUtil;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.validator.CallValidationHandlerImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Endpoints, validation and provider choice of the telephony UI with alice signed in and the call service providers registered. */
class TelephonyUiCallJobsTest {
	/**
	 * Provider id that getAudioServiceProviderId returns whenever sutHost is set; it is also the
	 * provider passed to getFirstEndpoint.
	 */
	static final String STI = "com.ibm.collaboration.realtime.telephony.sti.service";
	/**
	 * Set once login has been polled; it names the endpoints file and the callee, and it goes into
	 * the call properties.
	 */
	static String communityId;

	/**
	 * The registry has to be the default before anything reads extensions, and the framework has
	 * to be started before preferences are touched, so the order of these steps matters.
	 */
	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		Object token = new Object();
		// The same token object serves as master and user key, and every addContribution below
		// passes it back.
		IExtensionRegistry reg = RegistryFactory.createRegistry(null, token, token);
		for (String id : new String[] { "com.ibm.collaboration.realtime.telephony.core", "com.ibm.collaboration.realtime.telephony.softphone",
				"com.ibm.collaboration.realtime.telephony.sti", "com.ibm.collaboration.realtime.telephony.ui", "com.ibm.collaboration.realtime.servicehub" }) {
			// Each descriptor is read from a path relative to the working directory, so the tests
			// must run from the project root.
			reg.addContribution(new FileInputStream("src/main/plugins/" + id + "/plugin.xml"), ContributorFactorySimple.createContributor(id), false, id, null, token);
		}
		// a bridge provider that needs a client id before a telephone call
		String bridge = "<plugin><extension point=\"com.ibm.collaboration.realtime.telephony.core.callServiceProvider\"><provider id=\"test.bridge\""
				+ " class=\"com.ibm.collaboration.realtime.telephony.softphone.service.SoftphoneCallServiceProvider\""
				+ " conferenceSettings=\"com.ibm.collaboration.realtime.telephony.impl.provider.ProviderConferenceSettings\"><property name=\"ClientIdRequired\" value=\"true\"/></provider></extension></plugin>";
		reg.addContribution(new ByteArrayInputStream(bridge.getBytes()), ContributorFactorySimple.createContributor("test.bridge"), false, "test.bridge", null, token);
		// From here on, code that asks RegistryFactory for the registry gets this one with the
		// test provider in it.
		RegistryFactory.setDefaultRegistryProvider(() -> reg);
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		info.setHostName("localhost");
		info.setSigninName("alice");
		info.setPassword("alice-pw".toCharArray());
		Community community = CommunityUtil.login(info);
		// Polls for at most 100 × 50 ms = 5 s and does not assert, so a slow login lets the setup
		// go on anyway.
		for (int i = 0; i < 100 && !community.isLoggedIn(); i++) Thread.sleep(50);
		communityId = community.getId();
		// Starts the framework, the platform and preference services in the same temporary
		// directory.
		TelephonyUiJobsTest.start(dir);
		// the softphone plug-in started as the program does
		com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences.getPreferences().setValue("sip.keystore.filename", dir.resolve("sipjsse.jks").toString());
		// Only getVersion and getSymbolicName get real answers; any other method gets null, so the
		// activator must not rely on more of the bundle.
		org.osgi.framework.Bundle bundle = (org.osgi.framework.Bundle) Proxy.newProxyInstance(getClass(org.osgi.framework.Bundle.class), new Class<?>[] { org.osgi.framework.Bundle.class },
				(p, m, a) -> m.getName().equals("getVersion") ? new org.osgi.framework.Version(8, 0, 0) : m.getName().equals("getSymbolicName") ? "com.ibm.collaboration.realtime.telephony.softphone" : null);
		// The context proxy answers getBundle with the bundle proxy above and returns null for
		// everything else.
		new com.ibm.collaboration.realtime.telephony.softphone.Activator().start((org.osgi.framework.BundleContext) Proxy.newProxyInstance(getClass(org.osgi.framework.BundleContext.class),
				new Class<?>[] { org.osgi.framework.BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null));
	}

	/**
	 * Proxies are defined in the interface's own loader so that the interface is visible to the
	 * proxy class.
	 */
	static ClassLoader getClass(Class<?> type) {
		return type.getClassLoader();
	}

	/**
	 * A null host removes the key from the instance scope instead of storing it, which restores
	 * the fallback path.
	 */
	static void sutHost(String host) {
		if (host == null) InstanceScope.INSTANCE.getNode("com.ibm.collaboration.realtime.telephony.sti").remove("sutHost");
		else InstanceScope.INSTANCE.getNode("com.ibm.collaboration.realtime.telephony.sti").put("sutHost", host);
	}

	/**
	 * Builds a telephone endpoint with the given key and URI and registers it with EndpointManager
	 * straight away.
	 */
	static EndpointDescriptor endpoint(String key, String uri) {
		EndpointDescriptor ed = CallFactory.getInstance().createEndpointDescriptor(key);
		ed.setAddressUri(uri);
		ed.setIsTelephone(true);
		EndpointManager.addEndpoint(ed);
		return ed;
	}

	/**
	 * Polls up to 100 times at 100 ms (about 10 s) for an endpoints_ file that holds the text;
	 * fail throws, so the null return is there only for the compiler.
	 */
	static Path awaitFile(Path stateDir, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (var files = Files.list(stateDir)) {
				// Only the first matching file is read, so if several endpoints_ files exist, text
				// in a later one is never seen.
				Path f = files.filter(p -> p.getFileName().toString().startsWith("endpoints_")).findFirst().orElse(null);
				if (f != null && Files.readString(f).contains(text)) return f;
			} catch (java.nio.file.NoSuchFileException e) {
				// not written yet
			}
			Thread.sleep(100);
		}
		fail("no endpoints file with " + text + " in " + stateDir);
		return null;
	}

	/** Loaded once a provider serves the community, saved to the state file, loaded back with preferred endpoint and location rule. */
	@Test
	void endpointsAreSavedAndLoadedBack() throws Exception {
		Path state = Platform.getStateLocation(TelephonyUIPlugin.getDefault().getBundle()).toFile().toPath();
		EndpointManager.loadSettings();
		awaitFile(state, "endpointPreferences"); // the first load, once a provider serves alice's community, writes the file
		endpoint("office", "tel:+4930111");
		endpoint("mobile", "tel:+4930222");
		EndpointManager.addCondition(new EndpointCondition("Home", "mobile", "office"));
		// Makes office the preferred endpoint and mobile the alternate, as the asserts after
		// reload confirm.
		assertTrue(EndpointManager.setPreferredEndpoint("office", "mobile", true));
		EndpointManager.saveSettings(false, 0);
		// Waits for the mobile URI to appear, because the file can exist with the earlier contents
		// before this save lands.
		Path file = awaitFile(state, "tel:+4930222");
		String xml = Files.readString(file);
		// The name is endpoints_ followed by encodeUnd of the user name, an underscore and the
		// community id, with .xml appended.
		assertEquals("endpoints_" + com.ibm.collaboration.realtime.util.EncoderDecoder.encodeUnd("alice_" + communityId) + ".xml", file.getFileName().toString());
		assertTrue(xml.contains("Home") && xml.contains("office"), xml);

		EndpointManager.handleCommunityLogout(); // alice stays signed in elsewhere: telephones and conditions go
		assertNull(EndpointManager.getEndpoint("office"));
		EndpointManager.loadSettings();
		// Loading fills the endpoints asynchronously, so the test polls up to 50 × 100 ms before
		// asserting.
		for (int i = 0; i < 50 && EndpointManager.getEndpoint("office") == null; i++) Thread.sleep(100);
		assertEquals("tel:+4930111", EndpointManager.getEndpoint("office").getAddressUri(), "loaded back from " + file);
		assertEquals("office", EndpointManager.getPreferredEndpointKey());
		assertEquals("mobile", EndpointManager.getAlternateEndpointKey());
		// The Home condition maps to mobile, while a location with no condition gives null.
		assertEquals("mobile", EndpointManager.getPreferredEndpointForLocation("Home").getKey());
		assertNull(EndpointManager.getPreferredEndpointForLocation("Office"));
		assertEquals("office", EndpointManager.getFirstEndpoint(STI).getKey(), "the STI provider takes the preferred telephone");
	}

	/** With the unified telephony host set, audio goes through the STI provider; without, the stored choice, else the first allowed provider. */
	@Test
	void audioProviderFollowsThePreferences() {
		// A stored host takes priority over any provider choice.
		sutHost("localhost");
		assertEquals(STI, ServiceProviderUtil.getAudioServiceProviderId(null));
		sutHost(null);
		String fallback = ServiceProviderUtil.getAudioServiceProviderId(null);
		assertEquals("com.ibm.collaboration.realtime.telephony.softphone", fallback, "nothing stored: the most preferred allowed provider");
		// The fallback is written back as the stored call action provider.
		assertEquals(fallback, com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences.getCallActionProviderId(), "and kept as the default");
		com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences.setCallActionProviderId("test.bridge");
		assertEquals("test.bridge", ServiceProviderUtil.getAudioServiceProviderId(null), "the stored choice");
		com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences.setCallActionProviderId("gone.provider");
		assertNull(ServiceProviderUtil.getAudioServiceProviderId(null), "a stored provider that is not there is not replaced");
	}

	/** A telephone call through a provider whose client id is missing is refused once its question is answered no. */
	@Test
	void refusedCallIsNotPlaced() throws Exception {
		// Any dialog that startCall opens blocks on the display, so these timer runnables run
		// inside its event loop.
		Display display = Display.getDefault();
		AtomicInteger asked = new AtomicInteger();
		Runnable[] answer = new Runnable[1];
		// Closes every visible shell, which counts as answering no, and re-arms itself every 100
		// ms until it has closed one.
		answer[0] = () -> {
			for (Shell s : display.getShells()) {
				if (s.isVisible()) { asked.incrementAndGet(); s.close(); }
			}
			if (asked.get() == 0) display.timerExec(100, answer[0]);
		};
		display.timerExec(100, answer[0]);
		long end = System.currentTimeMillis() + 10000;
		// Safety net: after 10 s every shell is closed, so a dialog that never showed cannot hang
		// the test.
		display.timerExec(10000, () -> { for (Shell s : display.getShells()) s.close(); });
		Person callee = PeopleUtil.getPerson("bob", communityId);
		EndpointDescriptor office = CallFactory.getInstance().createEndpointDescriptor("desk");
		office.setAddressUri("tel:+4930111");
		office.setIsTelephone(true);
		// A null return means the call was refused and no call was placed.
		assertNull(CallUtil.startCall(new Person[] { callee }, office, true, false, e -> {}, new CallValidationHandlerImpl(),
				CallUtil.createCallProperties(communityId, "test.bridge", "tel:+4930111", null)));
		// Proves that the dialog was answered by the 100 ms timer and not by the 10 s safety net.
		assertTrue(System.currentTimeMillis() < end);
		assertEquals(1, asked.get(), "the question was shown once");
	}

	/** The headset the service hub offers; its hold and mute buttons hold/resume and mute/unmute the active call. */
	@Test
	void headsetButtonsHoldAndMuteTheActiveCall() throws Exception {
		List<String> done = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Shared by both proxies: index 0 is read by isPaused and set by pause/resume, and index 1
		// does the same for muting.
		boolean[] state = new boolean[2]; // paused, muted
		com.ibm.collaboration.realtime.telephony.Participant me = (com.ibm.collaboration.realtime.telephony.Participant) Proxy.newProxyInstance(getClass(
				com.ibm.collaboration.realtime.telephony.Participant.class), new Class<?>[] { com.ibm.collaboration.realtime.telephony.Participant.class }, (p, m, a) -> {
					if (m.getName().equals("isAudioMuted")) return state[1];
					// endsWith matches both muteAudio and unmuteAudio; muted becomes true only for
					// muteAudio.
					if (m.getName().endsWith("muteAudio")) { done.add(m.getName()); state[1] = m.getName().equals("muteAudio"); }
					return null;
				});
		com.ibm.collaboration.realtime.telephony.Call call = (com.ibm.collaboration.realtime.telephony.Call) Proxy.newProxyInstance(getClass(
				com.ibm.collaboration.realtime.telephony.Call.class), new Class<?>[] { com.ibm.collaboration.realtime.telephony.Call.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getId": return "call1";
					case "isActive": return true;
					case "isPaused": return state[0];
					case "getLocalParticipant": return me;
					case "pauseCall": case "resumeCall": done.add(m.getName()); state[0] = m.getName().equals("pauseCall"); return null;
					// Methods returning boolean get false, because a null would fail when it is
					// unboxed to a primitive.
					default: return m.getReturnType() == boolean.class ? false : null;
					}
				});
		Display display = Display.getDefault();
		// The key equals the proxy's getId, so the handler finds this window for the active call.
		CallWindowHandler.getAllOpenCallWindows().put("call1", new CallWindow(null, call));
		TelephonyCallHandler.startListening(); // as the plug-in does when telephony starts
		com.ibm.telephony.headset.Headset headset = (com.ibm.telephony.headset.Headset) com.ibm.collaboration.realtime.servicehub.ServiceHub
				.getService(com.ibm.collaboration.realtime.telephony.device.HeadsetNotifier.class.getName());
		// The second hold press finds the call paused and resumes it; the unknown button must add
		// nothing to done.
		for (String button : new String[] { "headsetHoldPressed", "headsetMutePressed", "headsetHoldPressed", "headsetMutePressed", "headsetUnknownPressed" }) {
			headset.press(button);
		}
		// Button actions arrive through the display, so the event loop is pumped for up to 5 s
		// until four actions are recorded.
		for (long end = System.currentTimeMillis() + 5000; done.size() < 4 && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) Thread.sleep(10);
		}
		assertEquals(List.of("pauseCall", "muteAudio", "resumeCall", "unmuteAudio"), done);
		// Removes the window again so it does not stay in the shared map for other tests.
		CallWindowHandler.getAllOpenCallWindows().remove("call1");
	}
}
