/*
 * Holds one received meeting invitation, built by InvitationManager from an incoming post, and
 * lets the receiver answer it through the stored Post. accept and decline do nothing when that
 * post is null, and the getters return what the constructor was given.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.post.Post;

public class Invitation {
	/**
	 * Invitation kinds; InvitationManager.posted builds its invitations with PLACES_INVITE.
	 */
	public final static int CONF_INVITE = 1;
	public final static int PLACES_INVITE = 2;
	public final static int SHARE_INVITE = 3;
	
    private int m_type;
    private MeetingInfo m_meetingInfo;
    private STUser m_inviter;
    private String m_inviteText;
    private int _inviteesNum;
    private Post m_post;
	
	    public Invitation(Post post, int type, STUser inviter,
		MeetingInfo meetingInfo, int inviteeNum, String inviteText) {
                    m_inviter = inviter;
                    m_type = type;
                    m_meetingInfo = meetingInfo;
                    m_inviteText = inviteText ;
                    _inviteesNum = inviteeNum;
                    m_post = post;
                } 

                public void accept() {
                    if(m_post != null) {
                        // Reason 0 with an empty message is the accept response;
                        // Inviter.userResponded reads reason 0 as acceptance.
                        m_post.respond(0, "");
                    } 
                } 
                
                public void decline(int reason) {
                	if (m_post != null) {
                		// Reason 0 means acceptance, so a decline given 0 is sent as
                		// ST_DECLINE_MEETING instead and cannot be read as an accept.
                		if (reason == 0) {
                			reason = ChatConstants.ST_DECLINE_MEETING;
                		}
                		m_post.respond(reason, ""); // no rejection message is provided		
                	}
                }
                
                public int getType() {
                    return m_type;
                } 

                public STUser getInviter() {
                    return m_inviter;
                } 

                public MeetingInfo getMeetingInfo() {
                    return m_meetingInfo;
                }
                
                public int getNumberOfInvitees() {
                	return _inviteesNum;
                }
                
                public String getInviteMessage() {
                	return m_inviteText;
                } 
}
