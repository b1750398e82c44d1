/*
 * Runs the event broker plug-in against a mosquitto process on a loopback port and checks the
 * message events the plug-in posts through MessageProcessor. listen registers listeners that push
 * events into one queue, and next takes events from that queue until one with the wanted code
 * arrives, so listen has to run before the action whose events are awaited. startBroker skips the
 * test when the broker program is absent and returns only once its port accepts connections;
 * stopBroker ends the process after each test.
 */
package com.ibm.collaboration.realtime.pubsub.eventbroker;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.collaboration.realtime.RtcSessionFactory;
import com.ibm.collaboration.realtime.SigninInfo;
import com.ibm.collaboration.realtime.bcs.BroadcastSuitePlugIn;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.rtc.web.utils.HTTPUtils;
import com.ibm.rtccore.standin.RtcServer;

/** The event broker plug-in against Debian's mosquitto broker on a free loopback port. */
class EventBrokerTest {

	@TempDir
	Path dir;

	private Process broker;

	/**
	 * Shared by all listeners registered in one test; events of other codes stay in arrival order
	 * and are skipped by next.
	 */
	private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<>();

	private void listen(MessageEventCode... codes) {
		for (MessageEventCode code : codes) {
			MessageProcessor.getInstance().registerEventListener(code, new MessageEventAdapter() {
				public boolean handleMessageEvent(MessageEvent event) {
					return events.add(event);
				}
			});
		}
	}

	private MessageEvent next(MessageEventCode code) throws InterruptedException {
		// Each poll waits up to 15 seconds, so a test fails only after a 15-second stretch in
		// which no event at all arrives.
		for (MessageEvent e; (e = events.poll(15, TimeUnit.SECONDS)) != null;) {
			if (e.matches(code)) {
				return e;
			}
		}
		// fail throws, so its declared return value is never produced; it only lets the method
		// compile.
		return fail("no " + code);
	}

