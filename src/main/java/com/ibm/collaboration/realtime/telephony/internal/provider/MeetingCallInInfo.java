/*
 * One call-in entry the user entered by hand, made only within this package. Each setter stores
 * the new value and then calls MeetingConferenceSettingsManagerInternal.save(), so every edit is
 * written at once. updateMeetingServers checks the title before saving. The id never changes after
 * construction.
 */
package com.ibm.collaboration.realtime.telephony.internal.provider;

import com.ibm.collaboration.realtime.telephony.exception.InvalidConfigurationException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

/**
 * Call-in text the user entered by hand under a title, kept by the meeting conference settings
 * manager; updateMeetingServers hands it to the meeting servers.
 */
public class MeetingCallInInfo implements CallInInfo {
    private final String _id;
    private String _title;
    private String _text;

    /**
     * Does not save; only later changes are written.
     */
    MeetingCallInInfo(String id, String title, String text) {
        _id = id;
        _title = title;
        _text = text;
    }
    public String getId() {
        return _id;
    }
    public String getTitle() {
        return _title;
    }
    public void setTitle(String title) {
        _title = title;
        MeetingConferenceSettingsManagerInternal.save();
    }
    public String getText() {
        return _text;
    }
    public void setText(String text) {
        _text = text;
        MeetingConferenceSettingsManagerInternal.save();
    }
    /** Saves the entry; the meeting servers read the stored call-in infos. */
    public void updateMeetingServers() throws InvalidConfigurationException, TelephonyServiceException {
        // Only a null title is refused; an empty title passes and is saved.
        if (_title == null) {
            throw new InvalidConfigurationException("call-in info " + _id + " has no title"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        MeetingConferenceSettingsManagerInternal.save();
    }
}
