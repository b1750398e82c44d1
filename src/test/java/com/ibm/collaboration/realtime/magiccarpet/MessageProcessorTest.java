/*
 * Checks that MessageProcessor routes a posted MessageEvent only to listeners registered for that
 * event's MessageEventCode. One listener is registered for a single code. An event with another
 * code is posted first, then a matching one. The listener records the event's state property and
 * releases a latch, so the test waits on the latch before checking that only the matching value
 * arrived.
 */
package com.ibm.collaboration.realtime.magiccarpet;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageProcessorTest {

	@Test
	void deliversPostedEventsOnlyToListenersOfTheirCode() throws Exception {
		// Thread-safe list, because the listener may be called on a thread other than the test's.
		List<Object> received = new CopyOnWriteArrayList<Object>();
		CountDownLatch done = new CountDownLatch(1);
		MessageProcessor.getInstance().registerEventListener(
				new MessageEventCode("/test/policy"), new MessageEventAdapter() {
					public boolean handleMessageEvent(MessageEvent event) {
						received.add(event.getProperty("state"));
						done.countDown();
						return true;
					}
				});

		// Posted before the matching event, so if codes were ignored its "other" value would show
		// up in the list ahead of "completed".
		MessageEvent other = new MessageEvent(new MessageEventCode("/test/other"));
		other.setProperty("state", "other");
		MessageProcessor.getInstance().postMessageEvent(other);
		MessageEvent event = new MessageEvent(new MessageEventCode("/test/policy"));
		event.setProperty("state", "completed");
		MessageProcessor.getInstance().postMessageEvent(event);

		// Events are delivered in posting order, so the other one is done by now.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("completed"), received);
	}
}
