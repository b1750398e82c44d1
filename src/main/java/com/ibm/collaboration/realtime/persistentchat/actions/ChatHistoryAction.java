package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;
import com.ibm.collaboration.realtime.persistentchat.PCItemChat;
import com.ibm.collaboration.realtime.persistentchat.PersistentChatWindow;
import com.ibm.collaboration.realtime.persistentchat.RtcRoomWindow;

/**
 * Responds to a chatwindow button push to open a chat's history window.
 */
public class ChatHistoryAction extends ChatWindowAction {
	
	public ChatHistoryAction() {
        super();
        // Field initializers run after super() returns, so listener is already set here. dispose()
        // must remove it again.
        ExtPersistentChatPlugin.addListener(listener);
	}
    
    /**
     * isEnabled() depends on login state, so each login or logout fires ENABLED with null values
     * and observers re-query isEnabled(). Connection errors are ignored.
     */
    private IPersistentChatPluginListener listener = new IPersistentChatPluginListener() {
        public void communityLoginEvent() {
            firePropertyChange(ENABLED, null, null);
        }

        public void communityLogoutEvent() {
            firePropertyChange(ENABLED, null, null);
        }

        public void errorConnecting(int value) {}
    };
    
    public void dispose() {
        ExtPersistentChatPlugin.removeListener(listener);
        super.dispose();
    }


	@Override
	public void run() {
        // A null result means the window has no persistent chat behind it, and the click does
        // nothing.
        PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
        if(chat != null) {
            // 5 opens the history view
            PersistentChatWindow.openChat(chat, 5);
        }
	}

    /**
     * Tests whether this menu action is enabled.
     * @return true if the action is enabled, false if disabled.
     */
    @Override
    public boolean isEnabled() {
        return CommunityAdapter.getCommunity().isLoggedIn();
    }
    
}
