/*
 * Generates ICE credentials from one shared SecureRandom as strings of characters drawn uniformly
 * from a 64-character alphabet.
 */
package com.ibm.stun.utils;

import java.security.SecureRandom;

/**
 * Random ICE credentials (RFC 5245 section 15.4): a username fragment of 8 and a password of 24
 * ice-chars.
 */
public class AuthenticationManager {
	private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final AuthenticationManager s_instance = new AuthenticationManager();
	private final SecureRandom _random = new SecureRandom();

	public static AuthenticationManager instance() {
		return s_instance;
	}

	public String generateUsername() {
		return random(8);
	}

	public String generatePassword() {
		return random(24);
	}

	private String random(int length) {
		StringBuilder buff = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(64) picks each character uniformly, giving 6 bits per character: 48 bits for
			// a username and 144 bits for a password.
			buff.append(ICE_CHARS.charAt(_random.nextInt(ICE_CHARS.length())));
		}
		return buff.toString();
	}
}
