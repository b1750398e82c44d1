package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.media.LocalMediaEventListener;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.eclipse.swt.widgets.Canvas;

/**
 * Operations address media either by MediaSession or by the engine-specific stream object that
 * createAudioStream and createVideoStream return.
 */
public interface MediaEngine extends MediaManager
{
	/**
	 * Built from the Activator's package name plus .MediaEngine, so moving Activator changes this
	 * id.
	 */
	String EXTENSION_ID = Activator.class.getPackage().getName()+'.'+MediaEngine.class.getSimpleName();
	
	void addListener(LocalMediaEventListener listener);
	
	void removeListener(LocalMediaEventListener listener);
	
	void initialize() throws MediaException;
	
	void uninitialize() throws MediaException;
	
	void releaseSession(MediaSession session) throws MediaException;
	
	void releaseStreams(MediaSession session) throws MediaException;

	/**
	 * Create and bind a UDP listener on a secure/random port. 
	 * @param session 
	 * @param localAddress the local address; null for all local
	 * @return true if successful; false otherwise
	 */
	boolean createAudioSocket(MediaSession session, InetSocketAddress localAddress) throws MediaException;
	
	boolean createVideoSocket(MediaSession session, InetSocketAddress localAddress) throws MediaException;
	
	/**
	 * Create an audio stream
	 * @param session 
	 * @param remoteAddress 
	 * @param sendPolicy 
	 * @param recvPolicy 
	 * @return Engine-specific MediaStream
	 * @throws MediaException
	 */
	Object createAudioStream(MediaSession session, URI remoteAddress, CryptoPolicy sendPolicy, CryptoPolicy recvPolicy) throws MediaException;
	
	/**
	 * Video counterpart of createAudioStream. It takes separate send and receive CryptoPolicy
	 * objects.
	 */
	Object createVideoStream(MediaSession session, URI remoteAddress, CryptoPolicy sendPolicy, CryptoPolicy recvPolicy) throws MediaException;
	
	/**
	 * Streams are destroyed by local address, while creation takes the remote address.
	 */
	void destroyAudioStream(MediaSession session, URI localAddress) throws MediaException;
	
	void destroyVideoStream(MediaSession session, URI localAddress) throws MediaException;
	
	void startVideo(MediaSession session, URI localAddress, Canvas localCanvas, Canvas remoteCanvas, int videoPayloadType, boolean useLocalSelfViewCommand) throws MediaException;
	
	void stopVideo(MediaSession session, URI localAddress) throws MediaException;
	
	/**
	 * Set layout for conference.  Resets layout back to previous full screen size.
	 * @param session
	 * @param layout 4*4.  TWCConstants.LAYOUT_SIZE tiles, each with 4 elements {left, top, width, height}; where each number is 0-100
	 */
	void setVideoLayout(MediaSession session, Object[] layout) throws MediaException;
	
	/**
	 * Send a key frame.
	 * @param session
	 * @throws MediaException
	 */
	void sendVideoKeyFrame(MediaSession session) throws MediaException;

	void sendVideo(MediaSession session, boolean enabled) throws MediaException;
	
	/**
	 * These overloads take the engine-specific stream object rather than a session.
	 */
	void sendVideo(Object mediaStream, boolean enabled) throws MediaException;
	
	void receiveVideo(Object mediaStream, boolean enabled) throws MediaException;
	
	void sendAudio(Object mediaStream, boolean enabled) throws MediaException;

	void receiveAudio(Object mediaStream, boolean enabled) throws MediaException;
	
	void pauseAudio(MediaSession session, boolean paused) throws MediaException;
	
	void pauseVideo(MediaSession session, boolean paused) throws MediaException;

	void pauseMediaStream(Object mediaStream, boolean enabled) throws MediaException;

	void muteMicrophone(MediaSession session, boolean enabled) throws MediaException;

	void muteVideo(MediaSession session, boolean enabled) throws MediaException;
	
	void sendDTMF(MediaSession session, int event, URI address, int duration) throws MediaException;

	/**
	 * Get video parameters actually used.
	 * @param encoder ie. x264.exe
	 * @param resolution ie. 1920x1080
	 * @param bitRate max bps
	 * @return {width, height, bps, frame-rate}
	 * @throws MediaException
	 */
	int[] getVideoParameters(String encoder, String resolution, int bitRate) throws MediaException;
	
	/**
	 * Reverse of getVideoParameters: takes the actual width, height, bit rate and frame rates and
	 * returns a resolution string.
	 */
	String getVideoResolution(String encoder, int width, int height, int bitRate, int frameRate, int preferredFrameRate) throws MediaException;
	
	List<String> getSupportedAudioCodecs() throws MediaException;
	
	List<String> getSupportedVideoCodecs() throws MediaException;
	
	List<Integer> getSupportedFrameRates() throws MediaException;
	
	List<Integer> getSupportedBitRates() throws MediaException;
	
	List<VideoResolution> getSupportedResolutions() throws MediaException;
	
	void useMediaSessionAdapter(MediaSession session, Object adapter, boolean enabled) throws MediaException;

}
