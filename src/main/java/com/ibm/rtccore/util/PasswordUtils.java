/*
 * Keeps a static two-level map, from account to key to password, guarded by the class lock in
 * every method.
 */
package com.ibm.rtccore.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Passwords held for the life of the program, by account and key; nothing is written to disk.
 */
public class PasswordUtils {

	private static final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();

	public static synchronized void storePassword(String account, String key, String password) {
		// The account's inner map is created on the first store; storing an existing key replaces
		// its password.
		accounts.computeIfAbsent(account, a -> new HashMap<String, String>()).put(key, password);
	}

	public static synchronized String retrievePassword(String account, String key) {
		Map<String, String> passwords = accounts.get(account);
		// Null when either the account or the key is unknown.
		return passwords == null ? null : passwords.get(key);
	}

	public static synchronized void removeAccount(String account) {
		// Drops every key of the account at once.
		accounts.remove(account);
	}
}
