/*
 * Tray menu actions keep CallAction's call and control state; their visibility is asked with
 * loading set to false.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

/**
 * An action of a call's tray icon menu, contributed at the telephony UI's trayCallActions
 * extension point; it shows only when isVisible says so.
 */
public abstract class SystemTrayCallAction extends CallAction {
    public boolean isVisible() {
        // Passes false because the tray menu isn't a tool bar being built.
        return isVisible(false);
    }
}
