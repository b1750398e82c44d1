/*
 * Meeting service over a toolkit session. It turns three kinds of inbound activity into meetings
 * and hands each new one to the registered invitation handlers. imReceived turns a type-1 IM into
 * a new chat meeting, or resumes a cached closed IM meeting with the same partner.
 * invitedToMeeting, called back by the InvitationManager, builds a session-based meeting with
 * tools from the invitation, or passes a partner's upgrade to the existing IM meeting.
 * FileTransferInitiated wraps an incoming transfer in a meeting with a File Transfer tool. The
 * _meetings cache is filled only through addMeeting and searched by partner. IM events are
 * received only while at least one invitation handler is registered, and release undoes every
 * registration.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.meeting.MeetingServiceImpl;
import com.ibm.collaboration.realtime.internal.stchatui.ChatConstants;
import com.ibm.collaboration.realtime.internal.stchatui.Invitation;
import com.ibm.collaboration.realtime.internal.stchatui.InvitationManager;
import com.ibm.collaboration.realtime.internal.stchatui.MeetingInfo;
import com.ibm.collaboration.realtime.internal.stchatui.STInvitationListener;
import com.ibm.collaboration.realtime.meeting.InvitationHandler;
import com.ibm.collaboration.realtime.meeting.MediaInfo;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.MeetingParticipant;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.ToolFactory;
import com.ibm.collaboration.realtime.presence.server.Server;
import com.ibm.collaboration.realtime.presence.server.ServerAttribute;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.MeetingTypes;
import com.lotus.sametime.filetransfer.FileTransfer;
import com.lotus.sametime.filetransfer.FileTransferEvent;
import com.lotus.sametime.filetransfer.FileTransferService;
import com.lotus.sametime.filetransfer.FileTransferServiceListener;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImServiceListener;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.places.PlacesService;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sametime specific implementation of MeetingService. Instances of STMeetingService enable the
 * caller to create and/or attend meetings with partners.
 * @nojavadoc
 */
