/*
 * Chat window action that opens the Add People view of a persistent chat room. It is enabled only
 * while logged in, and only when the room allows invites or the user has manager access. A plugin
 * listener registered in the constructor fires ENABLED changes on login and logout so the state is
 * read again, and dispose removes it.
 */
package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.bcs.CommunityAdapter;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;
import com.ibm.collaboration.realtime.persistentchat.PCItemChat;
import com.ibm.collaboration.realtime.persistentchat.PersistentChatWindow;
import com.ibm.collaboration.realtime.persistentchat.RtcRoomWindow;

/**
 * Responds to a chatwindow button push to open a chat's Add People page.
 */
public class InviteOthersAction extends ChatWindowAction {

    public InviteOthersAction() {
        super();
        ExtPersistentChatPlugin.addListener(listener);
    }

    private IPersistentChatPluginListener listener = new IPersistentChatPluginListener() {
        public void communityLoginEvent() {
            firePropertyChange(ENABLED, null, null);
        }

        public void communityLogoutEvent() {
            firePropertyChange(ENABLED, null, null);
        }

        public void errorConnecting(int value) {}
    };

    @Override
    public void dispose() {
        ExtPersistentChatPlugin.removeListener(listener);
        super.dispose();
    }
    
    @Override
    public void run() {
        PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
        if(chat != null) {
            // 6 opens the Add People view
            PersistentChatWindow.openChat(chat, 6);
        }
    }
    /**
     * Once manager access is seen, both flags become true, and isEnabled then returns true without
     * asking the chat again. Nothing resets them.
     */
    boolean cachedOwner = false; 
    boolean isOwner = false;
    /**
     * Tests whether this action is enabled for a particular Chat.
     * @return true if the action is enabled, false if disabled.
     */
    @Override
    public boolean isEnabled() {
        
        if(!CommunityAdapter.getCommunity().isLoggedIn()) {
            return false;
        }
        
        if(cachedOwner) {
            return isOwner;
        }
        
        // With no cached owner result, invite permission is checked first. Manager access is
        // consulted only when invites are not allowed. A false result is not cached, so it is
        // asked again on the next call.
        PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
        if(chat != null) {
            if(chat.isAllowInvite()) {
                return true;
            } else {
                if(!cachedOwner && chat.hasManagerAccess()) {
                    cachedOwner = true;
                    isOwner = true;
                    return true;
                }
            }
        }
        
        return false;
    }

}
