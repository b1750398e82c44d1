/*
 * Per-media-session callbacks: the session is either ready with its chosen local candidates or
 * failed, and afterwards the incoming media of each component arrives as a buffer.
 */
package com.ibm.ice.api;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Outcome of a media session's negotiation, and the media data it receives.
 */
public interface MediaSessionListener {

	/**
	 * @param defaultCandidates the local candidate in use per component
	 * @param defaultChanged true when they differ from the defaults offered
	 */
	void mediaSessionReadyToUse(MediaSession mediaSession, Map<Integer, ? extends ICandidate> defaultCandidates,
			boolean defaultChanged);

	void mediaSessionNegotiationFailed(MediaSession mediaSession);

	void dataReceived(MediaSession mediaSession, int componentId, ByteBuffer data);
}
