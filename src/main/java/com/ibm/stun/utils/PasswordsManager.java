/*
 * Maps a username to its password under STUN's short-term or long-term credential mechanism.
 */
package com.ibm.stun.utils;

/**
 * Looks up the password that checks a received message's MESSAGE-INTEGRITY.
 */
public interface PasswordsManager {

	String getShortTermPassword(String userName);

	String getLongTermPassword(String userName);
}
