/*
 * Non-blocking dialog with two 0 to 100 scales that read and set speaker and microphone volume
 * through the device controller from TelephonyCallHandler, which holds volumes as 0 to 1. Moving a
 * scale writes the new volume at once; the OK button only closes the dialog. The participant only
 * supplies the window title. updateSpeakerScale may be called from outside while the dialog is
 * open, to show a volume that changed elsewhere.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

/**
 * Speaker and microphone volume of a call, on the audio devices the call uses; a device event
 * of a changed volume moves the speaker scale (updateSpeakerScale).
 */
public class AdjustSndDialog extends Dialog {

    private static final Logger logger = Logger.getLogger(AdjustSndDialog.class.getName());

    /**
     * May be null; the title then has no name part.
     */
    private final Participant _participant;
    private Scale _speaker;
    private Scale _microphone;

    public AdjustSndDialog(Shell parent, Participant participant) {
        super(parent);
        _participant = participant;
        // & binds before |, so the application-modal bit is cleared and modeless is set, and the
        // dialog does not block other windows.
        setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL | SWT.MODELESS);
        // open returns at once instead of waiting for the dialog to close.
        setBlockOnOpen(false);
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.adjust_volume + (_participant == null ? "" : " - " + _participant.getDisplayName())); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        _speaker = scale(area, Messages.speaker_volume, true);
        _microphone = scale(area, Messages.microphone_volume, false);
        updateSpeakerScale();
        // The microphone scale starts from the controller's volume, scaled: 0.456 reads as 46. If
        // the volume cannot be read, the scale is disabled rather than left at a wrong value.
        try {
            _microphone.setSelection((int) Math.round(controller().getMicrophoneVolume() * 100));
        } catch (TelephonyServiceException e) {
            logger.log(Level.FINE, e.getMessage(), e);
            _microphone.setEnabled(false);
        }
        return area;
    }

    private Scale scale(Composite parent, String text, final boolean speaker) {
        new Label(parent, SWT.NONE).setText(text);
        final Scale scale = new Scale(parent, SWT.HORIZONTAL);
        // The scale range 0 to 100 maps to controller volumes 0.0 to 1.0.
        scale.setMaximum(100);
        scale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        scale.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Position 46 writes 0.46; a failed write is logged and the scale keeps its
                    // position.
                    double volume = scale.getSelection() / 100.0;
                    if (speaker) {
                        controller().setSpeakerVolume(volume);
                    } else {
                        controller().setMicrophoneVolume(volume);
                    }
                } catch (TelephonyServiceException ex) {
                    logger.log(Level.WARNING, ex.getMessage(), ex);
                }
            }
        });
        return scale;
    }

    private static AudioVideoDeviceController controller() throws TelephonyServiceException {
        // Looked up on every read and write rather than kept.
        return TelephonyCallHandler.getAudioVideoDeviceController();
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
    }

    /** Moves the speaker scale to the devices' speaker volume. */
    public void updateSpeakerScale() {
        // Guards calls made before the area exists or after the dialog has closed.
        if (_speaker == null || _speaker.isDisposed()) {
            return;
        }
        try {
            _speaker.setSelection((int) Math.round(controller().getSpeakerVolume() * 100));
        } catch (TelephonyServiceException e) {
            logger.log(Level.FINE, e.getMessage(), e);
            // An unreadable speaker volume disables the scale.
            _speaker.setEnabled(false);
        }
    }
}
