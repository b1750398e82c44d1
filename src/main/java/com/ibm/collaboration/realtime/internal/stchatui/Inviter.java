/*
 * Sends a meeting invitation as a Sametime post and reports what each recipient does to an
 * InviterListener. invite writes the meeting and options in the layout InvitationManager.posted
 * reads. It creates the post with InvitationManager's post and detail types, registers itself for
 * the post's events and sends it. sendToUserFailed and userResponded turn those events into
 * listener calls. The fields set in invite let listeners read the invitation back through the
 * getters.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.util.NdrOutputStream;
import com.lotus.sametime.post.Post;
import com.lotus.sametime.post.PostEvent;
import com.lotus.sametime.post.PostListener;
import com.lotus.sametime.post.PostService;

import java.io.IOException;

public class Inviter  implements PostListener {
	  private InviterListener m_listener;
	  private PostService m_postService;
	
	  private MeetingInfo m_meetingInfo;
	  private boolean m_autoInvite;
	  private String m_inviteText;
	  
	  protected Inviter(PostService postService) {
	    m_postService = postService;
	 }
	
	 public void setListener(InviterListener listener) {
	    m_listener = listener;
	 }
	
	
	 public void invite(
	    MeetingInfo meetingInfo,
	    String inviteText,
	    STUser[] users,
	    boolean autoInvite,
	    boolean isCourtesy) {
	    m_meetingInfo = meetingInfo;
	    m_autoInvite = autoInvite;
	    m_inviteText = inviteText;
	    // Passed to MeetingInfo.dump and true only when exactly one user is invited.
	    boolean propagatePostData = users.length == 1;
	    NdrOutputStream out = new NdrOutputStream();
	    try { 
	    out.startMark();
	      meetingInfo.dump(out, propagatePostData);    
	      out.writeBoolean(autoInvite);
	      // The sender-identity flag is written as false with three empty strings, so the
	      // receiving InvitationManager keeps the post's own sender details.
	      out.writeBoolean(false);
	      out.writeUTF("");
	      out.writeUTF("");
	      out.writeUTF("");
		  out.writeInt(m_meetingInfo.getSSLPort());
	      out.writeUTF(m_meetingInfo.getURL());
		// Let indicate that we requested to invite number of users	
			 out.writeShort(users.length);
			 // Tools are written last and only when there is at least one, because the receiver
			 // reads them only while bytes remain.
			 String[] toolsArray = meetingInfo.getToolsArray();
	          if (toolsArray != null && toolsArray.length > 0) {
	              meetingInfo.dumpTools(out);
	          }
	      out.dumpMarks();
	    } catch (IOException e) {
			// TODO Should never happen
	    e.printStackTrace();
	    // If writing fails, no post is created or sent and the listener hears nothing.
	    return;	
	    }
	      
	    Post post = m_postService.createPost(
	      InvitationManager.POST_TYPE,
          meetingInfo.getDisplayName(), inviteText,
	      InvitationManager.POST_DATA_TYPE, out.toByteArray(),
	      users, isCourtesy);
	
	    // The listener is attached before send, so responses and failures for this post reach this
	    // object.
	    post.addPostListener(this);
	
	    post.send();
	  }
	  
	  public void sendToUserFailed(PostEvent e) {
	    int reason = e.getReason();
	    switch (reason) {
	      // Reason 0 is not reported; any other reason goes to invitationFailed when a listener is
	      // set.
	      case 0 :
	        break;
	      default :
	        if (m_listener != null) {
	          m_listener.invitationFailed(this, e.getPostedUser(), reason);
	        }
	    }
	    
	 }

	public void userResponded(PostEvent e) {

		// Reason 0 counts as acceptance, which matches the reply Invitation.accept sends, and any
		// other reason counts as a decline.
		if (e.getReason() == 0) {
			m_listener.invitationAccepted(this, e.getPostedUser(), e.getReason());
		} else {
			m_listener.invitationDeclined(this, e.getPostedUser(), e.getReason());
		}
	}
	
	public String getInviteText() {
		return m_inviteText;
	}
	
	public MeetingInfo getMeetingInfo() {
		return m_meetingInfo;
	}
	
	public boolean getAutoInvite() {
		return m_autoInvite;
	}
}
