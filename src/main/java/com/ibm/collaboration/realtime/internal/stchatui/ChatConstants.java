/*
 * Holds numeric constants for Sametime meeting activities, meeting attributes and decline
 * responses, and converts between a MeetingTypes value and the activity codes that make it up.
 * getActivities expands a meeting type into Integer activity codes, optionally with chat first.
 * getMeetingType works the other way and picks a type from such a list. Both work on Vectors of
 * Integer, and the lookups compare Integer values with equals.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.core.constants.MeetingTypes;

import java.util.Vector;

public class ChatConstants {
    public final static int	ST_AUDIOBRIDGE_ACTIVITY = 38101;
    public final static int ST_CHAT_ACTIVITY = 37126;
    public final static int ST_AUDIO_ACTIVITY = 37123;
    public final static int ST_VIDEO_ACTIVITY = 37124;
    public final static int ST_SCREEN_SHARE_ACTIVITY = 37122;
    public final static int ST_WHITEBOARD_ACTIVITY = 37121;
    public final static int ST_URL_PUSH_ACTIVITY = 37129;
    public final static int ST_QUESTION_AND_ANSWER_ACTIVITY = 37130;

    public final static int MEETING_NAME = 0x2329;
    public final static int REQUESTED_ACTIVITIES = 0x232A;
    public final static int MEETING_KIND = 0x232C;
    public final static int MODERATOR = 0x232D;
    public final static int STARTING_TIME = 0x232E;
    public final static int VISIBLE_DATA_ACTIVITY = 0x232F;

    public final static int INSTANT = 1;
    public final static int SCHEDULED = 2;

    public final static int T120_MEETING_ID = 0x2332;     // T120-Meeting-ID

    public final static int DB_SERVER_PORT  = 0x1F91;

    public final static int USER_STARTED_RESPONSE = 8;

    /**
     * Invitation.decline sends this as the response reason when its caller passes 0.
     */
    public final static int ST_DECLINE_MEETING = 0x80000509;
	
    /**
	 * This method return all the activity String's corresponding to each
	 * of the meeting object passed. It is used for generating the 
	 * attributes for a meeting
	 */
	public static Vector getActivities(MeetingTypes meeting_type, boolean includeChat) {
		// A meeting type matched by no branch gives an empty Vector. Chat, when present, is always
		// the first element. For example, a video meeting gives chat, audio, video with
		// includeChat true, and just audio, video with false. Chat-only and collaboration meetings
		// contain chat whatever includeChat says.
		Vector vActivities = new Vector();
			if ((meeting_type.equals(MeetingTypes.ST_CHAT_MEETING))) {
				vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
			}
			else if  (meeting_type.equals(MeetingTypes.ST_AUDIO_MEETING)) {
				if (includeChat) {
					vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
				}
				vActivities.addElement(new Integer(ST_AUDIO_ACTIVITY));
			}
			else if (meeting_type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING)) {
				if (includeChat) {
					vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
				}
				vActivities.addElement(new Integer(ST_AUDIOBRIDGE_ACTIVITY));
			}
			else if (meeting_type.equals(MeetingTypes.ST_VIDEO_MEETING)) {
				// video also includes audio for our purpates
				if (includeChat) {
					vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
				}
				vActivities.addElement(new Integer(ST_AUDIO_ACTIVITY));
				vActivities.addElement(new Integer(ST_VIDEO_ACTIVITY));
			}
			else if (meeting_type.equals(MeetingTypes.ST_SHARE_MEETING)) {
				if (includeChat) {
					vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
				}
				vActivities.addElement(new Integer(ST_SCREEN_SHARE_ACTIVITY));
				vActivities.addElement(new Integer(ST_WHITEBOARD_ACTIVITY));
				vActivities.addElement(new Integer(ST_QUESTION_AND_ANSWER_ACTIVITY));
				vActivities.addElement(new Integer(ST_URL_PUSH_ACTIVITY));
			} else if (meeting_type.equals(MeetingTypes.ST_COLLABORATION_MEETING)) {
				vActivities.addElement(new Integer(ST_CHAT_ACTIVITY));
				vActivities.addElement(new Integer(ST_AUDIO_ACTIVITY));
				vActivities.addElement(new Integer(ST_VIDEO_ACTIVITY));
				vActivities.addElement(new Integer(ST_SCREEN_SHARE_ACTIVITY));
				vActivities.addElement(new Integer(ST_WHITEBOARD_ACTIVITY));
				vActivities.addElement(new Integer(ST_QUESTION_AND_ANSWER_ACTIVITY));
				vActivities.addElement(new Integer(ST_URL_PUSH_ACTIVITY));
			}
			return vActivities;					
			
		}
			
		/**
		 * This method returns the meeting of meeting object depending on the
		 * activity vector passed
		 */
	public static MeetingTypes getMeetingType(Vector activities) {
			// Returns null for a one-element list whose code is none of chat, audio bridge, audio,
			// video, whiteboard or screen share, such as URL push alone. Lists of any other size,
			// including an empty one, always get a type.
			MeetingTypes meeting_type = null;
			boolean isVideo = false;
			boolean isShare = false;
			
			// make sure to work with a copy of the originals activities vector
			Vector vclone = (Vector) activities.clone();
			
			// the chat is an extension and should be ignored
			if (vclone.size() == 2 && vclone.contains(new Integer(ChatConstants.ST_CHAT_ACTIVITY))) {
				// Only a list of exactly two entries loses its chat entry, so {chat, audio} is
				// judged as {audio}. A list of three or more keeps chat, and chat then counts
				// toward the size rule below.
				vclone.removeElement(new Integer(ChatConstants.ST_CHAT_ACTIVITY)); 
			} 
			
			// A lone chat code matches the first if and none of the else-if chain after it, so it
			// yields a chat meeting.
			if (vclone.size() == 1) {
				// we have a simple type meeting (plus chat(?))
				int lastActivity = ((Integer)vclone.firstElement()).intValue();
				if (lastActivity == ChatConstants.ST_CHAT_ACTIVITY) {
					meeting_type = MeetingTypes.ST_CHAT_MEETING;
				}
				if (lastActivity == ChatConstants.ST_AUDIOBRIDGE_ACTIVITY) {
					meeting_type = MeetingTypes.ST_AUDIOBRIDGE_MEETING;
				}
				else if (lastActivity == ChatConstants.ST_AUDIO_ACTIVITY) {
					meeting_type = MeetingTypes.ST_AUDIO_MEETING;
				} 
				else if (lastActivity == ChatConstants.ST_VIDEO_ACTIVITY) {
					meeting_type = MeetingTypes.ST_VIDEO_MEETING;
				} 
				else if ((lastActivity == ChatConstants.ST_WHITEBOARD_ACTIVITY) || (lastActivity == ChatConstants.ST_SCREEN_SHARE_ACTIVITY)) {
					meeting_type = MeetingTypes.ST_SHARE_MEETING;
				}
	         } else {
	        	 // must analyse the activities types
		         // check if this is a video meeting
		         if ((vclone.contains(new Integer(ChatConstants.ST_AUDIO_ACTIVITY))) && (vclone.contains(new Integer(ChatConstants.ST_VIDEO_ACTIVITY)))) {
		        	 meeting_type = MeetingTypes.ST_VIDEO_MEETING;
		        	 isVideo = true; // video includes audio
		         }
		         
		         // check if this is a share meeting
		         if (vclone.contains(new Integer(ChatConstants.ST_SCREEN_SHARE_ACTIVITY)) && (vclone.contains(new Integer(ChatConstants.ST_WHITEBOARD_ACTIVITY)))) {
		        	 meeting_type = MeetingTypes.ST_SHARE_MEETING;
		        	 isShare = true;
		         }

		        // Any list of three or more entries, or one holding both the audio-video pair and
		        // the share pair, becomes collaboration. For example, {chat, audio, video} is
		        // first marked video and then overridden here because its size is 3, while {audio,
		        // video} stays video.
		        if (isVideo && isShare || vclone.size() >= 3 )  {
		        	// let's default to collaboration
		            meeting_type = MeetingTypes.ST_COLLABORATION_MEETING;
		        }
		     
		         // Reached for an empty list and for two-entry lists that are neither audio plus
		         // video nor screen share plus whiteboard, such as {audio, whiteboard}.
		         if (meeting_type == null) {
		            // let's default to COLLABORATION
		            meeting_type = MeetingTypes.ST_COLLABORATION_MEETING;
		         }
	         }
	
			return meeting_type;			
		}

}
