package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Canvas;

/**
 * Softphone interface that manages call management and audio to/from the call(s).
 * Audio is received and transmitted from the sound card  
 */
public interface Softphone
{
  /**
   * Keys for the Properties passed to init.
   */
  public static final String SIP_USER_NAME                            = "sip.user.name"; 
  public static final String SIP_USER_AGENT                           = "sip.user.agent"; 
  public static final String SIP_USE_SECURE_URI                       = "sip.use.secure.uri";
  public static final String SIP_RESPONSE_TIMEOUT                     = "sip.response.timeout";
  public static final String SIP_VALIDATE_MESSAGE_PATH                = "sip.validate.message.path";
  public static final String SIP_VALIDATE_RESPONSE_RECEIVED           = "sip.validate.response.received";
  public static final String SIP_REGISTER_TRANSPORT_OVERRIDE          = "sip.register.transport.override";
  public static final String SIP_CONNECTION_REUSE                     = "sip.connection.reuse";
  public static final String SIP_MESSAGE_QUEUE_SIZE                   = "sip.message.queue.size";
  //JAIN SIP
  public static final String SIP_STACK_NAME                           = "javax.sip.STACK_NAME";
  public static final String SIP_OUTBOUND_PROXY                       = "javax.sip.OUTBOUND_PROXY";
  public static final String SIP_ROUTER_PATH                          = "javax.sip.ROUTER_PATH";

  public static final String SIP_STACK_PATH                           = "sip.stack.path";
  public static final String SIP_LISTENING_ADDRESS                    = "sip.listening.address";
  public static final String SIP_LISTENING_PORT                       = "sip.listening.port";
  public static final String SIP_LISTENING_TRANSPORTS                 = "sip.listening.transports";
  public static final String SIP_KEYSTORE_FILENAME                    = "sip.keystore.filename";
  public static final String SIP_KEYSTORE_PASSWORD                    = "sip.keystore.password";
  public static final String SIP_PROXY_ADDRESS                        = "sip.proxy.address";
  public static final String SIP_REGISTER_INSTANCE_ID                 = "sip.register.instance.id";
  
  /**
   * This is a modifiable ArrayList, so changes are seen by every user of this constant. It holds
   * 17 of the key constants above. SIP_RESPONSE_TIMEOUT, SIP_VALIDATE_RESPONSE_RECEIVED and
   * SIP_PROXY_ADDRESS are not in it, so a new key is only included if it is added here as well.
   */
  public static final List<String> CONFIGURATION_PROPERTIES = new ArrayList<String>(Arrays.asList
  (
      new String [] 
    { 
      SIP_USER_NAME, 
      SIP_USER_AGENT, 
      SIP_USE_SECURE_URI,
      SIP_VALIDATE_MESSAGE_PATH,
      SIP_REGISTER_TRANSPORT_OVERRIDE,
      SIP_CONNECTION_REUSE,
      SIP_MESSAGE_QUEUE_SIZE,
      //JAIN SIP
      SIP_STACK_NAME, 
      SIP_OUTBOUND_PROXY, 
      SIP_ROUTER_PATH, 
      
      SIP_STACK_PATH,
      SIP_LISTENING_ADDRESS,
      SIP_LISTENING_PORT,
      SIP_LISTENING_TRANSPORTS, 
      SIP_KEYSTORE_FILENAME, 
      SIP_KEYSTORE_PASSWORD,
      SIP_REGISTER_INSTANCE_ID
    }
  ));  
  
  /**Constants identifying the Softphone Proxy Status of 'Expired'*/
  public static final int SIP_PROXY_REGISTRATION_EXPIRED = 0;

	public static final String DEFAULT_SIP_USER_AGENT = "Sametime-Softphone";


  /**
   * Sends a SIP message request
   * @param tranid  transaction id
   * @param sender  from user id
   * @param recipient  recipent user id
   * @param type mime type
   * @param content  content
   * @return  the message transaction id
   * @throws SoftphoneException
   */
	String message(String tranid, String sender, String recipient, String type, String content) throws SoftphoneException;

	/**
	 * Sends a SIP Invite out through Sip to connect a call
   * @param sender  from user id
   * @param recipient  recipent user id
   * @param tranid  transaction id
   * @param mediatypes the media types to send/receive with this message, but may be space delimited
   * @return  the Sip call id used to make the call
   * @throws SoftphoneException
	 */
	String connect(String sender, String recipient, String tranid, String mediatypes) throws SoftphoneException;

