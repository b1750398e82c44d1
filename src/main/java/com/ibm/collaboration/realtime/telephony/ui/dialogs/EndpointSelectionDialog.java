/*
 * A dialog of radio buttons, one per device (endpoint descriptor) the call could use, with the
 * first one preselected. createDialogArea makes the buttons in the same order as the _endpoints
 * list, so a button's index in _buttons is also the index of its descriptor. okPressed relies on
 * that match to store the chosen descriptor on the call options before the dialog closes. Cancel
 * leaves the call options untouched.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the caller choose which of several devices the call uses; OK sets it on the call options.
 */
public class EndpointSelectionDialog extends Dialog {

    private final CallOptionsInternal _callOptions;
    private final List<EndpointDescriptor> _endpoints;
    private final List<Button> _buttons = new ArrayList<Button>();

    public EndpointSelectionDialog(CallOptionsInternal callOptions, Map<String, EndpointDescriptor> endpoints) {
        // No parent shell is given, so the dialog opens as a top-level window.
        super((Shell) null);
        _callOptions = callOptions;
        // The map's values are copied into a list so that one fixed order is used both to make the
        // buttons and to read them back; an empty map gives a dialog with only the label.
        _endpoints = new ArrayList<EndpointDescriptor>(endpoints.values());
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.call_opts);
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText(Messages.choose_device);
        for (int i = 0; i < _endpoints.size(); i++) {
            EndpointDescriptor endpoint = _endpoints.get(i);
            Button b = new Button(area, SWT.RADIO);
            // Without a label, the address URI is shown instead; String.valueOf turns a null URI
            // into the text "null" rather than failing.
            b.setText(endpoint.getLabel() == null ? String.valueOf(endpoint.getAddressUri()) : endpoint.getLabel());
            // Only the first button starts selected, so whenever there is at least one device, OK
            // has a selection to store.
            b.setSelection(i == 0);
            _buttons.add(b);
        }
        return area;
    }

    protected void okPressed() {
        for (int i = 0; i < _buttons.size(); i++) {
            // SWT radio buttons in one composite exclude each other, so at most one index matches
            // here.
            if (_buttons.get(i).getSelection()) {
                _callOptions.setEndpointDescriptor(_endpoints.get(i));
            }
        }
        super.okPressed();
    }
}
