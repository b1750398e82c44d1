/*
 * Has a single method, so a credential can be a lambda that returns the password.
 */
package com.ibm.collaboration.realtime.im.community.credentialstore;

/**
 * A stored sign-in credential of a community.
 */
public interface ICommunityCredential {
	public String getPassword();
}
