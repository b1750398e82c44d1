/*
 * A warning box with a single OK button, shown before dialling a number that may reach an
 * emergency service; it informs the user but offers no choice.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that the number dialled may reach an emergency service.
 */
public class EmergencyNumberDialog extends MessageDialog {

    public EmergencyNumberDialog(Shell parent) {
        // The null image leaves the title bar without one, while the WARNING kind supplies the
        // icon beside the message.
        super(parent, Messages.emergency_number_title, null, Messages.emergency_number_msg, WARNING,
                new String[] { Messages.ok }, 0);
    }
}
