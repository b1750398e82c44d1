/*
 * Workbench action delegate that opens the persistent chat administration page, with its action
 * enabled only while logged in to the plugin's community. init(IAction) binds the first action,
 * registers a plugin listener and sets the starting enabled state. Login and logout events then
 * switch the bound action on and off. dispose unregisters the listener and unbinds the action.
 */
package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;
import com.ibm.collaboration.realtime.persistentchat.PersistentChatWindow;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ExtActionManageChatRooms implements IWorkbenchWindowActionDelegate, IActionDelegate2, IObjectActionDelegate {

    private IPersistentChatPluginListener listener = new IPersistentChatPluginListener() {
        public void communityLoginEvent() {
            instance.setEnabled(true);
        }

        public void communityLogoutEvent() {
            instance.setEnabled(false);
        }

        public void errorConnecting(int value) {}
    };

    private IAction instance = null;


    /**
     * Called by eclipse when plugin/action is disposed
     */
    public void dispose() {
        // The null check lets dispose be called more than once, and skips removal when no action
        // was bound.
        if (instance != null) {
          ExtPersistentChatPlugin.removeListener(listener);
            instance = null;
        }
    }

    /**
     * Called by eclipse after plugin loaded
     * 
     * @param window - IWorkbenchWindow
     */
    public void init(IWorkbenchWindow window) {

    }

    /**
     * Called by eclipse when ManageChatRooms action created/initialized
     * 
     * @param action - manage chat rooms action object
     */
    @Override
    public void init(IAction action) {
        // Only the first action is bound, and further calls are ignored, so the listener is
        // registered once.
        if (instance == null) {
          ExtPersistentChatPlugin.addListener(listener);
            instance = action;
            instance.setEnabled(ExtPersistentChatPlugin.getDefault().isLoggedIn());
        }
    }

    @Override
    public void runWithEvent(IAction action, Event event)
    {
        // The work is done here, not in run(IAction), because the workbench calls runWithEvent on
        // an IActionDelegate2 delegate.
        PersistentChatWindow.openAdminPage();
    }

    public void run(IAction action) {

    }

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        // nothing to do here
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // nothing to do here
    }

}
