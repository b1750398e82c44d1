/*
 * Contract between CallParticipantsViewerEx and its multi-participant views: the viewer uses
 * getLayout as its layout, forwards paint events and participants, asks isSupported with the whole
 * list before adding one, and disposes the renderer when switching.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Layout;

/**
 * A way of showing all the participants of a call inside a CallParticipantsViewerEx: the viewer
 * paints and lays itself out through it.
 */
public interface ICallParticipantsRenderer {

    public Layout getLayout();

    public void paint(GC gc);

    /**
     * The viewer's refresh also passes participants that are already shown.
     */
    public void participantAdded(ParticipantInternal participant);

    /** Whether it can show these participants. */
    public boolean isSupported(ParticipantInternal[] participants);

    /** Whether it can be used while the call goes on. */
    public boolean isSupportedOnGoingCall();

    public ParticipantInternal getSelectedParticipant();

    public CallParticipantCanvas getParticipantCanvas(String participantId);

    /** Keep the call window's video canvases when disposed (another renderer takes them). */
    public void preserveVideoCanvasesOnDispose(boolean preserve);

    public String getAccessibleText();

    public void dispose();
}