  /**
   * Answer the incoming call and synchronize audio to/from the sound card
   * @param id  call id of the call to answer
   * @throws SoftphoneException if there is no ongoing call, or if it fails to create 
   * Media engine for the call
   */
	boolean answer(String id) throws SoftphoneException;
  
  /**
   * Decline an incoming call that is currently ringing
   * @param id  call id of the call to ignore
   * @throws SoftphoneException if there is no ongoing call
   */
	boolean decline(String id) throws SoftphoneException;

	/**
   * Disconnect an established call, and stop audio to/from the phone
   * @param id  call id of the call to disconnect
   * @throws SoftphoneException if the given call id is invalid
   */
	boolean disconnect(String id) throws SoftphoneException;
	
	/**
	 * Like answer, decline and disconnect, this takes a call id.
	 */
	boolean cancel(String id) throws SoftphoneException;
	
	/**
	 * The on flag selects pausing or resuming the call with the given id.
	 */
	boolean pause(String id, boolean on) throws SoftphoneException;
	
	boolean hasAudio(String id) throws SoftphoneException;
	
	boolean hasVideo(String id) throws SoftphoneException;
	
  boolean hasDTMF(String id) throws SoftphoneException;
	
	/**
	 * Unlike the other per-call queries, this declares no SoftphoneException, so callers can probe
	 * an id without handling one.
	 */
	boolean isValid(String id);
	
	boolean isEstablished(String id) throws SoftphoneException;
	
	/**
	 * Sends DTMF symbol
	 * @param sym digit
	 * @throws SoftphoneException
	 */
	void sendDTMF(String id, int sym) throws SoftphoneException;
	
	/**
   * Plays an audio file to the opened devices
   * @param id  call id of the call to playback the file to
   * @param path Full path and filename of the audio file from the local system, or remote url
   * @pre A call is ongoing and a supported sound device is open
   */
  void startPlayback(String id, String path) throws MediaException;

  /**
   * Record audio file on to the open device
   * @param id  call id of the call to record the file on, null records the microphone
   * @param path  Full path and filename of the audio file from the local system, or remote url
   * @pre A call is ongoing and a supported sound device is open
   */
  void startRecording(String id, String path, OutputStream out, boolean append) throws MediaException;
  
  /**
   * Ends a recording begined with startRecording for the same id. A null id refers to the
   * microphone recording.
   */
  void stopRecording(String id) throws MediaException;
  
	 /** Softphone Initialization User Properties
   * @param properties Initialized Softphone properties 
   * @throws SoftphoneException if softphone properties are not valid
   */
  void init(Properties properties) throws SoftphoneException;

  /**
   * Cleans up current user account 
   * @throws SoftphoneException if cleaning up fails
   */
  void uninit() throws SoftphoneException;
  
	/**
	 * Takes the proxy type, token, proxy class, contact, transport, port, expiry and the public
	 * and registration ids in that order. Reordering the parameters silently swaps same-typed
	 * arguments at call sites.
	 */
	void registerProxy(String proxyType, String tokenValue, String proxyClass, String contact, String transport, int port, int expires, String publicID, String regID) throws SoftphoneException;

	boolean subscribe(String from, String to, String subject) throws SoftphoneException;

	/**
	 * Unlike the five-argument message, this carries no recipient or content type, only a
	 * transaction id, sender and body.
	 */
	String message(String tranid,String sender,  String body) throws SoftphoneException;

  String info(String callid, String contentType, String content) throws SoftphoneException;

	/**
	 * Audio is taken from buffer starting at offset. The duration and contentType values are plain
	 * ints with no range declared here.
	 */
	void sendAudio(String id, byte [] buffer, int offset, int duration, int contentType) throws SoftphoneException;
	
  /**
   * Add Softphone listener.  
   * @param listener Softphone listener to add
   */
  void addSoftphoneListener(SoftphoneListener listener);

  /**
   * Remove Softphone listener.  
   * @param listener Softphone listener to remove
   */
  void removeSoftphoneListener(SoftphoneListener listener);

  MediaManager getMediaManager();
  
  /**
   * Starts video for a call
   * @param id call id
   * @param localVideo local video canvas
   * @param cc call canvas
   */
  boolean startVideo(String id, Canvas localVideo, Canvas cc) throws SoftphoneException;
  
  boolean stopVideo(String id) throws SoftphoneException;
  
  boolean sendReInvite(String id) throws SoftphoneException;
  
  /**
   * The layout array is typed as Object, so callers get no compile-time check on its elements.
   */
  boolean setVideoLayout(String id,Object canvaslayouts[]) throws SoftphoneException;

}
