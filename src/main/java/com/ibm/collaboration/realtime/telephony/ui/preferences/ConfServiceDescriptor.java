/*
 * Describes one conference row as one of three kinds, fixed by the constructor: the internal
 * provider, an external provider, or a hand-entered call-in account. initValues derives the label
 * and call-in text from the provider's settings, the stored call-in info, or nothing, and clears
 * dirty. The setters set dirty only when a value really changes. lcs follows the row's life: NEW
 * for a hand-made row, ACTIVE for a stored one, and remove moves these to NEW_REMOVED or REMOVED.
 * The page reads and writes the public fields directly.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.provider.CallInInfo;
import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.internal.provider.MeetingCallInInfo;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyConnectionSettingsPreferencePage.ConfType;
import com.ibm.collaboration.realtime.telephony.ui.preferences.TelephonyConnectionSettingsPreferencePage.LifeCycleState;

/**
 * A row of the conference solutions table of the connection settings page: the internal
 * conferencing provider, an external provider with its conference settings, or a call-in account
 * entered by hand. It holds the edits of the row (label, call-in text) until the page saves them.
 */
public class ConfServiceDescriptor {
	public String id;
	public String label;
	public ConferenceSettings cs;
	public CallInInfo callInInfo;
	public String callInInfoText;
	public String serviceProviderUniqueId;
	/**
	 * Stored rows start ACTIVE; the no-argument constructor changes this to NEW.
	 */
	public LifeCycleState lcs = LifeCycleState.ACTIVE;
	/** Whether the label or call-in text was edited since the values were (re)read. */
	public boolean dirty = false;

	private final ConfType _type;
	private final ServiceProvider _provider;

	/** A new call-in account, not yet stored. */
	public ConfServiceDescriptor() {
		_type = ConfType.MANUAL_DIAL;
		_provider = null;
		lcs = LifeCycleState.NEW;
		initValues();
	}

	/** The internal conferencing provider or an external provider. */
	public ConfServiceDescriptor(ServiceProvider provider) {
		_provider = provider;
		// The kind is decided by the provider's id.
		_type = ServiceProviderUtil.isInternalConferencingProvider(provider.getId()) ? ConfType.STAV_INTERNAL
				: ConfType.EXT_SVC_PROVIDER;
		id = provider.getId();
		serviceProviderUniqueId = provider.getUniqueId();
		initValues();
	}

	/** A stored call-in account. */
	public ConfServiceDescriptor(MeetingCallInInfo meetingCallInInfo) {
		_type = ConfType.MANUAL_DIAL;
		_provider = null;
		id = meetingCallInInfo.getId();
		callInInfo = meetingCallInInfo;
		initValues();
	}

	public boolean isInternalProvider() {
		return _type == ConfType.STAV_INTERNAL;
	}

	public boolean isExternalProvider() {
		return _type == ConfType.EXT_SVC_PROVIDER;
	}

	public boolean isManualConfService() {
		return _type == ConfType.MANUAL_DIAL;
	}

	/** Reads the label and call-in text again from where they are kept, dropping the edits. */
	public void initValues() {
		if (_provider != null) {
			cs = _provider.getConferenceSettings();
			// A provider without conference settings has no call-in info either.
			callInInfo = cs == null ? null : cs.getCallInInfo();
			if (isInternalProvider()) {
				label = Messages.sametime_av_conferencing_label;
			} else {
				String name = _provider.getConfigurationProperty("ConferenceServiceName"); //$NON-NLS-1$
				// The provider's ConferenceServiceName property, falling back to its id when that
				// is absent.
				label = name == null ? _provider.getId() : name;
			}
		} else if (callInInfo instanceof MeetingCallInInfo) {
			// Stored accounts use their title; a new account, which has no call-in info, gets an
			// empty label.
			label = ((MeetingCallInInfo) callInInfo).getTitle();
		} else {
			label = ""; //$NON-NLS-1$
		}
		String text = callInInfo == null ? null : callInInfo.getText();
		// Missing call-in text becomes "", so the setters can compare without null checks.
		callInInfoText = text == null ? "" : text; //$NON-NLS-1$
		// Fields now match what is stored, so there are no edits left to save.
		dirty = false;
	}

	/** Marks the row removed: a stored one is deleted on save, a new one is dropped. */
	public void remove() {
		// Other states are left unchanged, so calling remove twice is harmless.
		if (lcs == LifeCycleState.ACTIVE) {
			lcs = LifeCycleState.REMOVED;
		} else if (lcs == LifeCycleState.NEW) {
			lcs = LifeCycleState.NEW_REMOVED;
		}
	}

	public void setLabel(String label) {
		// The label must not be null; setting the same text again leaves dirty as it is.
		if (!label.equals(this.label)) {
			this.label = label;
			dirty = true;
		}
	}

	public void setCallInInfo(String text) {
		// The text must not be null; an unchanged text does not mark the row dirty.
		if (!text.equals(callInInfoText)) {
			callInInfoText = text;
			dirty = true;
		}
	}
}
