/*
 * An input dialog that asks for a phone number for a person who has none and, on OK, dials the
 * trimmed number unless the emergency-number warning stops it.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the number of a person who has none to call them at; OK calls that number.
 */
public class EnterPhoneNumberDialog extends InputDialog {

    public EnterPhoneNumberDialog(Shell parent, Person person) {
        // The validator rejects null, empty or all-blank text with the must-be-non-empty message,
        // which keeps OK disabled, so getValue is never blank once OK is pressed.
        super(parent, Messages.new_phone_number, person.getDisplayName() + ": " + Messages.enter_missing_numbers_msg, "", //$NON-NLS-1$
                value -> value == null || value.trim().length() == 0 ? Messages.must_nonempty : null);
    }

    public int open() {
        int code = super.open();
        // The call starts only when displayEmergencyNumberWarning returns false; either way, the
        // dialog's return code is passed on unchanged.
        if (code == Window.OK && !TelephonyUtil.displayEmergencyNumberWarning(getValue().trim())) {
            TelephonyUtil.startAudioCall(getValue().trim());
        }
        return code;
    }
}
