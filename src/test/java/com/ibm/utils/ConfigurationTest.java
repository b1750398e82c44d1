/*
 * Checks that Configuration.setup reads buffer sizes and the ice.stopWhenSuccess flag from a
 * Properties object, keeps defaults for values that are absent or do not parse, and that
 * MessagesSupressor passes a text the first time and suppresses it after that.
 */
package com.ibm.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	@Test
	void setupReadsTheIceSettingsAndKeepsDefaultsForBadValues() {
		Configuration config = Configuration.getInstance();
		Properties props = new Properties();
		props.setProperty(Configuration.SEND_BUFFER_SIZE, "64");
		// "lots" does not parse as a number, so the receive size must stay at its default.
		props.setProperty(Configuration.RECEIVE_BUFFER_SIZE, "lots");
		props.setProperty("ice.stopWhenSuccess", "false");
		config.setup(props);
		assertEquals(64, config.getSendBufferSize());
		assertEquals(Configuration.s_receiveBufferSizeDefault, config.getReceiveBufferSize());
		assertTrue(config.checkAllPairs());
		assertTrue(config.localIpv6FlagAffectsOnAllocatio());
		assertEquals("com.ibm.network.agent.nio.NioAgent", config.getSocketFactory());
		// A second setup with no properties must reset every value rather than keep those from the
		// first call.
		config.setup(new Properties());
		assertEquals(Configuration.s_sendBufferSizeDefault, config.getSendBufferSize());
		assertFalse(config.checkAllPairs());
	}

	@Test
	void suppressorLetsEachMessageThroughOnce() {
		// The nanoTime suffix makes a text that no earlier call can have handed to the suppressor.
		String msg = "socket closed " + System.nanoTime();
		assertFalse(MessagesSupressor.GetInstance().suppressMsg(msg));
		assertTrue(MessagesSupressor.GetInstance().suppressMsg(msg));
		assertFalse(MessagesSupressor.GetInstance().suppressMsg(msg + "!"));
	}
}
