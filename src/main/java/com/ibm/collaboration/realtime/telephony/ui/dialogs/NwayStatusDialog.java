/*
 * A dialog that lists the people who can't be called, with the reason for each, in a two-column
 * table. Both lists come from the caller and are only read here. The dialog starts no call itself:
 * the caller reads the return code (OK or Cancel) and acts on the callable list. When nobody is
 * callable, only Cancel is made, and it becomes the default button.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the people of an n-way call who cannot be called, with the reason. OK calls the others
 * (OK is offered only when there are others), Cancel calls nobody.
 */
public class NwayStatusDialog extends Dialog {

    private final List<NwayPersonStatus> _uncallable;
    private final List<PersonInternal> _callable;

    public NwayStatusDialog(Shell parent, List<NwayPersonStatus> uncallable, List<PersonInternal> callable) {
        super(parent);
        _uncallable = uncallable;
        _callable = callable;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.following_cannot_call_title);
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.WRAP).setText(Messages.cannot_be_called);
        // FULL_SELECTION highlights a whole row; without SWT.MULTI, only one row can be selected
        // at a time.
        Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The two columns, name then reason, have fixed pixel widths; the table header stays
        // hidden, which is the SWT default.
        new TableColumn(table, SWT.LEFT).setWidth(180);
        new TableColumn(table, SWT.LEFT).setWidth(260);
        for (NwayPersonStatus status : _uncallable) {
            TableItem item = new TableItem(table, SWT.NONE);
            // A null reason is shown as an empty cell.
            item.setText(new String[] { status.getPerson().getDisplayName(), status.getReason() == null ? "" : status.getReason() }); //$NON-NLS-1$
        }
        return area;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button, labelled as a call, is made only when someone is callable, so OK_ID can't
        // be returned when that list is empty.
        if (!_callable.isEmpty()) {
            createButton(parent, IDialogConstants.OK_ID, Messages.call, true);
        }
        // Cancel is the default button only when there is no OK button.
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.cancel, _callable.isEmpty());
    }
}
