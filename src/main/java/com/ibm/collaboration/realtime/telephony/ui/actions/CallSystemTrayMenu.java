/*
 * Wraps a JFace menu manager for a tray icon: actions are appended to one of three fixed groups,
 * and the SWT menu is built on the shell lazily when it is first shown.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.telephony.ui.extension.SystemTrayCallAction;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The pop-up menu of a call's tray icon: the contributed tray actions in the groups general, call
 * and extras.
 */
public class CallSystemTrayMenu {

    private final Shell _shell;
    private final MenuManager _manager = new MenuManager();
    private Menu _menu;

    public CallSystemTrayMenu(Shell shell, TrayItem trayItem) {
        _shell = shell;
        // The ids general, call and extras are the only groups addToGroup can name; the separators
        // draw lines between the groups.
        _manager.add(new GroupMarker("general")); //$NON-NLS-1$
        _manager.add(new Separator("call")); //$NON-NLS-1$
        _manager.add(new Separator("extras")); //$NON-NLS-1$
    }

    public void addToGroup(SystemTrayCallAction action, String group) {
        _manager.appendToGroup(group, action);
    }

    public void setVisible(boolean visible) {
        if (_menu == null || _menu.isDisposed()) {
            // Created on first show and created again if the widget was disposed.
            _menu = _manager.createContextMenu(_shell);
        }
        // Forces the items to refresh, so actions added since the last show appear.
        _manager.update(true);
        _menu.setVisible(visible);
    }

    public void dispose() {
        _manager.dispose();
        if (_menu != null && !_menu.isDisposed()) {
            _menu.dispose();
        }
    }
}
