/*
 * Single callback that hands over all media sessions and their owning ICE session once gathering
 * completes.
 */
package com.ibm.ice.api;

import java.util.List;

/**
 * Told when every media session of an ICE session has gathered its local candidates.
 */
public interface IceSessionListener {

	void iceSessionStarted(List<? extends MediaSession> mediaSessions, IceSession iceSession);
}
