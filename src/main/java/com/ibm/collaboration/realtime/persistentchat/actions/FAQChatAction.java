/*
 * Chat window toolbar action that drops down a two-item menu for a persistent chat room's FAQ. One
 * item opens the add-FAQ view and the other opens the FAQ view. The action is its own
 * IMenuCreator: it builds a single SWT menu on first request and reuses it, and run shows that
 * menu below the tool item on the UI thread. The enabled state follows community login through a
 * plugin listener that the constructor registers and dispose removes, along with the menu.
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

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Responds to a chatwindow button push.
 */
public class FAQChatAction extends ChatWindowAction implements IMenuCreator {

    public FAQChatAction() {
        super();
        ExtPersistentChatPlugin.addListener(listener);
        // Registering itself as menu creator makes the framework ask this action for its drop-down
        // menu.
        setMenuCreator(this);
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
    
    public void dispose() {
        ExtPersistentChatPlugin.removeListener(listener);
        // The menu exists only if getMenu was called, so it may still be null here.
        if(menu != null) {
            menu.dispose();
        }
        
        super.dispose();
    }


    @Override
    public void run() {
        // asyncExec defers the popup to the UI thread's event loop, after the current event has
        // finished.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                Rectangle bounds = getToolItemBounds();
                // The focus control becomes the parent only on the first call, because once the
                // menu exists getMenu returns it whatever the argument.
                Menu menu = getMenu(Display.getDefault().getFocusControl());
                // Placing the menu at the item's bottom edge makes it drop down. For example,
                // bounds y=10 and height=24 put the top of the menu at y=34.
                menu.setLocation(bounds.x, (bounds.y + bounds.height));
                menu.setVisible(true);
            } 
        });    
    }
    Menu menu = null;

    /**
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
     */
    @Override
    public Menu getMenu(Control parent) {
        // Both getMenu overloads share the single menu field, so whichever is called first decides
        // whether the menu's parent is a control or a menu.
        if(menu == null) {
            menu = new Menu(parent);
            populateMenu(menu);
        }
        return menu;
    }

    @Override
    public Menu getMenu(Menu parent) {
       if(menu == null) {
            menu = new Menu(parent);
            populateMenu(menu);
        }
        return menu;
    }
    
    private void populateMenu(Menu menu) {
        MenuItem addItem = new MenuItem(menu, SWT.CASCADE);
        addItem.setText(Messages.AddFAQ);
        addItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent ev) {
                // The chat is looked up when the item is clicked, from the current handler, not
                // when the menu is built.
                PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
                if(chat != null) {
                    // 4 opens the add-FAQ view
                    PersistentChatWindow.openChat(chat, 4);
                }
            }
        });
        
        MenuItem openItem = new MenuItem(menu, SWT.CASCADE);
        openItem.setText(Messages.OpenChatRoomFAQ);
        openItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent ev) {
                PCItemChat chat = RtcRoomWindow.getPCItemChatFromHandler(getChatWindowHandler());
                if(chat != null) {
                    // 1 opens the FAQ view
                    PersistentChatWindow.openChat(chat, 1);
                }
            }
        });
    }

    @Override
    public String getToolTipText() {
        return Messages.FAQ;
    }

    @Override
    public boolean isEnabled() {
        return CommunityAdapter.getCommunity().isLoggedIn();
    }
}
