package com.ibm.collaboration.realtime.telephony.internal.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The call-in infos the user keeps for meetings, stored in the telephony core's instance
 * preferences (node meetingCallInInfos, one child node per entry with title and text).
 */
public class MeetingConferenceSettingsManagerInternal {
    private static final String NODE = "meetingCallInInfos"; //$NON-NLS-1$
    private static final List<MeetingCallInInfo> _infos = new ArrayList<MeetingCallInInfo>();
    private static boolean _loaded = false;

    public synchronized List<MeetingCallInInfo> getCallInInfos() {
        load();
        return new ArrayList<MeetingCallInInfo>(_infos);
    }
    public synchronized MeetingCallInInfo createCallInInfo(String id, String title, String text) {
        load();
        MeetingCallInInfo info = new MeetingCallInInfo(id == null ? UUID.randomUUID().toString() : id, title, text);
        _infos.add(info);
        save();
        return info;
    }
    public synchronized void deleteCallInInfo(String id) {
        load();
        _infos.removeIf(i -> i.getId().equals(id));
        Preferences node = node();
        if (node != null) {
            try {
                if (node.nodeExists(id)) {
                    node.node(id).removeNode();
                }
            } catch (BackingStoreException e) {
                // kept in memory
            }
        }
        save();
    }
    private static void load() {
        if (_loaded) {
            return;
        }
        _loaded = true;
        Preferences node = node();
        if (node == null) {
            return;
        }
        try {
            for (String id : node.childrenNames()) {
                Preferences c = node.node(id);
                _infos.add(new MeetingCallInInfo(id, c.get("title", null), c.get("text", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (BackingStoreException e) {
            // none stored
        }
    }
    static synchronized void save() {
        Preferences node = node();
        if (node == null) {
            return;
        }
        for (MeetingCallInInfo info : _infos) {
            Preferences c = node.node(info.getId());
            if (info.getTitle() != null) {
                c.put("title", info.getTitle()); //$NON-NLS-1$
            }
            c.put("text", info.getText() == null ? "" : info.getText()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            node.flush();
        } catch (BackingStoreException e) {
            // kept in memory
        }
    }
    private static Preferences node() {
        return Platform.isRunning()
                ? InstanceScope.INSTANCE.getNode("com.ibm.collaboration.realtime.telephony.core").node(NODE) //$NON-NLS-1$
                : null;
    }
}
