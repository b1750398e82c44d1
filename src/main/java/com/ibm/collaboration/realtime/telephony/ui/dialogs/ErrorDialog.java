/*
 * An error box with one OK button whose message is the details, followed by the reason the service
 * gave when there is one.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * An error of a call: the details, and below them the reason the service gave when there is one.
 */
public class ErrorDialog extends MessageDialog {

    public ErrorDialog(Shell parent, String title, Image image, String details, String reason) {
        // A null or empty reason leaves the details on their own; otherwise the two are joined
        // with two line breaks, so the reason appears after a blank line.
        super(parent, title, image, reason == null || reason.length() == 0 ? details : details + "\n\n" + reason, //$NON-NLS-1$
                ERROR, new String[] { Messages.ok }, 0);
    }
}
