/*
 * Lets the user pick another open call by window name and merges it with the call given by id.
 * createDialogArea fills an editable combo with the names of open call windows whose calls exist
 * and have not ended. okPressed looks the combo text up again in CallWindowHandler's open windows,
 * reads the local pause state to pick the argument order, and passes both ids and titles to
 * TelephonyCallHandler.mergeCalls. The combo is matched by window name, not by id, so both methods
 * depend on the names staying the same between opening the dialog and pressing OK.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.CallWindowHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that lets the user merge a call with another active call.
 */
public class MergeDialog extends Dialog {
    private static final Logger _logger = Logger.getLogger(MergeDialog.class.getPackage().getName());

    /**
     * Id of the call being merged. It is left out of the combo, and okPressed uses it to find this
     * call's window and Call object.
     */
    private final String _callID;
    /**
     * Editable drop-down of window names. okPressed resolves its text, not a selected index, so a
     * name the user types is looked up the same way as a chosen one.
     */
    private Combo _mergeWith;
    /**
     * Used only as the value bound into the label text.
     */
    private final String _dialogName;

    /**
     * Create the merge dialog with OK and Cancel buttons and a list of the other active calls.
     * 
     * @param shell
     *            the parent shell
     * @param callID
     *            id of the call to merge
     * @param mergeDialogName
     *            name of the call shown in the dialog text
     */
    protected MergeDialog(Shell shell, String callID, String mergeDialogName) {
        super(shell);
        _callID = callID;
        _dialogName = mergeDialogName;
    }

    /*
     * (non-Javadoc)
     * 
     * Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        Composite main = (Composite) super.createDialogArea(parent);
        main.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 15;
        main.setLayout(layout);
        main.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);

        // declare the label
        Label label = new Label(main, SWT.NONE);
        // The call name fills the placeholder in the localized message.
        label.setText(NLS.bind(Messages.merge_dialog_text1, _dialogName));
        label.setFont(FontCache.getCachedFont("PARTICIPANT_FONT"));
        label.setLayoutData(gd);

        Hashtable<String, CallWindow> openCallWindows = CallWindowHandler.getAllOpenCallWindows();
        _mergeWith = new Combo(main, SWT.DROP_DOWN);
        for (Map.Entry<String, CallWindow> entry : openCallWindows.entrySet()) {
            CallWindow cw = entry.getValue();
            Call call = CallHandler.getCall(cw.getCallID());
            // A window is skipped when CallHandler has no call for it or its call has ended; the
            // window of the call being merged is also skipped.
            if (call == null || call.isEnded())
                continue;
            if (!cw.getCallID().equals(_callID))
                _mergeWith.add(cw.getName());

        }
        // Preselects the first listed name so OK works without the user choosing one.
        _mergeWith.select(0);

        main.pack();
        return main;
    }

    protected void okPressed() {
        String otherCallName = _mergeWith.getText();
        CallWindow otherCallWindow = null;

        // This call's own window; only its title is used, as a mergeCalls argument.
        CallWindow mergeWithCallWindow = CallWindowHandler.getCallWindow(_callID);

        for (Map.Entry<String, CallWindow> entry : CallWindowHandler.getAllOpenCallWindows().entrySet()) {
            CallWindow cw = entry.getValue();
            // The first window whose name equals the combo text is used, so with duplicate names
            // the earlier one in the table's iteration order wins. The ended-call filter from
            // createDialogArea is not applied again here.
            if (cw.getName().equals(otherCallName)) {
                otherCallWindow = cw;
                break;
            }
        }

        if (otherCallWindow != null) {
            try {
                // check local participant-s pause status and merge pause call with the other call
                // get the local participant

                boolean pauseMine = false; // merge other call into this call.
                Call mergeCall = CallHandler.getCall(_callID);
                // For a conference call, the call's own pause flag decides. For a two-party call,
                // the local participant's flag decides; if fetching the participant throws or
                // returns null, pauseMine stays false.
                if (mergeCall.isConferenceCall()) { // check the conference call pause state
                    pauseMine = mergeCall.isPaused();
                } else { // check the participant pause state
                    Participant myParticipant = null;
                    try {
                        myParticipant = mergeCall.getLocalParticipant();
                        if (myParticipant != null)
                            pauseMine = myParticipant.isPaused();
                    } catch (TelephonyServiceException e) {
                    } // ignore
                }

                // When this side is paused, the other call's id and title go first in mergeCalls;
                // otherwise this call's id and title go first.
                if (pauseMine) {
                    TelephonyCallHandler.mergeCalls(otherCallWindow.getCallID(), otherCallWindow.getTitle(), _callID, mergeWithCallWindow.getTitle());
                } else {
                    TelephonyCallHandler.mergeCalls(_callID, mergeWithCallWindow.getTitle(), otherCallWindow.getCallID(), otherCallWindow.getTitle());
                }
            } catch (TelephonyServiceException se) {
                // A failed merge is only logged, and the dialog still closes below.
                if (_logger.isLoggable(Level.WARNING)) {
                    _logger.log(Level.WARNING, se.getMessage(), se);
                }
            }
        } else {// end if otherCalLWindow != null
            // No open window matched the text, for example because of a typed name or an empty
            // combo, so nothing is merged.
            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, "Merge Dialog -> other call window is null");
            }
        }

        // Closes the dialog in every case, whether or not a merge happened.
        super.okPressed();
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
        // A cancel button
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.cancel, true);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Mnemonic markers are stripped from the shared string before it is used as the window
        // title.
        newShell.setText(SwtUtils.removeMnemonic(Messages.merge_active_calls));
    }

}
