/*
 * Asks the user to restart after updates, optionally listing the affected features in a table.
 * Callers use the static openQuestion overloads, which all end in the six-argument one. That
 * method picks the button labels from the plugin's restart-action setting, builds and opens the
 * dialog, and reduces the pressed button to 0 for the first button or WAIT for anything else.
 * While the dialog builds its contents, createCustomArea reads the update list, treating every
 * element as an IFeature or an IFeatureOperation depending on the useFeatures flag.
 */
package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.Messages;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IFeatureOperation;

public class RestartNeededDialog extends MessageDialog
{
    public static final int WAIT = 1;

    /**
     * Passed to MessageDialog as the default button index, which makes the first label the default
     * button.
     */
    private static final int buttonId = 0;

    /* Table displaying update changes */
    Table _updatesTable = null;
    private final List _updates;

    /** Whether to use an IFeature or IFeatureOperation for the list */
    private final boolean _useFeatures;

    /** Whether to show the update list */
    private final boolean _showFeatures;

    private static final Logger logger = Logger.getLogger(RestartNeededDialog.class.getPackage().getName());

    public RestartNeededDialog(Shell parent, String name, String message, String[] buttons, List updates, boolean useFeatures, boolean showFeatures)
    {
        super(parent, name, null, message, 2, buttons, buttonId);
        _updates      = updates;
        _useFeatures  = useFeatures;
        _showFeatures = showFeatures;

        // Made resizable so the feature table can be enlarged to show more rows.
        this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
    }

    protected Control createCustomArea(Composite parent)
    {
        // Returning null leaves the dialog with only its message and buttons.
        if (!_showFeatures) {
            return null;
        }

        Composite pnlTable = new Composite(parent, SWT.NONE);
        pnlTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        pnlTable.setLayout(new FillLayout());
        _updatesTable = new Table(pnlTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.READ_ONLY);
        _updatesTable.setLinesVisible(true);
        _updatesTable.setHeaderVisible(true);

        // Columns
        TableColumn idColumn = new TableColumn(_updatesTable, SWT.NONE);
        idColumn.setWidth(300);
        idColumn.setText("Feature ID");
        TableColumn verColumn = new TableColumn(_updatesTable, SWT.CENTER);
        verColumn.setWidth(100);
        verColumn.setText("Version #");

        // start populating the table
        TableItem item;
        // A null list still shows the empty table with its two column headers.
        if (_updates != null) {
            for (Iterator it = _updates.iterator(); it.hasNext();)
            {
                VersionedIdentifier id = null;
                // Each element must be of the type chosen by useFeatures, or the cast throws
                // ClassCastException. Each identifier also needs a non-null version to fill the
                // second column.
                if (!_useFeatures)
                {
                    IFeatureOperation origFeature = ((IFeatureOperation)it.next());
                    id = origFeature.getFeature().getVersionedIdentifier();
                }
                else
                {
                    // IFeatures
                    IFeature newFeature = ((IFeature)it.next());
                    id = newFeature.getVersionedIdentifier();
                }

                item = new TableItem(_updatesTable, SWT.BORDER);
                item.setText(new String[] { id.getIdentifier(),
                        id.getVersion().toString() });
            }
        }

        return pnlTable;
    }

    /**
     * Shows the table with the default title and message, treating the list as IFeatureOperation
     * entries.
     */
    public static int openQuestion(Shell shell, List notifyList)
    {
        return openQuestion(shell, notifyList, false);
    }

    /**
     * Uses a custom title and message with the table shown; the list must hold IFeatureOperation
     * entries.
     */
    public static int openQuestion(Shell shell, List notifyList, String name, String message) {
        return openQuestion(shell, notifyList, name, message, false, true);
    }

    public static int openQuestion(Shell shell, List notifyList, boolean useFeatures)
    {
        String name    = Messages.ibmLotusSametimeConnect;
        String message = Messages.restartDialoMesage;

        return openQuestion(shell, notifyList, name, message, useFeatures, true);
    }

    /**
     * Open the dialog itself. The buttons shown depend on the configured
     * restart action.
     *
     * @param shell
     * @param notifyList
     *            The list of features to be READ by the dialog to describe to
     *            the user the updates that will be performed. This list is
     *            IFeatureOperation or IFeature.
     *            <p>
     *            The type of object is determined by 'useFeatures' false or
     *            true, respectively.
     * @param name
     *            Name for the dialog's title.
     * @return 0 if the first button is pressed, {@link #WAIT} otherwise.
     */
    public static int openQuestion(Shell shell, List notifyList,
            String name, String message, boolean useFeatures, boolean showFeatures)
    {
        String[] buttons = null;

        // The branches cover three named actions. Any other value, including null, falls to the
        // last branch, which offers restart now or a timed wait.
        String restartAction = UpdatePluginActivator.getDefault().getRestartAction();
        if ("restart.now".equals(restartAction))
        {
            buttons = new String[] { Messages.restartNow };
        }
        else if ("restart.on.next.login".equals(restartAction))
        {
            // A single OK button here still yields index 0, so callers receive the same result as
            // for restart now.
            buttons = new String[] { IDialogConstants.OK_LABEL };
        }
        else if ("restart.or.do.not.restart".equals(restartAction))
        {
            buttons = new String[] { Messages.restartNow,
                    Messages.doNotRestart };
        }
        else
        {
            // The reminder delay preference is bound into the wait label; for example, a value of
            // 15 gives the wait text for 15 minutes.
            int waitTime = UpdatePluginActivator.getDefault().getPrefAsInt("restartRemindDelayMinutes");
            buttons = new String[] { Messages.restartNow,
                    Messages.bind(Messages.wait_x_minutes, Integer.valueOf(waitTime))};
        }

        RestartNeededDialog dialog = new RestartNeededDialog(shell,
                name, message, buttons, notifyList, useFeatures, showFeatures);
        int clicked = dialog.open();

        int result;
        // Index 0 maps to 0. A second button such as do not restart or wait, or any other return
        // code from open, maps to WAIT.
        switch (clicked)
        {
        case 0:
            result = 0;
            break;
        default:
            result = WAIT;
            break;
        }

        return result;
    }

    public int getResult() {
        return buttonId;
    }
}
