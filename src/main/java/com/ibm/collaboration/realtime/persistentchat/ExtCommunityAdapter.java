package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.bcs.BroadcastSuitePlugIn;
import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.bcs.CommunityAdapterUserIdListener;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.persistentchat.strings.LogMessages;
import com.ibm.rtc.web.utils.HTTPUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>CommunityAdapter to listen for events regarding 
 * events such as signing in or out of the community,
 * and when the user is ready to use community services.</p>
 *  
 *
 */
public class ExtCommunityAdapter implements CommunityListener
{

    /**
     * logger object used for diagnostic messages
     */
	private static final Logger mLogger = Logger.getLogger(ExtCommunityAdapter.class.getName());		

	/**
	 * object needed to get the user id when started
	 */
	private CommunityAdapterUserIdListener listener = null;

	/**
	 * If true, use tokens for logging in and out
	 */
	private boolean useTokens = 
		BroadcastSuitePlugIn.getDefault().getPluginPreferences().getBoolean("useTokens");
	
	/**
	 * The login token, if tokens are enabled.
	 */
	private String loginToken;

	
    /*
     * (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLifecycleEvent(com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent)
     */
    public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event)
    {
    	// With tokens disabled, lifecycle events are ignored and the session is started from
    	// handleCommunityLoginEvent instead.
    	if (!useTokens)
    		return;
    	
        // type 5 carries the login token
        if(event.getType() == 5) {
            if (event.getCommunityId().equals(CommunityAdapter.getCommunity().getId())) {
               // The token is kept whichever branch runs below.
               loginToken = event.getLoginToken();
               // A new session starts only on the first login since startup or when none is
               // active; otherwise the running session is kept and only the HTTP client's LTPA
               // token is refreshed, so a token renewal does not restart it.
               if (ExtPersistentChatPlugin.firstTimeSinceBootUp || !ExtPersistentChatPlugin.isLoggedIn()) {
            	   //start session
                  ExtPersistentChatPlugin.fireLoginEvent(loginToken);
               }
               else {
                  //only update the ltpa token            	   
                  HTTPUtils.getHttpClient().setLtpaToken(loginToken);
               }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLoginEvent(com.ibm.collaboration.realtime.im.community.CommunityLoginEvent)
     */
    public void handleCommunityLoginEvent(CommunityLoginEvent event)
    {
        if (mLogger.isLoggable(Level.FINER))
            mLogger.log(Level.FINER, LogMessages.handleLoginEnter);

        // we only care about the main community
        if (!event.getCommunityId().equals(CommunityAdapter.getCommunity().getId())) 
        {
            return;
        }

        // type 1 is logged in, type 2 is logged out
        if (1 == event.getType()) {
        	
        	// With tokens enabled, the session is started by the lifecycle token event, so a login
        	// event does nothing here.
        	if (!useTokens) {
	            // The listener is created once and reused on later logins.
	            if (listener == null) {
	                listener = new CommunityAdapterUserIdListener(){
	                    public void userIdAvailable() {
	                        // The user id can arrive after sign-out, so the session starts only if
	                        // the user is still logged in.
	                        if(CommunityAdapter.getCommunity().isLoggedIn())
	                        	//start session
	                            ExtPersistentChatPlugin.fireLoginEvent(null);
	                    }               
	                };
	            }  
	            // When the user name is already available the session starts here; otherwise it is
	            // left to the listener's callback.
	            if (CommunityAdapter.hasUserName(listener)) {
	            	//start session
	                ExtPersistentChatPlugin.fireLoginEvent(null);
	            }
        	}
        } else if (2 == event.getType()) {
            if (event.getCommunityId().equals(CommunityAdapter.getCommunity().getId())) {
                // Logout is fired whether or not tokens are used.
                ExtPersistentChatPlugin.fireLogoutEvent(true);
            }
        }
        if (mLogger.isLoggable(Level.FINER))
            mLogger.log(Level.FINER, LogMessages.handleLoginExit);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityServiceEvent(com.ibm.collaboration.realtime.im.community.CommunityServiceEvent)
     */
    public void handleCommunityServiceEvent(CommunityServiceEvent event)
    {
        // Service and status events are only logged at FINER; they never change the session.
        if (mLogger.isLoggable(Level.FINER))
            mLogger.entering("ExtCommunityAdapter",
                "handleCommunityServiceEvent", event);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityStatusEvent(com.ibm.collaboration.realtime.im.community.CommunityStatusEvent)
     */
    public void handleCommunityStatusEvent(CommunityStatusEvent event)
    {
        if (mLogger.isLoggable(Level.FINER))
            mLogger.entering("ExtCommunityAdapter", "handleCommunityStatusEvent",
                event);
    }

}
