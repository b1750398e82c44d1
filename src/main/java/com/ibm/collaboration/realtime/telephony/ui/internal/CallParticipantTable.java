/*
 * Keeps a JFace table in step with a set of call participants. add puts each participant into
 * _rows, one row per id with case ignored, registers this object as that participant's property
 * listener and refreshes the viewer; removeAll unregisters from every row and empties the list.
 * Because the viewer reads _rows itself, every list change is followed by refresh().
 * propertyChange hands its refresh to the display thread with asyncExec and also redraws the
 * status canvas. RowLabelProvider turns a row into six cells, using getStatusText for the state
 * column, and the table cursor's default selection goes to whatever listener setControlListener
 * last set.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The list view of a call's participants: one row per participant with name, state, muted,
 * talking, moderator and (column 5) the moderator's floor control button. Rows follow the
 * participants' changes.
 */
public class CallParticipantTable implements PropertyChangeListener {

    private final TableViewer _viewer;
    private final TableCursor _cursor;
    private final Canvas _statusCanvas;
    /**
     * The viewer's input: every participant held here has this table registered as a listener, so
     * whatever drops a row must unregister it first.
     */
    private final List<TableCallParticipant> _rows = new ArrayList<TableCallParticipant>();
    private Listener _controlListener;

    public CallParticipantTable(Composite parent, Canvas statusCanvas) {
        _statusCanvas = statusCanvas;
        _viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
        Table table = _viewer.getTable();
        table.setHeaderVisible(true);
        // One width per column, in the order the label provider numbers them (0 name to 5 floor
        // control); adding a column means adding a width here and a case there.
        int[] widths = { 160, 110, 50, 50, 70, 40 };
        for (int width : widths) {
            new TableColumn(table, SWT.LEFT).setWidth(width);
        }
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new RowLabelProvider());
        // The input is the _rows list itself, so later changes only need refresh() to show.
        _viewer.setInput(_rows);
        // Lets a single cell be picked; its DefaultSelection event is what setControlListener
        // wires to the floor control listener.
        _cursor = new TableCursor(table, SWT.NONE);
    }

    /** Adds a row, or gives the row of the participant with the same id to this one. */
    public void add(ParticipantInternal participant) {
        if (participant == null) {
            return;
        }
        int row = 0;
        // Linear search for an existing row with the same id, ignoring case, so "Alice" and
        // "alice" share one row; ids of participants already in rows must not be null.
        while (row < _rows.size() && !_rows.get(row).getCallParticipant().getId().equalsIgnoreCase(participant.getId())) {
            row++;
        }
        if (row < _rows.size()) {
            // The very same object is already shown and registered, so return before it is
            // registered a second time.
            if (_rows.get(row).getCallParticipant() == participant) {
                return;
            }
            // A different object with the same id takes over the row at the same position; the old
            // one stops notifying this table first.
            _rows.get(row).getCallParticipant().removePropertyChangeListener(this);
            _rows.set(row, new TableCallParticipant(participant));
        } else {
            _rows.add(new TableCallParticipant(participant));
        }
        // Reached both for a new row and for a replaced one, so the shown participant is always
        // the registered one.
        participant.addPropertyChangeListener(this);
        _viewer.refresh();
    }

    public void add(ParticipantInternal[] participants) {
        // A null array throws here; null elements are skipped by add.
        for (ParticipantInternal p : participants) {
            add(p);
        }
    }

    public void removeAll() {
        for (TableCallParticipant row : _rows) {
            row.getCallParticipant().removePropertyChangeListener(this);
        }
        _rows.clear();
        // Listeners are removed even when the table is already gone, so participants stop calling
        // in; only the refresh needs a live widget.
        if (!_viewer.getTable().isDisposed()) {
            _viewer.refresh();
        }
    }

    public Table getTable() {
        return _viewer.getTable();
    }

    public TableViewer getTableViewer() {
        return _viewer;
    }

    public TableCursor getTableCursor() {
        return _cursor;
    }

    /** The floor control listener the table cursor's selection goes to. */
    public void setControlListener(Listener listener) {
        // Only one control listener is attached at a time; passing null just detaches the current
        // one.
        if (_controlListener != null && !_cursor.isDisposed()) {
            _cursor.removeListener(SWT.DefaultSelection, _controlListener);
        }
        _controlListener = listener;
        if (listener != null) {
            _cursor.addListener(SWT.DefaultSelection, listener);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // getDisplay on a disposed widget throws, so events arriving after the window closes are
        // dropped here.
        if (_viewer.getTable().isDisposed()) {
            return;
        }
        _viewer.getTable().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Checked again because the table can be disposed between posting the runnable and
                // its run.
                if (!_viewer.getTable().isDisposed()) {
                    _viewer.refresh();
                    if (_statusCanvas != null && !_statusCanvas.isDisposed()) {
                        _statusCanvas.redraw();
                    }
                }
            }
        });
    }

    /** The state of a participant in words. */
    static String getStatusText(ParticipantInternal p) {
        // Order decides ties: a paused participant reads on hold even when connected, and
        // connected wins over the raw status string; a null or unknown status reads disconnected.
        if (p.isPaused()) {
            return Messages.status_on_hold;
        }
        if (p.isConnected()) {
            return Messages.status_connected;
        }
        String status = p.getStatus() == null ? null : p.getStatus().getStatus();
        if ("connecting".equals(status) || "ringing".equals(status)) { //$NON-NLS-1$ //$NON-NLS-2$
            return Messages.status_connecting;
        }
        if ("invited".equals(status)) { //$NON-NLS-1$
            return Messages.status_invited;
        }
        return Messages.status_disconnected;
    }

    private static class RowLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int column) {
            ParticipantInternal p = ((TableCallParticipant) element).getCallParticipant();
            // Only other participants get the floor control arrow; the local user's row has no
            // image in column 5.
            if (column == 5 && !p.isLocalUser()) {
                return TelephonyUIPlugin.getDefault().getImage("images/arrow.png"); //$NON-NLS-1$
            }
            return null;
        }

        public String getColumnText(Object element, int column) {
            ParticipantInternal p = ((TableCallParticipant) element).getCallParticipant();
            switch (column) {
            case 0:
                Person person = p.getPerson();
                // The person's display name wins when there is one; otherwise the participant's
                // own display name is shown.
                return person != null && person.getDisplayName() != null ? person.getDisplayName() : p.getDisplayName();
            case 1:
                return getStatusText(p);
            case 2:
                return p.isMuted() ? Messages.mute : ""; //$NON-NLS-1$
            case 3:
                return p.isTalking() ? "\u266A" : ""; //$NON-NLS-1$ //$NON-NLS-2$
            case 4:
                return p.isModerator() ? "\u2605" : ""; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return ""; //$NON-NLS-1$
            }
        }
    }
}
