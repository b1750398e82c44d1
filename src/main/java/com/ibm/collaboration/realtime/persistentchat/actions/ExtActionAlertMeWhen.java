/*
 * Workbench action delegate that opens the Alert Me When dialog on the active shell and keeps its
 * action's enabled state in step with community login. init(IAction) binds the first action it
 * gets, registers a plugin listener and sets the starting enabled state from the plugin's login
 * flag. After that, login and logout events switch that action on and off directly. dispose
 * unregisters the listener and clears the binding, so a later init can bind again.
 */
package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.persistentchat.DlgAlertMeWhen;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;
import com.ibm.collaboration.realtime.persistentchat.IPersistentChatPluginListener;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate that opens the Alert Me When dialog.
 */
public class ExtActionAlertMeWhen implements IWorkbenchWindowActionDelegate, IActionDelegate2, IObjectActionDelegate {

    /**
     * These callbacks use instance, which init(IAction) sets in the same step that registers this
     * listener. dispose clears it in the step that removes the listener.
     */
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
        // The null check lets dispose be called more than once, and skips removal when
        // init(IAction) never bound an action.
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
     * Called by eclipse when AlertMeWhen action created
     * 
     * @param action - AlertMeWhen action object
     */
    @Override
    public void init(IAction action) {
        // Only the first action is bound, and later calls are ignored while one is bound, so the
        // listener is added once.
        if (instance == null) {
          ExtPersistentChatPlugin.addListener(listener);
            instance = action;
            instance.setEnabled(ExtPersistentChatPlugin.getDefault().isLoggedIn());
        }
    }

    @Override
    public void runWithEvent(IAction action, Event event)
    {
        final Display display = Display.getDefault();
        // getActiveShell returns null when no shell of this display is active, and the dialog then
        // gets a null parent.
        final Shell shell = display.getActiveShell();
        DlgAlertMeWhen dlgAlertMeWhen = new DlgAlertMeWhen(shell);
        dlgAlertMeWhen.open();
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
