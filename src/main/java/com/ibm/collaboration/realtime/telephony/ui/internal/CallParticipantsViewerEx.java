/*
 * Fills a call window's participant area with one renderer and swaps it when the call needs
 * another. refresh asks chooseKind which kind fits the call now. On a new kind it disposes the old
 * renderer and makes either a single-participant renderer, laid out by SingleLayout, or a
 * multi-participant one that brings its own layout. On the same kind it feeds the current
 * participants to the existing renderer. participantAdded keeps the renderer when it still
 * supports the participants and otherwise falls back to refresh, and the paint listener draws
 * through whichever renderer is set unless painting is switched off.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.ui.util.ColorCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * The participant area of a call window. It shows the participants through one renderer, chosen
 * from the call: the invitation of an incoming conference, the video of a two-party video call,
 * else the image view (up to six) or the list view as preference "participantView" says.
 */
public class CallParticipantsViewerEx extends Composite {

    /**
     * Source of the call state that chooseKind tests and of the participants that refresh shows.
     */
    private final CallWindow _callWindow;
    /**
     * Multi-participant renderer (image or list), which brings its own layout; null while a
     * single-participant renderer or nothing is shown.
     */
    private ICallParticipantsRenderer _renderer;
    /**
     * Single-participant renderer (incoming conference or video), laid out by SingleLayout.
     * disposeRenderer clears both fields before refresh makes a new one, so after refresh at most
     * one of the two is set.
     */
    private CallParticipantRendererEx _single;
    /**
     * Kind of the renderer now shown. It is null when none could be made, so the next refresh
     * compares unequal and tries again.
     */
    private String _kind;
    /**
     * While false, the paint listener draws nothing; disposeRenderer turns it back on for each new
     * renderer.
     */
    private boolean _painting = true;

    public CallParticipantsViewerEx(Composite parent, CallWindow callWindow) {
        super(parent, SWT.DOUBLE_BUFFERED);
        _callWindow = callWindow;
        setBackground(ColorCache.getCachedColor("PARTICIPANT_VIEW_BACKGROUND")); //$NON-NLS-1$
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (!_painting) {
                    return;
                }
                // The single renderer is checked first, though refresh leaves only one of the two
                // fields set.
                if (_single != null) {
                    _single.paint(e.gc);
                } else if (_renderer != null) {
                    _renderer.paint(e.gc);
                }
            }
        });
        // A viewer disposed with its window gets no dispose() call, only this event.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                disposeRenderer();
            }
        });
        // Picks and builds the first renderer, so the viewer has content before its first paint.
        refresh();
    }

    public CallWindow getCallWindow() {
        return _callWindow;
    }

    public void disablepainting() {
        _painting = false;
    }

    public void enablepainting() {
        _painting = true;
    }

    /** The renderer kind the call needs now. */
    private String chooseKind(ParticipantInternal[] participants) {
        // The order decides overlapping cases: an unanswered incoming conference shows the
        // invitation even when the call has video, and video is only chosen for a two-party call.
        // With the image view on, 6 participants give "image" and 7 give "list".
        if (_callWindow.isIncomingCall() && !_callWindow.isConnected() && _callWindow.isConferenceCall()) {
            return "incomingConference"; //$NON-NLS-1$
        }
        if (_callWindow.hasVideo() && !_callWindow.isConferenceCall()) {
            return "video"; //$NON-NLS-1$
        }
        if (_callWindow.isImageView() && participants.length < 7) {
            return "image"; //$NON-NLS-1$
        }
        return "list"; //$NON-NLS-1$
    }

    /** Shows the participants the call has now, changing the renderer when the call needs another. */
    public void refresh() {
        // refresh can be reached from participantAdded after the widget is gone; the call window
        // is then not read.
        if (isDisposed()) {
            return;
        }
        ParticipantInternal[] participants = _callWindow.getHelper().getParticipants();
        String kind = chooseKind(participants);
        // Only a change of kind rebuilds the renderer; the same kind just hands every current
        // participant to the existing renderer again.
        if (!kind.equals(_kind)) {
            disposeRenderer();
            _kind = kind;
            if ("incomingConference".equals(kind)) { //$NON-NLS-1$
                ParticipantInternal initiator = _callWindow.getHelper().getInitiatorParticipant();
                // Without a known initiator, the first participant stands in; with no participants
                // at all no invitation renderer is made.
                if (initiator == null && participants.length > 0) {
                    initiator = participants[0];
                }
                if (initiator != null) {
                    _single = new ConfCallIncomingRendererEx(this, initiator);
                }
            } else if ("video".equals(kind)) { //$NON-NLS-1$
                ParticipantInternal other = _callWindow.getHelper().getOtherParticipant();
                if (other != null) {
                    _single = new CallParticipantVideoRendererEx(this, other, _callWindow.isIncomingCall(), false);
                }
            } else if ("image".equals(kind)) { //$NON-NLS-1$
                _renderer = new SixParticipantsRendererEx(this);
            } else {
                _renderer = new TableParticipantsRendererEx(this);
            }
            // Neither renderer could be made, so the kind is forgotten and a later refresh retries
            // instead of seeing the kind as unchanged.
            if (_single == null && _renderer == null) {
                _kind = null;
            }
            // A multi-participant renderer lays itself out; the single renderer, or an empty area,
            // goes through SingleLayout.
            setLayout(_renderer != null ? _renderer.getLayout() : new SingleLayout());
        } else if (_renderer != null) {
            for (ParticipantInternal p : participants) {
                _renderer.participantAdded(p);
            }
        }
        // Passing true twice flushes cached sizes and lays out all descendants, not just the
        // direct children.
        layout(true, true);
        redraw();
    }

    public void participantAdded(ParticipantInternal participant) {
        // Asks the renderer with the full current participant list; if it can no longer show them
        // (for example the seventh in the image view), refresh picks another kind.
        if (_renderer != null && _renderer.isSupported(_callWindow.getHelper().getParticipants())) {
            _renderer.participantAdded(participant);
            redraw();
        } else {
            refresh();
        }
    }

    public ICallParticipantsRenderer getRenderer() {
        return _renderer;
    }

    /**
     * Called from both dispose paths, the explicit dispose and the dispose event, so each step
     * checks for null and clears the field to make a second call do nothing.
     */
    private void disposeRenderer() {
        if (_renderer != null) {
            _renderer.dispose();
            _renderer = null;
        }
        if (_single != null) {
            _single.dispose();
            _single = null;
        }
        _painting = true;
    }

    /**
     * Disposes the renderers before the widget itself goes.
     */
    public void dispose() {
        disposeRenderer();
        super.dispose();
    }

    /** Layout of a single participant renderer: it takes the whole area. */
    private class SingleLayout extends Layout {
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // With no single renderer the area asks for a 300 by 168 size.
            return _single == null ? new Point(300, 168) : _single.computeSize(wHint, hHint, flushCache);
        }

        protected void layout(Composite composite, boolean flushCache) {
            if (_single != null) {
                // The single renderer gets the whole client area.
                _single.layout(composite.getClientArea(), flushCache);
            }
        }
    }
}
