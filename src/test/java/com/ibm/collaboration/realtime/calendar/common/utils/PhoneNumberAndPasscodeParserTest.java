/*
 * Checks the meeting-text parser: dial-in numbers are ranked and reduced to digits, the passcode
 * is extracted, the confidential flag is set, and text with no usable number gives false from
 * parse, null numbers and an unknown state.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PhoneNumberAndPasscodeParserTest {

	@Test
	void findsRankedNumbersAndPasscodeInMeetingText() {
		PhoneNumberAndPasscodeParser p = new PhoneNumberAndPasscodeParser();
		assertTrue(p.parse("International: 1-404-555-9876. Dial-in: USA toll free 1-888-555-1234. Passcode: 7654321"));
		// the toll-free USA number outranks the one found first
		assertArrayEquals(new String[] { "8885551234", "4045559876" }, p.getPhoneNumbers());
		assertEquals("7654321", p.getPasscode());
		assertEquals(PhoneNumberAndPasscodeParser.IS_KNOWN, p.isPasscodeKnown());
		assertFalse(p.ifConfidential());
	}

	@Test
	void confidentialTextAndNothingFound() {
		PhoneNumberAndPasscodeParser p = new PhoneNumberAndPasscodeParser();
		// Space-separated groups and "participant code" with a trailing # are still recognized,
		// and the # is not part of the passcode.
		assertTrue(p.parse("Confidential. Toll free 877 555 0000 participant code 998877#"));
		assertTrue(p.ifConfidential());
		assertEquals("998877", p.getPasscode());

		PhoneNumberAndPasscodeParser none = new PhoneNumberAndPasscodeParser();
		// Neither the seven-digit 555-1234 nor the 4-digit code is taken, so parse returns false.
		assertFalse(none.parse("Call 555-1234 code 1234"));
		assertNull(none.getPhoneNumbers());
		assertEquals(PhoneNumberAndPasscodeParser.IS_UNKNOWN, none.isPhoneNumberKnown());
	}
}
