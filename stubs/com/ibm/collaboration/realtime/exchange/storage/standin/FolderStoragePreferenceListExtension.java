/* Stand-in for the native mail store's panel on the mail-store preference page: picks one of FolderStorage's stores. */
package com.ibm.collaboration.realtime.exchange.storage.standin;

import com.ibm.collaboration.realtime.exchange.ExchangePreferences;
import com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The stores of the folder mail store as a table of check boxes, one of them checked; saving makes
 * FolderStorage the storage and the checked one the message store.
 */
public class FolderStoragePreferenceListExtension implements PreferenceListExtension {

	private Composite comp;
	private Table table;
	private boolean enabled = true;

	public void createControls(Composite parent) {
		comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		new Label(comp, SWT.NONE).setText("Message store for chat transcripts:");
		table = new Table(comp, SWT.SINGLE | SWT.CHECK | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.addListener(SWT.Selection, event -> {
			if (event.detail == SWT.CHECK) {
				for (TableItem item : table.getItems())
					item.setChecked(item == event.item);
			}
		});
	}

	private void select(String store) {
		table.removeAll();
		String[] stores = new FolderStorage().getMessageStores();
		for (int i = 0; i < stores.length; i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(stores[i]);
			item.setChecked(stores[i].equals(store) || (i == 0 && !containsStore(stores, store)));
		}
	}

	private static boolean containsStore(String[] stores, String store) {
		for (String s : stores) {
			if (s.equals(store))
				return true;
		}
		return false;
	}

	public void initializeValues() {
		select(ExchangePreferences.getPreferences().getString(ExchangePreferences.EXCHANGE_MESSAGE_STORE));
	}

	public boolean resetDefaults() {
		select(ExchangePreferences.getPreferences().getDefaultString(ExchangePreferences.EXCHANGE_MESSAGE_STORE));
		return true;
	}

	public void saveValues() {
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				ExchangePreferences.getPreferences().setValue(ExchangePreferences.EXCHANGE_STORAGE_ID, FolderStorage.class.getName());
				ExchangePreferences.getPreferences().setValue(ExchangePreferences.EXCHANGE_MESSAGE_STORE, item.getText());
			}
		}
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		comp.setEnabled(enabled);
		comp.setVisible(enabled);
		this.enabled = enabled;
	}

	public String getLabel() {
		return null;
	}

	/** Shown while the folder store's root is there. */
	public boolean isVisible() {
		return new FolderStorage().isValid();
	}

	public void setPrefPage(PreferencePage page) {
	}

	public PreferencePage getPrefPage() {
		return null;
	}
}