	private static int freePort() throws Exception {
		// Binds port 0 to let the system choose a free port and closes the socket again, so the
		// number is free only at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterEach
	void stopBroker() {
		if (broker != null) {
			broker.destroy();
		}
	}

	private int startBroker() throws Exception {
		return startBroker(freePort());
	}

	private int startBroker(int port) throws Exception {
		// An assumption, not an assertion: without the program the test is reported as skipped.
		assumeTrue(new File("/usr/sbin/mosquitto").canExecute(), "mosquitto not installed");
		// The broker listens only on loopback at the given port and accepts clients without
		// credentials.
		Path conf = Files.writeString(dir.resolve("m.conf"), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("m.log").toFile()).start();
		// Polls every 100 ms for up to 10 seconds. A successful connect returns the port; a
		// refused one fails the test only once the deadline has passed.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				assertTrue(System.currentTimeMillis() < end, "broker did not start");
			}
		}
	}

	@Test
	void connectsSubscribesPublishesAndTheMessageArrivesAtThePlugin() throws Exception {
		int port = startBroker();
		listen(MessageEventConstants.PubSubConnectionConnected, MessageEventConstants.PubSubSubscribeSuccess,
				MessageEventConstants.PubSubMessageReceived);
		// An LTPA token is set on the shared HTTP client before connect.
		HTTPUtils.getHttpClient().setLtpaToken("token1");
		EventBrokerPlugin plugin = new EventBrokerPlugin();
		EventBrokerConnectionInstance c = plugin.connect("disthub://127.0.0.1:" + port, "Alice", "pw", new String[] { "rtc/#" });
		// The connection ID is the host and port from the address, without the scheme.
		assertEquals("127.0.0.1:" + port, next(MessageEventConstants.PubSubConnectionConnected).getProperty("connectionID"));
		assertEquals("rtc/#", next(MessageEventConstants.PubSubSubscribeSuccess).getProperty("topic"));

		c.publish("rtc/meeting/bob", "hello bob");
		MessageEvent got = next(MessageEventConstants.PubSubMessageReceived);
		assertEquals("rtc/meeting/bob", got.getProperty("topic"));
		assertEquals("hello bob", got.getProperty("message"));

		// A PollCast message on a shotgun/pollcast/<name> topic records its session: session s1
		// maps to the last topic segment, carol.
		c.publish("shotgun/pollcast/carol", "<PollCast session=\"s1\">q</PollCast>");
		assertEquals("carol", plugin.pollcastSessions.get("s1"));
	}

	@Test
	void anAddressWithoutAPortConnectsToTheBrokersDefaultPort() throws Exception {
		// Port 1883 is the standard MQTT port, so this test needs it free on the machine.
		startBroker(1883);
		listen(MessageEventConstants.PubSubConnectionConnected);
		HTTPUtils.getHttpClient().setLtpaToken("token1");
		new EventBrokerPlugin().connect("disthub://127.0.0.1", "Alice", "pw", new String[0]);
		// Without a port in the address, the connection ID is the bare host.
		assertEquals("127.0.0.1", next(MessageEventConstants.PubSubConnectionConnected).getProperty("connectionID"));
	}

	@Test
	void aBrokerThatIsNotThereFailsTheConnectionAndPublishReportsIt() throws Exception {
		listen(MessageEventConstants.PubSubConnectionFailed, MessageEventConstants.PubSubMessageSendResult);
		HTTPUtils.getHttpClient().setLtpaToken("token1");
		// A port just freed and not used by any broker, so the connection attempt is refused.
		EventBrokerConnectionInstance c = new EventBrokerPlugin().connect("disthub://127.0.0.1:" + freePort(), "Alice", "pw", new String[0]);
		next(MessageEventConstants.PubSubConnectionFailed);
		c.publish("rtc/x", "lost");
		// Publishing on a failed connection posts a send result event instead of throwing; its
		// result property carries the code checked here.
		assertEquals("-99", next(MessageEventConstants.PubSubMessageSendResult).getProperty("result"));
	}

	@Test
	void thePluginConnectsOnceAliceHasSignedInToTheRtcServer() throws Exception {
		int port = startBroker();
		listen(MessageEventConstants.PubSubSubscribeSuccess, MessageEventConstants.PubSubMessageReceived);
		EventBrokerPlugin plugin = new EventBrokerPlugin();
		// Only arranges the connection; the assertion below shows that nothing connects before a
		// login.
		plugin.connectOnLogin("disthub://127.0.0.1:" + port, "alice", "alice-pw", new String[] { "rtc/#" });
		assertNull(plugin.getConnection());

		RtcServer server = new RtcServer();
		// Port 0 lets the server pick any free port, read back with getPort.
		server.start(0);
		Preferences prefs = new Preferences();
		// Sets the private preferences field that Plugin declares on a new BroadcastSuitePlugIn,
		// so the server URL set below is read from this store.
		Field field = Plugin.class.getDeclaredField("preferences");
		field.setAccessible(true);
		field.set(new BroadcastSuitePlugIn(), prefs);
		prefs.setValue(BroadcastSuitePlugIn.ADVANCED_SERVER_URL, "http://127.0.0.1:" + server.getPort());
		SigninInfo info = RtcSessionFactory.getSigninInfo(SigninInfo.SAMETIME_PROTOCOL_ID);
		info.setHostName("localhost");
		info.setSigninName("alice");
		info.setPassword("alice-pw".toCharArray());
		CommunityUtil.login(info);
		// The login event is what starts the arranged connection; the subscribe event shows it
		// happened with the topics given to connectOnLogin.
		ExtPersistentChatPlugin.fireLoginEvent(null);
		assertEquals("rtc/#", next(MessageEventConstants.PubSubSubscribeSuccess).getProperty("topic"));
		plugin.getConnection().publish("rtc/room", "hi");
		assertEquals("hi", next(MessageEventConstants.PubSubMessageReceived).getProperty("message"));
		server.stop();
	}
}
