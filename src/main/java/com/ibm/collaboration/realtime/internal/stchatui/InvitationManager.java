/*
 * Receives meeting invitations sent as Sametime posts, turns them into Invitation objects for a
 * single STInvitationListener, and hands out Inviter objects for sending. The constructor
 * registers the post type and listens on the post service. It also tracks the logged-in user
 * through the community service so the user's own posts are ignored. posted decodes a post's
 * detail bytes in the order Inviter.invite writes them: meeting info, two booleans, three strings,
 * then optional port, URL, invitee count and tools. componentLoaded picks up a community service
 * that was missing at construction.
 */
package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.Login;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STCompApi;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.post.Post;
import com.lotus.sametime.post.PostEvent;
import com.lotus.sametime.post.PostService;
import com.lotus.sametime.post.PostServiceListener;

import java.io.IOException;
import java.util.logging.Logger;

public class InvitationManager implements PostServiceListener, LoginListener {
    /**
     * Inviter creates its posts with this type, and POST_DATA_TYPE marks the only detail format
     * posted accepts.
     */
    static final int POST_TYPE = 0x19;
    static final int POST_DATA_TYPE = 0x0;

    static final int SHARE_DATA_TYPE = 0x2;
    static final int SHARE_DATA_SUBTYPE = 0x0;

    private PostService m_postService;

    private CommunityService m_community;
    private STUser m_loggedInUser;

    private STInvitationListener m_listener;
    
    Logger logger = Logger.getLogger(InvitationManager.class.getPackage().getName());

    public InvitationManager(STSession session) {
        m_postService = (PostService) session.getCompApi("com.lotus.sametime.post.PostComp");
        if (m_postService != null) {
            m_postService.registerPostType(POST_TYPE); // Check the status of returned boolean
            m_postService.addPostServiceListener(this);
        }
        m_community = (CommunityService) session.getCompApi("com.lotus.sametime.community.STBase");
        if (null != m_community) {
            addCommunityListener();
        }
    }

    public void setListener(STInvitationListener l) {
        m_listener = l;
    } 

    public void clearListener() {
        m_listener = null;
    }

    public Inviter createInviter() {
        return new Inviter(m_postService);
    } 
    
    public void posted(PostEvent e) {
    	logger.finest("Received a message post..");
    	
        Post post = e.getPost();
        
        if (post.getDetailsType() != POST_DATA_TYPE) { // We are interested in our own meeting invitation messages!
            return;
        }
        
        STUser inviterByDetails = post.getSenderDetails();
        if (inviterByDetails.equals(m_loggedInUser)) { // Ignore message that we sent
            return;
        }
        
        // The reads below must follow the write order in Inviter.invite field for field; changing
        // one side without the other misreads every later field.
        NdrInputStream in = new NdrInputStream(post.getDetails());
        MeetingInfo meetingInfo;
        boolean autoInviteTools;
        boolean fullSenderIdnSent;
        String inviterName;
        String inviterGuid;
        String inviterEmail;
        // Defaults kept when the sender wrote none of the optional trailing fields: port 0, empty
        // URL and 0 invitees.
        int sslPort = 0;
        String url = "";
        short inviteeNum = 0;
        try {
        	in.loadMark();
        	meetingInfo = new MeetingInfo(in);
			autoInviteTools = in.readBoolean();
			fullSenderIdnSent = in.readBoolean();
			inviterName = in.readUTF();
			inviterGuid = in.readUTF();
			inviterEmail = in.readUTF();
			
			// optional trailing fields
			if (in.available() != 0) {
			 sslPort = in.readInt();
			}
			// Each optional field is read only while bytes remain, so fields can be left off only
			// from the end; a body that stops after the port keeps the default URL, count and
			// tools.
			if (in.available() != 0) {
			   url = in.readUTF();
			}
			if (in.available() != 0) {
		  	 inviteeNum = in.readShort();
		    }
			if (in.available() != 0) {
				meetingInfo.loadTools(in);
			}
			in.skipMarks();		
		} catch (IOException e2) {
			// If any field cannot be read, the post is dropped and the listener is never called.
			e2.printStackTrace();
			return;
		}
        
        // The identity in the body replaces the post's sender details only when the flag is set
        // and the body's GUID equals the sender's own id. The new STUser then takes its name and
        // email from the body.
        if (fullSenderIdnSent && inviterByDetails.getId() != null
        		&& inviterGuid.equals(inviterByDetails.getId().getId())) {
        	STId senderId = new STId(inviterGuid, inviterEmail);
        	inviterByDetails = new STUser(senderId, inviterName, "");
        }
        
        // The post title becomes the meeting's display name.
        meetingInfo.setDisplayName(post.getTitle());
        meetingInfo.setSSLPort(sslPort);
        meetingInfo.setURL(url);
        
        Invitation i = new Invitation(post, Invitation.PLACES_INVITE, inviterByDetails,  meetingInfo, inviteeNum, post.getMessage());
        // Reads m_listener once into a local, so a clearListener call between the null check and
        // the call cannot cause a null dereference.
        STInvitationListener listener = m_listener;
        if (listener != null) {
            listener.invitedToMeeting(i, autoInviteTools);
        }
        
    } 

    public void loggedIn(LoginEvent loginEvent) {
        m_loggedInUser = m_community.getLogin().getMyUserInstance();
    } 
    
    public void loggedOut(LoginEvent loginEvent) {
        m_loggedInUser = null;
    } 
    
    /**
     * Registers for login events, which keep m_loggedInUser current; posted compares each sender
     * with that user to skip the user's own posts.
     */
    private void addCommunityListener() {
        m_community.addLoginListener(this);
        // Pick up the current user immediately if we are already logged in,
        // since the login event may have been missed.
        Login login = m_community.getLogin();
        if (null != login) {
            m_loggedInUser = login.getMyUserInstance();
        }
    }
        
    /**
     * Takes a CommunityService only when none was found in the constructor, so the login listener
     * is never registered twice.
     */
    public void componentLoaded(STCompApi compApi) {
        if (null == m_community && compApi instanceof CommunityService) {
            m_community = (CommunityService) compApi;
            addCommunityListener();
        }
    } 
    
    /**
     * Unregisters from both services; m_listener stays set until clearListener is called.
     */
    public void release() {
    	if (m_community != null) {
            m_community.removeLoginListener(this);
    	}
    	m_community = null;
    	if (m_postService != null) {
            m_postService.removePostServiceListener(this);
    	}
    	m_postService = null;
    } 
}
