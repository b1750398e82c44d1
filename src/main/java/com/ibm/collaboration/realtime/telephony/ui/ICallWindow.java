/*
 * Read-only view of a call window for the participant renderers, plus one action,
 * disposeVideoCanvases; through ICallActionControl it also carries the call action control.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;

import org.eclipse.swt.widgets.Shell;

/**
 * What the participant renderers read from the window that shows a call.
 */
public interface ICallWindow extends ICallActionControl {

    public String getCallID();

    public Shell getShell();

    public CallWindowHelper getHelper();

    public boolean isConferenceCall();

    public boolean isIncomingCall();

    public boolean isShellMaximized();

    public boolean isVideoCameraAvailable();

    public void disposeVideoCanvases();
}
