/*
 * A warning with Call anyway and Cancel buttons and a do-not-warn-again checkbox, shown before
 * calling someone whose status suggests they may not want a call. buttonPressed records the choice
 * before the dialog closes, so isCallAnywayButtonPressed is read after open returns.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that the person to call is away, in a meeting, on the phone or not to be disturbed.
 * open() returns SWT.YES (64) when the user ticked "do not warn me again"; whether the call goes
 * on is isCallAnywayButtonPressed().
 */
public class WarningStatusDialog extends MessageDialogWithToggle {

    private boolean _callAnyway;

    public WarningStatusDialog(Shell parent, String title, String message, Person callee, String callType) {
        super(parent, title, null, message, WARNING, new String[] { Messages.call_anyway, Messages.cancel }, 0,
                Messages.dont_warn_again, false);
    }

    protected void buttonPressed(int buttonId) {
        // Index 0 is Call anyway in the button array; Cancel, or closing the window without a
        // button, leaves the flag false.
        _callAnyway = buttonId == 0;
        super.buttonPressed(buttonId);
    }

    public int open() {
        super.open();
        // A ticked checkbox replaces the button's return code, so callers must test for SWT.YES
        // first and then ask isCallAnywayButtonPressed.
        return getToggleState() ? SWT.YES : getReturnCode();
    }

    public boolean isCallAnywayButtonPressed() {
        return _callAnyway;
    }
}
