/*
 * Defines a drop-down call action whose menu offers four video commands. Each command forwards to
 * the ICallActionControl that the inherited getControl returns. The action is visible for any
 * video call and enabled only while that call is active. doEnablement pushes the enabled state
 * into the action.
 */
package com.ibm.collaboration.realtime.telephony.ui.toolbar;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.extension.MenuEnabledCallAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * The video button of the call window's tool bar (and the video canvas's right-click menu):
 * pause or resume the video, hide or show the local video, full screen and the video statistics.
 */
public class ToolBarVideoActions extends MenuEnabledCallAction {

    public ToolBarVideoActions() {
        super(AS_DROP_DOWN_MENU);
        setText(Messages.video);
        setToolTipText(Messages.video);
    }

    /** Shown for video calls. */
    public boolean isVisible(boolean loading) {
        return getCall() != null && getCall().isVideoCall();
    }

    /** Enabled while the video call is active. */
    public boolean isEnabled(boolean check) {
        // Reads the call once, so all three checks see the same object. The check argument is not
        // used.
        Call call = getCall();
        return call != null && call.isVideoCall() && call.isActive();
    }

    public void doEnablement() {
        setEnabled(isEnabled(true));
    }

    public Menu getMenu(Shell shell) {
        // The cast selects the Control overload. Without it, Java would pick this more specific
        // Shell overload and the method would call itself.
        return getMenu((Control) shell);
    }

    public void addMenuItems(Menu menu) {
        // Captured once as final, so the item listeners use the control that was present when the
        // menu was built. With no control, the menu stays empty.
        final ICallActionControl control = getControl();
        if (control == null) {
            return;
        }
        item(menu, Messages.pause_video, new Runnable() {
            public void run() {
                control.pauseResumeVideo();
            }
        });
        item(menu, Messages.hide_my_video, new Runnable() {
            public void run() {
                control.hideShowLocalVideo();
            }
        });
        item(menu, Messages.full_screen, new Runnable() {
            public void run() {
                control.toggleFullScreenMode();
            }
        });
        item(menu, Messages.video_stats_title, new Runnable() {
            public void run() {
                control.openVideoStatisticsDialog();
            }
        });
    }

    /**
     * Adds one push item whose selection event runs the given action.
     */
    private static void item(Menu menu, String text, final Runnable runnable) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                runnable.run();
            }
        });
    }
}
