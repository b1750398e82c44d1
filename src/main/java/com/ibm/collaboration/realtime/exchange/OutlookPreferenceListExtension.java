/*
 * Supplies a preference-page section with a table of Outlook message stores, where each row has a
 * checkbox and only one may be checked. initializeValues and resetDefaults load the saved or
 * default store name into messageStore, then resetValues fills the table from OutlookStorage and
 * checks the matching row. saveValues writes the checked row and the Outlook storage id back to
 * the plugin preferences. createControls must run first because resetValues works on the table it
 * builds. The storage's change events refill the table, and the registration is dropped when the
 * table is disposed.
 */
package com.ibm.collaboration.realtime.exchange;

import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.exchange.storage.outlook.OutlookStorage;
import com.ibm.collaboration.realtime.exchange.strings.Messages;
import com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Outlook preference list extension.
 * 
 */
public class OutlookPreferenceListExtension implements PreferenceListExtension,
		PropertyChangeListener {
	private Table messageStoreTable;

	private Label labelMessageStore;

	private Composite comp;

	public static final String STORAGEID = "com.ibm.collaboration.realtime.exchange.outlookPreferencesListExtension"; //$NON-NLS-1$
	/**
	 * Name of the store to check the next time the table is filled. It is set from the saved
	 * preference, the default, or the row the user checks.
	 */
	private String messageStore;

	/**
	 * The row that is checked now. saveValues writes nothing while this is null.
	 */
	private TableItem messageStoreSelection;
	private boolean m_enabled = true; // default state is enabled
	/**
	 * Looked up lazily in resetValues and cleared on table dispose, so a new set of controls looks
	 * the storage up and registers again.
	 */
	private OutlookStorage m_storage;

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#createControls(org.eclipse.swt.widgets.Composite)
	 */
	public void createControls(Composite parent) {
		// create all of the widgets that will be used
		comp = new Composite(parent, SWT.NONE);
		FormLayout fl = new FormLayout();
		fl.marginWidth = 5;
		fl.marginHeight = 5;
		comp.setLayout(fl);
		labelMessageStore = new Label(comp, SWT.WRAP);
		labelMessageStore.setText(Messages.outlookMessageStore);

		// CHECK gives every row a checkbox, and SINGLE only limits the highlight. The selection
		// listener below is what keeps exactly one box checked.
		messageStoreTable = new Table(comp, SWT.SINGLE | SWT.CHECK | SWT.FULL_SELECTION
				| SWT.BORDER);
		messageStoreTable.setHeaderVisible(false);
		// Editing depends on ExchangePreferences reporting the store preference as editable.
		// resetValues applies the same test again after it fills the table.
		messageStoreTable.setEnabled(ExchangePreferences.getPreferences()
				.isEditable("ExchangeMessageStore")); //$NON-NLS-1$
		messageStoreTable.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// Only checkbox clicks change the choice; a plain row selection does not. For
				// example, if B is checked and the user ticks A, then B is unchecked, A stays
				// checked and messageStore becomes A's text. Clicking the box of the row that is
				// already checked re-checks it, so the choice can't be cleared.
				if (event.detail == SWT.CHECK) {
					if (!event.item.equals(messageStoreSelection)) {
						messageStoreSelection.setChecked(false);
					}
					messageStoreSelection = (TableItem) event.item;
					messageStoreSelection.setChecked(true);
					messageStore = messageStoreSelection.getText();
				}
			}
		});
		// Unregistering here stops the storage from calling resetValues on a disposed table.
		// Clearing m_storage makes the next resetValues register again.
		messageStoreTable.addListener(SWT.Dispose, new Listener() {

			public void handleEvent(Event event) {
				if (m_storage != null) {
					m_storage.removePropertyChangeListener(OutlookPreferenceListExtension.this);
					m_storage = null;
				}
			}
		});
		// layout them
		FormData labelLayoutData = new FormData();
		labelLayoutData.left = new FormAttachment(0, 0);
		labelMessageStore.setLayoutData(labelLayoutData);

		FormData messageStoreTableLayoutData = new FormData();
		// The table lines up with the label's left edge, sits 5 pixels below the label, and
		// stretches to the right edge of the composite.
		messageStoreTableLayoutData.left = new FormAttachment(labelMessageStore, 0,
				SWT.LEFT);
		messageStoreTableLayoutData.top = new FormAttachment(labelMessageStore, 5,
				SWT.BOTTOM);
		messageStoreTableLayoutData.right = new FormAttachment(100, 0);
		messageStoreTable.setLayoutData(messageStoreTableLayoutData);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#getEnabled()
	 */
	public boolean getEnabled() {
		return m_enabled;
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#getLabel()
	 */
	public String getLabel() {
		return Messages.useOutlookClient;
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#initializeValues()
	 */
	public void initializeValues() {
		// Reads the saved store name. resetValues then checks the row with that text, or the first
		// row if none matches.
		messageStore = getPreferences().getString(
				"ExchangeMessageStore"); //$NON-NLS-1$
		resetValues();
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#isEnabled()
	 */
	public boolean isEnabled() {
		return this.getEnabled();
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#resetDefaults()
	 */
	public boolean resetDefaults() {
		// Same as initializeValues, but it starts from the default store name, which
		// OutlookPreferenceInitializer set to the first store found.
		messageStore = getPreferences().getDefaultString(
				"ExchangeMessageStore"); //$NON-NLS-1$
		resetValues();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#saveValues()
	 */
	public void saveValues() {
		if (messageStoreSelection != null) {
			// The storage id is written as the OutlookStorage class name.
			// OutlookStorage.propertyChange compares it with its own class name and keeps its
			// proxy when they are equal.
			getPreferences().setValue("ExchangeStorageId", //$NON-NLS-1$
					OutlookStorage.class.getName());
			getPreferences().setValue(
					"ExchangeMessageStore", //$NON-NLS-1$
					messageStoreSelection.getText());
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#setEnabled(boolean)
	 */
	public void setEnabled(boolean isEnabled) {
		// Disabling also hides the section, so a disabled extension takes no visible space in the
		// page.
		comp.setEnabled(isEnabled);
		comp.setVisible(isEnabled);
		this.m_enabled = isEnabled;
	}

	/**
	 * Looks up the storage once per set of controls and registers for its change events, so a LoadOutlook change runs
	 * this again. A list holding only "" is what OutlookStorage returns when Outlook logging is
	 * off, and it counts as no stores.
	 */
	private void resetValues() {
		if (m_storage == null) {
			m_storage = (OutlookStorage) StorageFactory.getInstance()
					.getStorageById(OutlookPreferenceInitializer.STORAGEID);
			if (m_storage != null) {
				m_storage.addPropertyChangeListener(this);
			}
		}
		if (m_storage != null) {
			String[] messageStores = m_storage.getMessageStores();
			if (messageStores == null || messageStores.length <= 0
					|| (messageStores.length==1 && "".equals(messageStores[0]))) { //$NON-NLS-1$
				// no usable message stores are available
				messageStoreTable.setEnabled(false);
			} else {
				messageStoreTable.setEnabled(ExchangePreferences.getPreferences()
						.isEditable("ExchangeMessageStore")); //$NON-NLS-1$
				messageStoreSelection = null;
				// setItemCount keeps the existing rows and drops or adds rows as needed. The loop
				// then rewrites the text and check state of every row, so no mark from the earlier
				// fill survives.
				messageStoreTable.setItemCount(messageStores.length);
				TableItem t;
				for (int i = 0; i < messageStores.length; ++i) {
					t = messageStoreTable.getItem(i);
					if (messageStore.equals(messageStores[i])) {
						messageStoreSelection = t;
						messageStoreSelection.setChecked(true);
					} else {
						t.setChecked(false);
					}
					t.setText(messageStores[i]);
				}
				// The first row is checked only when no row matched.
				if (messageStoreSelection == null) {
					// default to the first message store
					messageStoreSelection = messageStoreTable.getItem(0);
					messageStoreSelection.setChecked(true);
				}
			}
		}
	}

	private static Preferences getPreferences() {
		return ExchangePlugin.getDefault().getPluginPreferences();
	}

	/**
	 * The section is shown only when the boolean preference keyed by the OutlookStorage class name
	 * is true. OutlookPreferenceInitializer sets that default only after finding at least one
	 * message store.
	 */
	public boolean isVisible() {
		return getPreferences().getBoolean(OutlookPreferenceInitializer.STORAGEID);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#setPrefPage(org.eclipse.jface.preference.PreferencePage)
	 */
	public void setPrefPage(PreferencePage prefPage) {
		//not implemented
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension#getPrefPage()
	 */
	public PreferencePage getPrefPage() {
		// not implemented
		return null;
	}

    /**
     * Every event from OutlookStorage, which sends LoadOutlook when the logging service changes,
     * refills the table from the current store list.
     */
    public void propertyChange(PropertyChangeEvent event) {
        resetValues();
    }
}
