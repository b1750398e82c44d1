/*
 * One ICE negotiation as the caller drives it. Media sessions are created first, either offerer
 * style or as answerer with the peer's candidates and ICE mode. startSession then gathers
 * candidates and reports through IceSessionListener. The local user name and password go to the
 * peer, and the peer's credentials come back through setRemoteCredentials. After that,
 * startIceProcess runs the checks, and closeIceSession ends the negotiation.
 */
package com.ibm.ice.api;

import java.util.List;

/**
 * One ICE negotiation with a peer: holds the local credentials and the media sessions.
 */
public interface IceSession {

	/** Offerer side: gathers candidates for the components, on the given ports if any. */
	MediaSession createMediaSession(String mSessionName, MediaSessionListener lstr, int[] componenets, int[] ports,
			boolean enableLocalIPV6);

	/** Answerer side: the remote candidates and ICE mode come with the offer. */
	MediaSession createMediaSession(String mSessionName, MediaSessionListener lstr, int[] componenets, int[] ports,
			List<ICandidate> remoteCandidates, IceSupportMode remoteIceMode, boolean enableLocalIPV6);

	/** Starts gathering; IceSessionListener.iceSessionStarted follows. */
	void startSession();

	/** Starts the connectivity checks once the remote candidates are set. */
	void startIceProcess();

	String getLocalUserName();

	String getLocalPassword();

	void setRemoteCredentials(String remoteUsername, String remotePassword);

	void restartIceSession(MediaSession mediaSession);

	/** Sizes in kilobytes. */
	void setSendSocketBufferSize(int size);

	void setReceiveSocketBufferSize(int size);

	List<? extends MediaSession> getAllMediaSessions();

	/** Releases the sockets and returns the session's objects to the pools. */
	void closeIceSession();

	IceSupportMode getLocalIceMode();
}
