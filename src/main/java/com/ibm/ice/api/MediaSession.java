package com.ibm.ice.api;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * This session is  responsible for the media-data, that means it provides the  IceSession logic in and IceSession tells  it where to send the media-data (RTP).
 */
public interface MediaSession
{
	/**
	 * Get all the local candidates associated with this mediaSession<br>
	 * Note:<br>
	 * In order for the IceSDK to work properly only the Candidates in the default list
	 *  should be manipulated  ! Candidates from this list should be passed, via SDP, to other peer<br>
	 * Removing a Candidate from one of the list and expecting it to be removed from
	 *  the other list as well result in undefined behaviour. Adding a new Candidate to one of the list
	 *  will make it appear once. The only list that should be use is the default list . 
	 * @return  a new list of the local candidates.
	 */
	List<? extends ICandidate> getLocalCandidateList();

	/**
	 * Get all localendpoints in a default list<br>
	 * @return {@link Map}&lt;componentId, {@link ICandidate}&gt; map of  default candidates for
	 *  each componentId. These are candidates that should be passed via SDP. 
	 */
	Map<Integer, ? extends ICandidate> getDefaultCandidateList();
	
	/**
	 * Get all localendpoints in the selected list<br>
	 * @return a Map of candidates, it holds the last end-point selected by ICE agent
	 *  for sending data. 
	 */
	Map<Integer, ? extends ICandidate> getSelectedCandidateList();
	
	
	/**
	 * Pass the remote candidate list to the MediaSession<br>
	 * When the Ice agent receives regular offerSDP it should pass the remote candidates to the media session
	 * Media session will open UDP sockets to the remote candidates to handle STUN message during gathering phase
	 * This method is also used in Lite-Ice mode to send remote candidate to ICE agent
	 * @param remoteCandidatesList  list of remote candidates
	 * @param remoteIceMode Defines the remote Ice mode.
	 */
	void setRemoteCandidates(List<ICandidate>remoteCandidatesList ,IceSupportMode remoteIceMode);
	
	/**
	 * Call in lite-Ice mode to send alternative list of candidates - in case remote end peer supports regular Ice
	 * @param selectedCandidatesList the selected candidate list ( non-Lite peer in response to connection-check 
	 * will send us alternative list of candidates). In the lite-Ice mode this list
	 *  is the only one to use as the remote selected candidates.
	 */
	void setReceivedSelectedCandidates(List<ICandidate>selectedCandidatesList);
	
	
	/**
	 * Send data to a remote endpoint using the end point that MediaSession has selected.
	 * @param componentId component id
	 * @param data {@link java.nio.ByteBuffer}.
	 * @throws java.lang.IllegalArgumentException in case the endpoint can't be found for componentId
	 */
	void sendData(int componentId, ByteBuffer data);
	
	/**
	 * Get {@link IceSession} of this media session.
	 * @return {@link IceSession}.
	 */
	IceSession getIceSession();
	
	/**
	 * Get a {@link DatagramSocket} of an endpoint in the selected list for a specific component. 
	 * In case there is no localendpoint allocated for the component, a 
	 * {@link java.lang.IllegalArgumentException} will be thrown.
	 * @param componentId component id of the DatagramSocket.
	 * @return {@link DatagramSocket}.
	 * @throws SocketException in case there is no localendpoint allocated for the component.
	 */
	DatagramSocket getDatagramSocket(int componentId) throws SocketException;
	
	/**
	 * Returns ICandidate representing the remote addres <br>
	 *  Should be used by ICE Controllee in later stage 
	 *  to detect what is the latest more updated selected candidate. 
	 *	ControlleE according to STUN [RFC5389] section-7.3.1.3. 
	 * @param componentId specific component id.
	 * @return ICandidate representing the remote selected address of the specific componentId.
	 */
	ICandidate getSelectedRemoteCanidate(int componentId);
}
