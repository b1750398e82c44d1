/*
 * Chat window action that opens the properties view of the persistent chat room tied to this
 * window's handler. It is enabled only while the community is logged in. A plugin listener
 * registered in the constructor fires an ENABLED change on login and logout, and dispose removes
 * that listener before the superclass cleanup.
 */
package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;
import com.ibm.collaboration.realtime.persistentchat.PCItemChat;
import com.ibm.collaboration.realtime.persistentchat.PersistentChatWindow;
import com.ibm.collaboration.realtime.persistentchat.RtcRoomWindow;
import com.ibm.collaboration.realtime.persistentchat.strings.Messages;

/**
 * Responds to a chatwindow button push to open a chat's properties window.
 */
public class ChatRoomInfoAction extends ChatWindowAction {
	
	public ChatRoomInfoAction() {
        super();
        // Field initializers run after super() and before the constructor body, so listener is
        // already set when it is registered here.
        ExtPersistentChatPlugin.addListener(listener);
	}
    
    public void dispose() {
        ExtPersistentChatPlugin.removeListener(listener);
        super.dispose();
    }

	@Override
	public void run() {
        PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
        // When the handler maps to no persistent chat, the click does nothing.
        if(chat != null) {
            // 2 opens the properties view
            PersistentChatWindow.openChat(chat, 2);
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

    @Override
    public String getText() {
        return Messages.ChatDetails;
    }
    
    private IPersistentChatPluginListener listener = new IPersistentChatPluginListener() {
        public void communityLoginEvent() {
            // Null old and new values only signal that the enabled state may have changed, so
            // listeners call isEnabled again to get the real value.
            firePropertyChange(ENABLED, null, null);
        }

        public void communityLogoutEvent() {
            firePropertyChange(ENABLED, null, null);
        }

        public void errorConnecting(int value) {}
    };
}
