/*
 * Shows which people cannot be called and why, and which remaining people will be invited, as
 * header-less tables under explanatory labels. The first table has one row per entry of the error
 * map, holding that entry's error message. The second table lists display names from the valid set
 * and appears only when that set is non-null and non-empty; otherwise a label says the call cannot
 * be placed. Both collections are kept as given and read only in createDialogArea.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallValidationError;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class WhoIsCallableDialog extends Dialog {
    private Map<Person, CallValidationError> _errorList;
    private Set<Person> _validList;

    /**
     * The parent is the active workbench window's shell, so the dialog must be built while a
     * workbench window is active. The error map must be non-null because createDialogArea reads
     * its size, while the valid set may be null.
     */
    public WhoIsCallableDialog(Map<Person, CallValidationError> errorList, Set<Person> validList) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        _errorList = errorList;
        _validList = validList;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.cannot_call_title);
    }

    protected Control createDialogArea(Composite parent) {
        // Builds a new composite instead of using the superclass dialog area; it fills all the
        // space the dialog gives it.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // A label followed by a table with the reason each user cannot be called

        Label cannotBePlacedLbl;
        GridData cannotBePlacedGridData = new GridData();
        cannotBePlacedGridData.horizontalIndent = 10;
        cannotBePlacedGridData.verticalIndent = 10;

        cannotBePlacedLbl = new Label(composite, SWT.NONE);
        cannotBePlacedLbl.setLayoutData(cannotBePlacedGridData);
        cannotBePlacedLbl.setText(Messages.following_cannot_call_title);

        Table errorListTable;
        TableItem person;
        GridData errorListTableGridData = new GridData(GridData.FILL_HORIZONTAL);
        errorListTableGridData.horizontalIndent = 10;
        errorListTableGridData.verticalIndent = 10;
        // With more than five entries, the table's preferred height is fixed at 80 pixels so a
        // long list does not keep growing the dialog; five or fewer rows size to their content.
        if (_errorList.size() > 5) {
            errorListTableGridData.heightHint = 80;
        }

        errorListTable = new Table(composite, SWT.BORDER);
        errorListTable.setLayoutData(errorListTableGridData);
        errorListTable.setHeaderVisible(false);

        TableColumn column = new TableColumn(errorListTable, SWT.LEFT);
        // A single fixed 450-pixel column with hidden headers, so each row is one line of text.
        column.setWidth(450);

        // Rows follow the map's key iteration order. The row text is only the error's message; the
        // Person key serves just to look that error up.
        for (Person user : _errorList.keySet()) {
            person = new TableItem(errorListTable, SWT.NONE);
            person.setText(_errorList.get(user).getMessage());
        }

        // If there are callable users, list them below a label saying they will be invited
        if (_validList != null && _validList.size() > 0) {
            // Reached only for a non-null, non-empty valid set. The layout mirrors the error
            // table, with a larger 15-pixel top gap between the two sections.
            Label willBeCalledLbl;
            GridData willBeCalledGridData = new GridData();
            willBeCalledGridData.horizontalIndent = 10;
            willBeCalledGridData.verticalIndent = 15;

            willBeCalledLbl = new Label(composite, SWT.NONE);
            willBeCalledLbl.setLayoutData(willBeCalledGridData);
            willBeCalledLbl.setText(Messages.remaining_will_invite_title);

            Table willBeCalledTable;
            TableItem willBeCalledUser;
            GridData willBeCalledTableGridData = new GridData(GridData.FILL_HORIZONTAL);
            willBeCalledTableGridData.horizontalIndent = 10;
            willBeCalledTableGridData.verticalIndent = 10;
            if (_validList.size() > 5) {
                willBeCalledTableGridData.heightHint = 80;
            }

            willBeCalledTable = new Table(composite, SWT.BORDER);
            willBeCalledTable.setLayoutData(willBeCalledTableGridData);
            willBeCalledTable.setHeaderVisible(false);

            TableColumn willBeCalledColumn = new TableColumn(willBeCalledTable, SWT.LEFT);
            willBeCalledColumn.setWidth(450);

            // Each valid person gets one row holding their display name, in the set's iteration
            // order.
            for (Person user : _validList) {
                willBeCalledUser = new TableItem(willBeCalledTable, SWT.NONE);
                willBeCalledUser.setText(new String[] { user.getDisplayName() });
            }

            // Otherwise show a label saying the call cannot be placed
        } else {
            // With no callable people, this label takes the place of the second section.
            Label cannotBePlaced2Lbl;
            GridData cannotBePlaced2GridData = new GridData();
            cannotBePlaced2GridData.horizontalIndent = 10;
            cannotBePlaced2GridData.verticalIndent = 10;

            cannotBePlaced2Lbl = new Label(composite, SWT.NONE);
            cannotBePlaced2Lbl.setLayoutData(cannotBePlaced2GridData);
            cannotBePlaced2Lbl.setText(Messages.cannot_be_placed);
        }

        // An empty trailing label adds a blank row of space below the last section.
        new Label(composite, SWT.NONE).setText("");

        return composite;
    }
}
