/*
 * Gives a conference participant a menu that is rebuilt every time it opens. setRemoveAllWhenShown
 * together with the menu listener makes fill run on each show. fill adds five actions whose
 * enabled state is asked of the FloorControlHandler at that moment, and each run passes the same
 * participant and call id back to the handler. Volume goes through a static holder shared by all
 * instances, so one dialog serves every menu.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * The moderator's menu for one participant of a conference: mute, unmute, disconnect, invite again
 * and adjust volume, each enabled as FloorControlHandler allows.
 */
public class FloorControlMenuManager extends MenuManager {

    private final ParticipantInternal _participant;
    private final String _callId;
    /**
     * Each menu has its own handler instance.
     */
    private final FloorControlHandler _handler = new FloorControlHandler();

    public FloorControlMenuManager(ParticipantInternal participant, String callId) {
        _participant = participant;
        _callId = callId;
        // Emptying before each show and refilling means enabled states reflect the participant as
        // it is when the menu opens, not when it was built.
        setRemoveAllWhenShown(true);
        addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fill(manager);
            }
        });
    }

    private void fill(IMenuManager manager) {
        // Each action's initializer sets its enabled state when the action is created, which
        // happens on every show.
        manager.add(new Action(Messages.mute) {
            { setEnabled(_handler.canMuteParticipant(_participant, _callId)); }
            public void run() {
                _handler.muteParticipant(_participant, _callId);
            }
        });
        manager.add(new Action(Messages.unmute) {
            { setEnabled(_handler.canUnmuteParticipant(_participant, _callId)); }
            public void run() {
                _handler.unmuteParticipant(_participant, _callId);
            }
        });
        manager.add(new Action(Messages.disconnect) {
            { setEnabled(_handler.canDisconnectParticipant(_participant, _callId)); }
            public void run() {
                _handler.disconnectParticipant(_participant, _callId);
            }
        });
        manager.add(new Action(Messages.reinvite) {
            { setEnabled(_handler.canReinviteParticipant(_participant, _callId)); }
            public void run() {
                _handler.reinviteParticipant(_participant, _callId);
            }
        });
        manager.add(new Action(Messages.adjust_volume) {
            { setEnabled(_handler.canAdjustParticipantVolume(_participant, _callId)); }
            public void run() {
                // Goes through the holder instead of the handler directly so repeated choices
                // reuse the same dialog.
                AdjustSndDialogHolder.open(_handler, _participant, _callId);
            }
        });
    }

    /** Keeps the one volume dialog of the menus open. */
    private static class AdjustSndDialogHolder {
        /**
         * Static, so one dialog is shared across all menus and participants.
         */
        private static com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog s_dialog;

        static void open(FloorControlHandler handler, ParticipantInternal participant, String callId) {
            // The handler is given the last dialog and its result replaces it.
            s_dialog = handler.adjustParticipantVolume(participant, callId, null, s_dialog);
            // Opens the dialog only when it has no live shell, such as when it was never opened or
            // was closed; one already open is left as it is.
            if (s_dialog != null && (s_dialog.getShell() == null || s_dialog.getShell().isDisposed())) {
                s_dialog.open();
            }
        }
    }
}