public class STMeetingService
      extends MeetingServiceImpl
      implements ImServiceListener, STInvitationListener, FileTransferServiceListener, LoginListener
{
   /**
    * Keyed by the package name, so its level is configured per package rather than for this class
    * alone.
    */
   private static final Logger _logger = Logger.getLogger(STMeetingService.class.getPackage().getName());

   /**
    * Used to build the multi-line FINE dumps in debugMeetings and imReceived.
    */
   private final String lineSeparator = System.getProperty("line.separator");
   /**
    * Cached list of meetings, used to track invitations and IMs.
    */
   private Vector           _meetings;
   /**
    * Subscribed in the constructor and nulled by release, so getServerAttribute is only usable
    * between the two.
    */
   private Server           _server;
  
   protected STSession _session;
   private InstantMessagingService _imService;
   protected FileTransferService _fileTransferService;
   private PlacesService _placesService;
   private InvitationManager _invitationManager;
   /**
    * Counts only additions as IM listener; removal does not decrement it, and it is read only in
    * the imReceived log.
    */
   private int imServiceListenerCount = 0;

   /**
    * Creates a new STMeetingService instance
    */
   public STMeetingService(STSession session, RtcSession snSession)
   {
      super(snSession);      
      if (_logger.isLoggable(Level.FINE)) 
      {
         // The Throwable is never thrown; it only captures the call stack of whoever created this
         // service.
         _logger.log(Level.FINE,"Creating new [" + this + "]. Call stack follows", 
                       new Throwable());
      }      
      _session = session;
      // Components are looked up by name on the session; each cast assumes the session supplies
      // that component.
      _imService = (InstantMessagingService)_session.getCompApi("com.lotus.sametime.im.ImComp");
      _placesService = (PlacesService)_session.getCompApi("com.lotus.sametime.places.PlacesComp");

      _invitationManager = new InvitationManager(session);
      // Makes invitedToMeeting the receiver of every invitation the manager reports.
      _invitationManager.setListener(this);
      
      _meetings = new Vector();

      _fileTransferService = (FileTransferService)_session.getCompApi("com.lotus.sametime.filetransfer.FileTransferComp");
      // Enables FileTransferInitiated callbacks; release removes this registration.
      _fileTransferService.addFileTransferServiceListener(this);

      _server = new Server(_rtcSession);
      _server.subscribe();
   }

   /**
    * Add a meeting to cached list of meetings. This list is used to track invitations
    * and IMs.
    */
   protected synchronized void addMeeting(STMeeting meeting) {
      // The contains check keeps the cache free of duplicates by STMeeting equality. Readers
      // elsewhere scan a clone, not the live Vector.
      if (!_meetings.contains(meeting)) {
        _meetings.add(meeting);
      }
   	  if (_logger.isLoggable(Level.FINE))
   	  {
   	  	_logger.fine("Added new meeting " + meeting);
   	  	debugMeetings();
   	  }      
   }

   
   /**
    * Remove a meeting from cached list of meetings. 
    */
   protected synchronized void removeMeeting(STMeeting meeting)
   {
      _meetings.removeElement(meeting);
      if (_logger.isLoggable(Level.FINE))
      {
         _logger.fine("Removed meeting " + meeting);
         debugMeetings();
      }
   }
   
   private void debugMeetings()
   {
      // Returns early below FINE, so the costly string building below happens only when it will be
      // logged.
      if (!_logger.isLoggable(Level.FINE))
         return;

      // Works on a clone so the dump is consistent even if meetings are added or removed
      // meanwhile.
      Vector myMeetings = (Vector)_meetings.clone();
      if (myMeetings.size() > 0)
      {
   	     StringBuffer buffer = new StringBuffer();
   	     final int count = myMeetings.size();

   	     buffer.append(lineSeparator);
   	     buffer.append("///////////////////////////////////////////////");
   	     buffer.append(lineSeparator);
   	     buffer.append("// STMeetingService status");
   	     buffer.append(lineSeparator);
   	     buffer.append("//");
   	     buffer.append(lineSeparator);
   	     buffer.append("// STMeetingService [" + this + "]");
   	     buffer.append(lineSeparator);
   	     buffer.append("// RTCSession [" + _rtcSession + "]");
   	     buffer.append(lineSeparator);
   	     buffer.append("// STSession [" + _session + "@" + _session.hashCode() + "]");
   	     buffer.append(lineSeparator);

   	     buffer.append("// InstantMessagingService [" + _imService + ", @" + _imService.hashCode() + "]");
         buffer.append(lineSeparator);
   	     buffer.append("// InvitationHandlers [" + _invitationHandlers + "]");
         buffer.append(lineSeparator);
   	     buffer.append("// Cached meetings count: ");

         buffer.append(count);
   	     for (int i=0; i < myMeetings.size(); i++)
   	     {
   	    	 STMeeting m = (STMeeting)myMeetings.get(i);
   	    	 buffer.append(lineSeparator);
   	    	 buffer.append("//");
   	    	 buffer.append(lineSeparator);
   	    	 buffer.append("// Meeting: ");
   	         buffer.append(m);
   	    	 buffer.append(lineSeparator);
   	    	 buffer.append("// name: ");
   	    	 buffer.append(m.getMeetingName());
   	    	 buffer.append(lineSeparator);
   	    	 buffer.append("// is closed: ");
   	    	 buffer.append(m.isClosedIM());
   	    	 buffer.append(lineSeparator);
   	    	 buffer.append("// is session based: ");
   	    	 buffer.append(m._isSessionBased);
   	    	 buffer.append(lineSeparator);
   	 		 buffer.append("// is joined: ");
   	 		 buffer.append(m.isJoined());
   	    	 buffer.append(lineSeparator);
   	    	 StringBuffer partipantsBuffer = new StringBuffer();
   	    	 partipantsBuffer.append("// Meeting participants [");
   	    	 MeetingParticipant[] partipants = m.getParticipants();
   	    	 // Participants are written as " id::contactId" separated by commas, e.g. two
   	    	 // participants give "// Meeting participants [ a::x, b::y ]".
   	    	 for (int j=0; j<partipants.length; j++)
   	    	 {
   	    		 MeetingParticipant part = partipants[j];
   	    		 StringBuffer partiBuffer = new StringBuffer();
   	    		 partiBuffer.append(part.getKey().getId());
   	    		 partiBuffer.append("::");
   	    		 partiBuffer.append(part.getContactId());
   	    		 partipantsBuffer.append(" ");
   	    		 // Only the last participant gets no trailing comma.
   	    		 if ((j+1) == partipants.length)
   	    		 {
   	    		    partipantsBuffer.append(partiBuffer);
   	    		 }
   	    		 else
   	    		 {
   	    			partipantsBuffer.append(partiBuffer).append(",");
   	    		 }
   	    	 }
   	    	 partipantsBuffer.append(" ]");
   	    	 buffer.append(partipantsBuffer.toString());
   	     }
   	     buffer.append(lineSeparator);
   	     buffer.append("///////////////////////////////////////////////");

   	     _logger.fine(buffer.toString());
      }
      else
      {
     	 _logger.fine("STMeetingService contains no meetings " + this);
      }
   }
   
   /**
    * Resets the state of all cached meetings and clears the cache.
    */
   protected void loggedOut()
   {
      // Each cached meeting is reset before the cache is emptied. Afterwards a later IM from a
      // former partner finds no closed meeting and creates a new one.
      for (int i=0; i<_meetings.size(); i++) {
        STMeeting m = (STMeeting)_meetings.get(i);
        m.resetState();
      }
      _meetings.clear();
   }
   
   /**
    * Test if there is a already a closed im meeting with specified id. 
    */
   protected STMeeting getClosedImMeeting(PresentityKey key)
   {
      // Scans a clone in cache order and returns the first match; null for an empty cache or no
      // match.
      Vector meetings = (Vector)_meetings.clone();
      if (meetings.size() > 0)
      {
         for (int i=0; i<meetings.size(); i++)
         {
            STMeeting meeting = (STMeeting)meetings.get(i);
            if (_logger.isLoggable(Level.FINE))
            {
               _logger.fine("Looking for closed meeting. Checking [" + meeting + "] STMeetingService [" + this + "]");
            }
            // A match must be non-session-based, have a partner whose key equals key, and be a
            // closed IM. Non-session-based cached meetings must have a non-null _partner, or this
            // throws.
            if (!meeting._isSessionBased && meeting._partner.getKey().equals(key) && meeting.isClosedIM()) 
            {
               _logger.fine("Found closed IM mtg [" + meeting + "] STMeetingService [" + this + "]");
               return meeting;
            }
            else
            {
               _logger.fine("Skipping closed IM mtg [" + meeting + "] STMeetingService [" + this + "]");
            }
         }
      }
      else
      {
         if (_logger.isLoggable(Level.FINE))
         {
            _logger.fine("No closed (or open) IM meetings found. STMeetingService [" + this + "]");        
         }
      }
      return null;
   }
   
   /**
    * Get an im meeting with the specified partner.
    */
   private STMeeting getImMeeting(MeetingParticipant partner)
   {
      // Like getClosedImMeeting but compares the whole participant with equals and ignores whether
      // the IM is closed; invitedToMeeting uses it to find the IM meeting a partner is upgrading.
      Vector meetings = (Vector)_meetings.clone();
      for (int i=0; i<meetings.size(); i++)
      {
         STMeeting meeting = (STMeeting)meetings.get(i);
         if (!meeting._isSessionBased && meeting._partner.equals(partner))
         {
            return meeting;
         }
      }
      
      return null;
   }

   /*
    * Handle Ims as closed meetings.
    * (non-Javadoc)
    * @see com.lotus.sametime.im.ImServiceListener#imReceived(com.lotus.sametime.im.ImEvent)
    */
   public void imReceived(ImEvent ev) {
        // The partner's id string is used only in log messages.
        String enowUUID = ev.getIm().getPartner().getId().getId();
        Im serviceIm = ev.getIm();
        if (_logger.isLoggable(Level.FINE))
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(lineSeparator);
            buffer.append("///////////////////////////////////////////////////////////////////");
            buffer.append(lineSeparator);
            buffer.append("// IM received from [" + enowUUID + "] by STMeetingService [" + this + "]");
            buffer.append(lineSeparator);
            buffer.append("// IMEvent [" + ev + " hash=" + ev.hashCode() + "] Im [" + serviceIm + "]");
            buffer.append(lineSeparator);
            buffer.append("// STRtcSession [" + _rtcSession + "]");
            buffer.append(lineSeparator);
            buffer.append("// imServiceListenerCount [" + this.imServiceListenerCount + "]");
            buffer.append(lineSeparator);
  	        buffer.append("///////////////////////////////////////////////////////////////////");
            _logger.fine(buffer.toString());

            debugMeetings();
        }

        // Only IMs of type 1 are handled here
        int imType = serviceIm.getType();
        // Other types return before any meeting is looked up or created, so they produce no
        // handler notification.
        if (imType != 1) {
            return;
        }

        // The participant's key is what matches this IM to a cached closed meeting.
        MeetingParticipant partner = STMeeting.createMeetingParticipant(serviceIm.getPartnerDetails());          
        STMeeting meeting = getClosedImMeeting(partner.getKey());
        if (null != meeting) 
        {
            if (_logger.isLoggable(Level.FINE))
            {
               _logger.fine("Resuming closed IM meeting [" + meeting + "] with [" + enowUUID + "] STMeetingService [" + this + "]");        
            }
            // Resume path: the fresh Im and partner replace the old ones, and participants are
            // told of the join through a one-element array. Invitation handlers are not notified,
            // since the meeting already exists.
            meeting.setIm(serviceIm);                      
            meeting.setPartner(partner); 
            meeting.addParticipant(partner);
            MeetingParticipant p[] = new MeetingParticipant[1];
            p[0] = partner;
            meeting.notifyParticipantsJoined(p);
        } 
        else 
        {
            // New path: the meeting is named after the partner and gets a single Chat tool.
            // Handlers receive an empty message and an invitee count of 1. createMeeting does not
            // cache it, so it is found by later IMs only once added through addMeeting.
            meeting = (STMeeting)createMeeting(serviceIm.getPartner().getName());
            if (_logger.isLoggable(Level.FINE))
            {
               _logger.fine("Creating a new IM meeting [" + meeting + "] with [" + enowUUID + "] STMeetingService [" + this + "]");        
            }
            Tool t = ToolFactory.createTool(new MediaInfo("Chat"), 
                                            meeting, "Sametime");
            meeting.addToolsLocal(new Tool[] { t });
            meeting.setPartner(partner);
            meeting.addParticipant(partner);
            meeting.setIm(serviceIm); 
            notifyInvitationHandlers(meeting, partner, "", 1, true);
        }
   }


   protected InstantMessagingService getImService(){
      return _imService;
   }

   protected FileTransferService getFileTransferService() {
      return _fileTransferService;
   }

   protected PlacesService getPlacesService(){
      return _placesService;
   }

   protected InvitationManager getInvitationManager() {
      return _invitationManager;
   }


   /* Utility functions for dealing with meetings.
    */

   protected boolean isMRCMeetingType(MeetingTypes stm) {
      // Exactly these five types take their tools from the activity list; any other type takes
      // them from the invitation's tool names.
      return (stm.equals(MeetingTypes.ST_AUDIO_MEETING)      ||
              stm.equals(MeetingTypes.ST_VIDEO_MEETING)      ||
              stm.equals(MeetingTypes.ST_SHARE_MEETING)      ||
              stm.equals(MeetingTypes.ST_COLLABORATION_MEETING)  ||
              stm.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING));
   }


   /**
    * Get Tools for a MeetingType.
    *
    * @param type - the meeting type
    * @param hasChat - whether IM included with this type
    */
   protected Tool[] getMRCTools(STMeeting meeting, 
        		          MeetingTypes type, boolean hasChat)
   {
      // Each activity code maps to one tool name, and the tools keep the activities' order.
      // Unknown codes are skipped, so e.g. activities [chat, video, unknown] yield two tools, Chat
      // then the video tool.
      Vector acts = ChatConstants.getActivities(type, hasChat);
      Enumeration e = acts.elements();
      Vector v = new Vector(acts.size());
      _logger.logp(Level.FINEST, STMeetingService.class.getName(), "getMRCTools", 
                                               "Activities = " + meeting.getActivitiesAsString(acts));
      String nm = null;
      Object mediaTool = null;
      while (e.hasMoreElements()) {
          int actType = ((Integer)e.nextElement()).intValue();
          nm = null;
          switch(actType) {
              case ChatConstants.ST_WHITEBOARD_ACTIVITY:
                  nm = "Sametime MRC Whiteboard Tool";
                  break;
              case ChatConstants.ST_SCREEN_SHARE_ACTIVITY:
                  nm = "Sametime MRC Screen Share Tool";
                  break;
              case ChatConstants.ST_AUDIO_ACTIVITY:
                  nm = "Sametime MRC Audio Tool";
                  break;
              case ChatConstants.ST_VIDEO_ACTIVITY:
                  nm = "Sametime MRC Video Tool";
                  break;
              case ChatConstants.ST_CHAT_ACTIVITY:
                  nm = "Chat";
                  break;
              case ChatConstants.ST_AUDIOBRIDGE_ACTIVITY:
                  nm = "Sametime MRC AudioBridge Tool";
                  break;
              default:
                  break;
          }
            if (nm != null) {
                // If activity found, create corresponding tool
                mediaTool = ToolFactory.createTool(new MediaInfo(nm), 
                                                     meeting, "Sametime");
                 v.add(mediaTool);
            }
      }
      // The array is sized to the tools actually created, not to the activity count.
      Tool[] array = new Tool[v.size()];
      v.toArray(array);
      return array;
   }

   /* STInvitationListener Impl
    */

   /**
    * Callback for meeting invitations.
    */
   public void invitedToMeeting(Invitation invitation, boolean isPartnerElevation)
   {
      _logger.info("Invited to meeting..");
      MeetingInfo meetingInfo = invitation.getMeetingInfo();
      MeetingParticipant partner = STMeeting.createMeetingParticipant(invitation.getInviter());

      // For an upgrade the existing IM meeting handles the new meeting info itself. If no IM
      // meeting with the inviter exists, the invitation is dropped after the info log, and no
      // handler hears of it.
      if (isPartnerElevation)
      {
    	  STMeeting meeting = getImMeeting(partner);
    	  if (meeting == null)
    	  {
    		  return;
    	  }
    	  meeting.handleUpgradeByPartner(meetingInfo);
      }
      else
      {
    	  // The invitation and the MRC flag are stored on the meeting before tools are built,
    	  // because the tool choice depends on the flag.
    	  STMeeting meeting = (STMeeting)createMeeting(invitation.getMeetingInfo().getDisplayName());
          meeting._invitation = invitation;
          meeting._isMrcMeeting = isMRCMeetingType(meetingInfo.getType());
          Tool[] tools;
          if (meeting._isMrcMeeting) 
          {
    	     tools = getMRCTools(meeting, meetingInfo.getType(),
    	        	                     meetingInfo.hasChat());
          } 
          else 
          {
    	     String[] t = meetingInfo.getToolsArray();
    	     tools = constructTools(t, meeting);
          }
          meeting.addToolsLocal(tools);
          // Marking it session-based keeps it out of getClosedImMeeting and getImMeeting, which
          // both skip session-based meetings.
          meeting.setSessionBased(true);
          meeting.setMeetingInfo(meetingInfo);
          // Unlike the IM and file-transfer paths, this passes the invite message, the real
          // invitee count and false.
          notifyInvitationHandlers(meeting, partner, invitation
                               .getInviteMessage(), invitation.getNumberOfInvitees(), false);
      }
   }
   
   /*
    * Builds tools from "name!~data" entries; a null array yields a single chat tool.
    */
   public Tool[] constructTools(String[] toolInfoArray, Meeting meeting)
   {
      // A null array yields one Chat tool. Otherwise the result has one slot per entry, and null
      // or empty entries leave their slot null.
      if (toolInfoArray == null) {
         Tool chat = ToolFactory.createTool(new MediaInfo("Chat"), 
                            meeting, "Sametime");
         return new Tool[] { chat };
      }
         
      Tool[] tools = new Tool[toolInfoArray.length];
     
      for (int i=0; i < toolInfoArray.length; i++){
          String ti = toolInfoArray[i];
          if ((ti != null) && (! ti.equals(""))){
              // Get the tool name and the tool data
              String[] tiArray = ti.split("!~");
              String nm = tiArray[0];
              String data = null;
              if (tiArray.length > 1){
                  data = tiArray[1];
              }              
              
              MediaInfo mediaInfo = new MediaInfo(nm);
              tools[i] = ToolFactory.createTool(mediaInfo, meeting, "Sametime");
              // Data consisting of a single space counts as no data, so decode is skipped.
              if((data != null)&&(!data.equals(" "))){
                    // call the decoder to set the state of the tool with the data string.
                    mediaInfo.decode(data);
              }              
          }
      }
      return tools;
   }
 
   /*
    * Call Back for file transfer. It is not generated for IM, just file transfer
    */
   public void FileTransferInitiated(FileTransferEvent event)
   {
      if (_logger.isLoggable(Level.FINE))
      {
         _logger.fine("File transfer initiated. STMeetingService [" + this + "]");        
      }          
      FileTransfer ft = event.getFileTransfer();
      // The meeting has an empty name, a single File Transfer tool and the toolkit transfer
      // attached. Like a new IM meeting, it is not cached here.
      STMeeting meeting = (STMeeting)createMeeting("");
      Tool tool = ToolFactory.createTool(new MediaInfo(
                                         "File Transfer"), 
                                         meeting, "Sametime");
      meeting.addToolsLocal(new Tool[] { tool });
      meeting.setFileTransfer(ft);
      MeetingParticipant partner = STMeeting.createMeetingParticipant(ft.getPartner());
      meeting.setPartner(partner);          
      meeting.addParticipant(partner);
      // Handlers are notified the same way as for a new IM meeting: empty message, one invitee,
      // true.
      notifyInvitationHandlers(meeting, partner, "", 1, true);
   }
   
   public ServerAttribute getServerAttribute(String name)
   {
      return _server.getAttribute(name);
   }

   public Meeting createMeeting(String name) 
   {
	   // Binds the meeting to the RTC session; the cache is left untouched.
	   Meeting meeting = new STMeeting(name,  _rtcSession);
	   if (_logger.isLoggable(Level.FINE)) 
	   {
          _logger.fine("Created new meeting [" + meeting + "] STMeetingService [" + this + "]");
	   }
       return meeting;
   }

   @Override
   public synchronized void registerInvitationHandler(InvitationHandler handler)
   {
	  if (_logger.isLoggable(Level.FINE)) 
	  {
         _logger.fine("Registering invitationHandler [" + handler + "] with [" + this + "]");
	  }
      super.registerInvitationHandler(handler);
      
      // Size 1 after the super call marks the first handler, so the IM listener is attached once.
      // E.g. registering A attaches it, while registering B (size 2) does not.
      if (_invitationHandlers.size() == 1) 
      {
         _imService.addImServiceListener(this);
         imServiceListenerCount++;
         if (_logger.isLoggable(Level.FINE)) 
         {
            _logger.fine("Added STMeetingService as ImServiceListener, count " + imServiceListenerCount + " [" + this + "]");        
         }
      }      
   }

   @Override
   public synchronized void unregisterInvitationHandler(InvitationHandler handler)
   {
	  if (_logger.isLoggable(Level.FINE))
	  {
	     _logger.fine("Unregistering invitationHandler [" + handler + "] from [" + this + "]");        
	  }
      super.unregisterInvitationHandler(handler);
      
      // Reaching zero handlers detaches the IM listener, so IMs are ignored until a handler
      // registers again.
      if (_invitationHandlers.size() == 0)
      {
         _imService.removeImServiceListener(this);
         if (_logger.isLoggable(Level.FINE)) 
         {
            _logger.fine("Removed STMeetingService as ImServiceListener [" + this + "]");        
         }
      }
   }

   /**
    * Login events are ignored; the cache is reset only through the no-argument loggedOut().
    */
   public void loggedIn(LoginEvent ev) {}

   public void loggedOut(LoginEvent ev) {}
   
   /**
    * Release any resources held by this instance
    */
   public void release()
   {
      // The listener is cleared before release, so no invitedToMeeting callback arrives during
      // teardown.
      if (_invitationManager != null)
      {
         _invitationManager.clearListener();
         _invitationManager.release();
         _invitationManager = null;
      }

      // Unregistering through the overridden method also detaches the IM listener once no handler
      // is left.
      if (_invitationHandlers != null)
      {
         Enumeration e = _invitationHandlers.elements();
         while (e.hasMoreElements()) {
            InvitationHandler ih = (InvitationHandler)e.nextElement();
            unregisterInvitationHandler(ih);
         }
      }
      // After this the server, components and session are null, so the getters return null and
      // getServerAttribute can no longer be used.
      _server.unsubscribe();
      _server = null;
      _fileTransferService.removeFileTransferServiceListener(this);
      _fileTransferService = null;
      _imService = null;
      _placesService = null;
      _session = null;
   }
}
