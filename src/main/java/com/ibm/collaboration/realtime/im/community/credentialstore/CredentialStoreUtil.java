/*
 * Singleton map from community id to credential, held in memory. setCommunityCredential replaces
 * any earlier entry with a lambda that captures the password, and getCommunityCredential returns
 * that entry or null. Both methods synchronize on the single instance.
 */
package com.ibm.collaboration.realtime.im.community.credentialstore;

import java.util.HashMap;
import java.util.Map;

/**
 * The store of the communities' remembered credentials, kept for the running client.
 */
public class CredentialStoreUtil {

	private static final CredentialStoreUtil _mgr = new CredentialStoreUtil();

	private final Map<String, ICommunityCredential> _credentials = new HashMap<String, ICommunityCredential>();

	public static CredentialStoreUtil getCredentialStoreMgr() {
		return _mgr;
	}

	public synchronized void setCommunityCredential(String communityId, final String password) {
		_credentials.put(communityId, () -> password);
	}

	/** The remembered credential of the community, null when there is none. */
	public synchronized ICommunityCredential getCommunityCredential(String communityId) throws CredentialStoreException {
		return _credentials.get(communityId);
	}
}
