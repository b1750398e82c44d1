/*
 * Checked exception declared by getCommunityCredential; it carries only a message.
 */
package com.ibm.collaboration.realtime.im.community.credentialstore;

/**
 * The credential store could not be read.
 */
public class CredentialStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public CredentialStoreException(String message) {
		super(message);
	}
}
