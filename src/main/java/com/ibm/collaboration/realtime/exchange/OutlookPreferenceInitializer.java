/*
 * Sets the plugin's default preferences. The transcript folder default comes from a localized
 * message. If the storage registered under STORAGEID reports at least one message store, the
 * default store becomes the first one. In that case the storage id also defaults to that class
 * name, and a boolean default under the same name is set to true, which
 * OutlookPreferenceListExtension.isVisible reads.
 */
package com.ibm.collaboration.realtime.exchange;

import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.exchange.storage.outlook.OutlookStorage;
import com.ibm.collaboration.realtime.exchange.strings.Messages;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Outlook preference initializer.
 * 
 */
public class OutlookPreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * The class name of OutlookStorage does two jobs: it is the id passed to StorageFactory, and
	 * it is the key of the boolean preference set below.
	 */
	public static final String STORAGEID = OutlookStorage.class.getName();

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		Preferences p = ExchangePlugin.getDefault().getPluginPreferences();
		p.setDefault("ExchangeTranscriptFolder", //$NON-NLS-1$
			Messages.exampleTranscriptFolder);
		
		Storage storage = StorageFactory.getInstance().getStorageById(STORAGEID);
		if (storage != null) {
			String[] messageStores = storage.getMessageStores();
			// When Outlook logging is off, OutlookStorage answers with a one-element array holding
			// "". That passes this check, so the store default becomes "" and the defaults below
			// are still set.
			if (messageStores != null && messageStores.length > 0) {
				p.setDefault("ExchangeMessageStore", //$NON-NLS-1$
						messageStores[0]);
				p.setDefault("ExchangeStorageId", //$NON-NLS-1$
						STORAGEID);
				p.setDefault(STORAGEID, true);
			}
		}
	}
}
