package com.ibm.collaboration.realtime.telephony.media;

/**
 An event reported by the media layer.
 <p>
 The event type is one of the <code>MEDIA_*</code> constants. The event
 also carries a timestamp, the ids of the call and conference call that
 generated it, and optional event data.
*/

public interface MediaEvent
{
   /**
     This event type indicates that the client software has started to 
	 capture and send audio.
    */
   final static public int MEDIA_AUDIO_START 				= 0;
   /**
     This event type indicates that the client software has stopped 
	 capturing and sending audio.
    */
   final static public int MEDIA_AUDIO_STOP 				= 1;

   /**
     This event type indicates that the client software has started to 
	 capture and send video.
    */
   final static public int MEDIA_VIDEO_START 				= 2;
   /**
     This event type indicates that the client software has stopped 
	 capturing and sending video.
    */
   final static public int MEDIA_VIDEO_STOP 				= 3;

   /**
     This event type indicates that a full video key frame 
	 needs to be sent.
    */
   final static public int MEDIA_VIDEO_SEND_KEY_FRAME 		= 4;   
   /**
     This event type indicates that
	 the client software must update the layout of video windows.
    */
   final static public int MEDIA_VIDEO_LAYOUT_UPDATE 		= 5;

   /**
     This event type indicates that
	 the set of received audio streams has changed. 
    */
   final static public int MEDIA_AUDIO_RECEIVE_STREAM_CHANGED   = 6;
   /**
     This event type indicates that
	 the set of received video streams has changed.
    */
   final static public int MEDIA_VIDEO_RECEIVE_STREAM_CHANGED   = 7;

   /**
     This event type indicates that the client software has started
     hearing an audible signal in the most recently 
	 received audio packets.
    */
   final static public int MEDIA_AUDIO_SPEAKING			 = 8;

   /**
     This event type indicates that the client software has stopped
     hearing an audible signal in the most recently 
	 received audio packets.
    */
   final static public int MEDIA_AUDIO_SILENCE			 = 9;

   /**
    This event type indicates that the media was negotiated.
    */
   final static public int MEDIA_NEGOTIATED				 = 10;

   /**
    This event type indicates that a media error has occurred. 
    */
   final static public int MEDIA_ERROR				 = 11;

   /**
     This event type indicates that the client software has started
     to present video in the most recently received packets.
    */
   final static public int MEDIA_VIDEO_PRESENTING			 = 12;

   /**
     This event type indicates that the client software has stopped
     presenting a video image in the most recently presented packets.
    */
   final static public int MEDIA_VIDEO_SILENCE			 = 13;

   /**
     This event type contains the most recently sent rtp datagram packet. 
    */
   final static public int MEDIA_SEND_RTP_DATAGRAM_PACKET = 14;

   /**
     This event type indicates that the video resolution information 
	 has changed. 
    */
   final static public int MEDIA_VIDEO_RESOLUTION = 15;

   /**
     This event type indicates that the set of ICE Candidates 
	 has changed.
    */
   final static public int MEDIA_ICE_CANDIDATES_CHANGED = 16;

   /**
     This event type indicates that video packets have overflowed.
    */
   final static public int MEDIA_VIDEO_PACKETS_OVERFLOWED = 17;

   /**
     Returns the type of this event.
    */
   int getType();

   /**
     Returns the timestamp for occurrence of this event.
    */
   long getTimestamp();

   /**
     Returns the event data. 
    */
   Object getData() ;

   /**
     Returns the data length. 
    */
   int getDataLength();

   /** 
     Get identifier of the call that generated the event.
     
     @see com.ibm.collaboration.realtime.telephony.CallId
     */
   public String getCallId();

   /** 
     Get identifier of the conference call that generated the event.
     
     @see com.ibm.collaboration.realtime.telephony.CallId
     */
   public String getConferenceCallId();
}
// END OF FILE com/ibm/collaboration/realtime/telephony/media/MediaEvent.java
