package com.ibm.collaboration.realtime.pubsub.eventbroker;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.rtc.web.utils.HTTPUtils;

/** The event broker plug-in against Debian's mosquitto broker on a free loopback port. */
class EventBrokerTest {

	@TempDir
	Path dir;

	private Process broker;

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
		for (MessageEvent e; (e = events.poll(15, TimeUnit.SECONDS)) != null;) {
			if (e.matches(code)) {
				return e;
			}
		}
		return fail("no " + code);
	}

	private static int freePort() throws Exception {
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

	@Test
	void connectsSubscribesPublishesAndTheMessageArrivesAtThePlugin() throws Exception {
		assumeTrue(new File("/usr/sbin/mosquitto").canExecute(), "mosquitto not installed");
		int port = freePort();
		Path conf = Files.writeString(dir.resolve("m.conf"), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("m.log").toFile()).start();
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue(System.currentTimeMillis() < end, "broker did not start");
			}
		}
		listen(MessageEventConstants.PubSubConnectionConnected, MessageEventConstants.PubSubSubscribeSuccess,
				MessageEventConstants.PubSubMessageReceived);
		HTTPUtils.getHttpClient().setLtpaToken("token1");
		EventBrokerPlugin plugin = new EventBrokerPlugin();
		EventBrokerConnectionInstance c = plugin.connect("disthub://127.0.0.1:" + port, "Alice", "pw", new String[] { "rtc/#" });
		assertEquals("127.0.0.1:" + port, next(MessageEventConstants.PubSubConnectionConnected).getProperty("connectionID"));
		assertEquals("rtc/#", next(MessageEventConstants.PubSubSubscribeSuccess).getProperty("topic"));

		c.publish("rtc/meeting/bob", "hello bob");
		MessageEvent got = next(MessageEventConstants.PubSubMessageReceived);
		assertEquals("rtc/meeting/bob", got.getProperty("topic"));
		assertEquals("hello bob", got.getProperty("message"));

		c.publish("shotgun/pollcast/carol", "<PollCast session=\"s1\">q</PollCast>");
		assertEquals("carol", plugin.pollcastSessions.get("s1"));
	}

	@Test
	void aBrokerThatIsNotThereFailsTheConnectionAndPublishReportsIt() throws Exception {
		listen(MessageEventConstants.PubSubConnectionFailed, MessageEventConstants.PubSubMessageSendResult);
		HTTPUtils.getHttpClient().setLtpaToken("token1");
		EventBrokerConnectionInstance c = new EventBrokerPlugin().connect("disthub://127.0.0.1:" + freePort(), "Alice", "pw", new String[0]);
		next(MessageEventConstants.PubSubConnectionFailed);
		c.publish("rtc/x", "lost");
		assertEquals("-99", next(MessageEventConstants.PubSubMessageSendResult).getProperty("result"));
	}
}
