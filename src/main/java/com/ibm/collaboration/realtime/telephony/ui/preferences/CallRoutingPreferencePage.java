/*
 * Shows the EndpointManager's location rules read-only in a three-column table. The constructor
 * registers the page with PreferencesUtil and loads the endpoint settings. createContents builds
 * the table and fills it through refreshPage, which can be called again at any time and rebuilds
 * every row from the current conditions. dispose removes the registration.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.util.Iterator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The routing numbers page: the location rules of the EndpointManager, each with the number
 * preferred at the location and its alternate. The page registers itself while it exists so that
 * the preferred numbers page can have it show their changes.
 */
public class CallRoutingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private Table _table;

	public CallRoutingPreferencePage() {
		// Registration happens before createContents, so refreshPage may be called while there is
		// no table yet.
		PreferencesUtil.setCallRoutingPreferencePage(this);
		EndpointManager.loadSettings();
	}

	public void init(IWorkbench workbench) {
		// The page only displays rules, so it has no Default or Apply buttons.
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		_table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		_table.setHeaderVisible(true);
		_table.setLayoutData(new GridData(GridData.FILL_BOTH));
		String[] titles = { Messages.routing_location, Messages.routing_preferred_number, Messages.routing_alternate_number };
		for (String title : titles) {
			TableColumn column = new TableColumn(_table, SWT.LEFT);
			column.setText(title);
			column.setWidth(160);
		}
		refreshPage();
		return composite;
	}

	/** Shows the rules as the EndpointManager holds them now. */
	public void refreshPage() {
		// A call before the contents exist or after disposal does nothing.
		if (_table == null || _table.isDisposed()) {
			return;
		}
		// Clearing and rebuilding keeps the rows in the same order as the manager's conditions.
		_table.removeAll();
		for (Iterator<?> it = EndpointManager.getConditions().iterator(); it.hasNext();) {
			EndpointCondition condition = (EndpointCondition) it.next();
			// The catch-all location is shown as localized text instead of its internal name.
			String location = EndpointCondition.LOCATION_ANY.equals(condition.getLocationName())
					? Messages.routing_any_location : condition.getLocationName();
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(new String[] { location, endpointText(condition.getPreferredEndpointKey()),
					endpointText(condition.getAlternateEndpointKey()) });
		}
	}

	private static String endpointText(String key) {
		// A null key, or an endpoint with no menu text, gives an empty cell.
		String text = key == null ? null : EndpointManager.getEndpointMenuText(EndpointManager.getEndpoint(key));
		return text == null ? "" : text; //$NON-NLS-1$
	}

	public void dispose() {
		// Unregisters so later refresh requests no longer reach this page.
		PreferencesUtil.setCallRoutingPreferencePage(null);
		super.dispose();
	}
}
