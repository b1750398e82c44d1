/*
 * Builds a two-column panel that shows and edits a ConferenceSettings object's connection values:
 * client id, client password, passcode and service location, plus a help link or plain help text.
 * The constructor only creates empty widgets; setConfSettings must be called next to load values
 * through initValues. That method fills each field from the settings object, falls back to
 * per-provider Preferences values, shows only the fields the settings enable, and records whether
 * any field is shown. hasSettings, isDirty and applySettings all depend on that loaded state. The
 * parent composite is hidden when no field is enabled.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Widgets for a conference connection settings
 * 
 */
public class ConfCallSettings {
	private Text _clientId_txt;
	private Text _clientPasswd_txt;
	private Text _passcode_txt;
	private Combo _serviceLocation_combo;
	/**
	 * Set from the settings in initValues and read when the help link is clicked.
	 */
	private String _settingsHelpURL;
	/**
	 * Null until setConfSettings is called.
	 */
	private ConferenceSettings _confSettings;
	private Label _serviceLocation_label;
	private Label _passcode_label;
	private Label _clientPasswd_label;
	private Label _clientId_label;
	private Link _settingsBlurbLink;
	private Label _settingsBlurbLabel;
	/**
	 * The caller's parent composite; setConfSettings shows or hides this composite as a whole, not
	 * just the inner panel.
	 */
	private Composite _comp;
	/**
	 * Put in front of the label of a field the settings mark as required, giving for example "*
	 * Client ID".
	 */
	private static final String REQ_MARK = "* "; //$NON-NLS-1$
	
	/**
	 * True only after initValues finds at least one enabled field; until then applySettings and
	 * isDirty do nothing.
	 */
	private boolean _hasSettings=false;

	public ConfCallSettings(Composite parent) throws TelephonyServiceException{
		_comp = parent;

		Composite panel = new Composite(parent, SWT.NONE);
		// Two equal columns with the label on the left and its input on the right; the two help
		// rows span both columns.
		panel.setLayout(new GridLayout(2, true));
		GridData panelData = new GridData();
		panelData.grabExcessHorizontalSpace = true;
		panelData.grabExcessVerticalSpace = true;
		panelData.horizontalAlignment = SWT.FILL;
		panelData.verticalAlignment = SWT.FILL;
		panel.setLayoutData(panelData);

    	// TTP Setting Blurb
    	GridData gridData8 = new GridData();
    	gridData8.grabExcessHorizontalSpace = true;
    	gridData8.horizontalAlignment = GridData.FILL;
    	gridData8.horizontalSpan = 2;

    	// The link and the plain help label share this position; initValues shows exactly one of
    	// them.
    	_settingsBlurbLink = new Link(panel,SWT.WRAP);
    	_settingsBlurbLink.setLayoutData(gridData8);


		_settingsBlurbLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The browser is launched later on the UI thread, reading _settingsHelpURL at run
				// time, so it uses the URL from the latest initValues call.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						ExplorerWindow.launchBrowser(_settingsHelpURL,_settingsHelpURL);
					}
				});
			}
		});
    	// TTP Setting Blurb
    	GridData gridData7 = new GridData();
    	gridData7.grabExcessHorizontalSpace = true;
    	gridData7.horizontalAlignment = GridData.FILL;
    	gridData7.horizontalSpan = 2;

    	_settingsBlurbLabel = new Label(panel,SWT.LEFT);
    	_settingsBlurbLabel.setText(Messages.connection_settings_help);
    	_settingsBlurbLabel.setLayoutData(gridData7);



    	// Client ID
    	_clientId_label = new Label(panel,SWT.NONE);
    	GridData gridData2 = new GridData();
    	gridData2.horizontalAlignment = GridData.FILL;
    	gridData2.grabExcessHorizontalSpace = true;
    	_clientId_label.setLayoutData(gridData2);

    	_clientId_txt = new Text(panel,SWT.BORDER);
    	_clientId_txt.setEnabled(true);
    	GridData gridData3 = new GridData();
    	gridData3.horizontalAlignment = GridData.FILL;
    	gridData3.grabExcessHorizontalSpace = true;
    	_clientId_txt.setLayoutData(gridData3);

    	// Client Password
    	_clientPasswd_label = new Label(panel,SWT.NONE);
    	GridData gridData21 = new GridData();
    	gridData21.horizontalAlignment = GridData.FILL;
    	gridData21.grabExcessHorizontalSpace = true;
    	_clientPasswd_label.setLayoutData(gridData21);

    	// SWT.PASSWORD masks the typed characters.
    	_clientPasswd_txt = new Text(panel,SWT.PASSWORD | SWT.BORDER);
    	GridData gridData31 = new GridData();
    	gridData31.horizontalAlignment = GridData.FILL;
    	gridData31.grabExcessHorizontalSpace = true;
    	_clientPasswd_txt.setLayoutData(gridData31);

    	// Passcode
    	_passcode_label = new Label(panel,SWT.NONE);
    	GridData gridData4 = new GridData();
    	gridData4.horizontalAlignment = GridData.FILL;
    	gridData4.grabExcessHorizontalSpace = true;
    	_passcode_label.setLayoutData(gridData4);

    	_passcode_txt = new Text(panel,SWT.BORDER);
    	_passcode_txt.setEnabled(true);
    	GridData gridData5 = new GridData();
    	gridData5.horizontalAlignment = GridData.FILL;
    	gridData5.grabExcessHorizontalSpace = true;
    	_passcode_txt.setLayoutData(gridData5);

    	_serviceLocation_label = new Label(panel,SWT.NONE);
    	GridData gridData6 = new GridData();
    	gridData6.horizontalAlignment = GridData.FILL;
    	_serviceLocation_label.setLayoutData(gridData6);

    	// Read-only, so the user can only pick from the locations initValues loads.
    	_serviceLocation_combo = new Combo(panel,SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);


	}

	public boolean hasSettings(){
		return _hasSettings;
	}

	public void cancel() throws TelephonyServiceException {
	}

	/**
	 * Only enabled fields are copied back. The location is set only when the combo has items and a
	 * selection.
	 */
	public void applySettings(){
		if(hasSettings()){

			if(_confSettings.isClientIdEnabled()){
				_confSettings.setClientId(_clientId_txt.getText());
			}
			if(_confSettings.isClientPasswordEnabled()){
				_confSettings.setClientPassword(_clientPasswd_txt.getText());
			}
			if(_confSettings.isPasscodeEnabled()){
				_confSettings.setPasscode(_passcode_txt.getText());
			}
			if(_serviceLocation_combo.getItemCount()>0 && _serviceLocation_combo.getSelectionIndex()!=-1){
				_confSettings.setServiceLocation(_serviceLocation_combo.getItem(_serviceLocation_combo.getSelectionIndex()));
			}

		}
	}


	void initValues() {
		// Everything is re-enabled first so an earlier disable caused by an unavailable IM service
		// does not carry over to a new settings object.
		_clientId_txt.setEnabled(true);
		_clientPasswd_txt.setEnabled(true);
		_passcode_txt.setEnabled(true);
		_serviceLocation_combo.setEnabled(true);

		_settingsHelpURL = _confSettings.getHelpUrl();
		// Only a null URL falls back to the plain label; an empty URL still shows the link.
		boolean displayHelpUrl = _settingsHelpURL != null;
		String helpUrlLabel = _confSettings.getHelpUrlLabel();

		// An empty or null label from the settings is replaced by the built-in message.
		if(helpUrlLabel == null || helpUrlLabel.length() == 0) {
		    helpUrlLabel = Messages.connection_settings_help_link;
		}
		_settingsBlurbLink.setText(helpUrlLabel);
		setVisibility(_settingsBlurbLink, displayHelpUrl);
		setVisibility(_settingsBlurbLabel, !displayHelpUrl);


		boolean enableClientId = _confSettings.isClientIdEnabled();
		String reqMark1 = _confSettings.isClientIdRequired()?REQ_MARK:"";
		String clientIdLabel = _confSettings.getClientIdLabel();
		
		if(clientIdLabel == null || clientIdLabel.length() == 0) {
		    clientIdLabel = Messages.client_id;
		}
		_clientId_label.setText(reqMark1+clientIdLabel);
		// The value comes from the settings, then from the provider's saved preference, then from
		// an empty string.
		_clientId_txt.setText(getClientId());
		setVisibility(_clientId_label, enableClientId);
		setVisibility(_clientId_txt,   enableClientId);

		boolean enableClientPassword = _confSettings.isClientPasswordEnabled();
		String reqMark2 = _confSettings.isClientPasswordRequired()?REQ_MARK:"";
		String clientPasswordLabel = _confSettings.getClientPasswordLabel();

		if(clientPasswordLabel == null || clientPasswordLabel.length() == 0) {
		    clientPasswordLabel = Messages.client_password;
		}
		_clientPasswd_label.setText(reqMark2+clientPasswordLabel);
		_clientPasswd_txt.setText(getClientPassword());
		setVisibility(_clientPasswd_txt,   enableClientPassword);
		setVisibility(_clientPasswd_label, enableClientPassword);

		boolean enablePasscode = _confSettings.isPasscodeEnabled();
		String reqMark3 = _confSettings.isPasscodeRequired()?REQ_MARK:"";
		String passcodeLabel = _confSettings.getPasscodeLabel();

		if(passcodeLabel == null || passcodeLabel.length() == 0) {
		    passcodeLabel = Messages.passcode;
		}
		_passcode_label.setText(reqMark3+passcodeLabel);
		_passcode_txt.setText(getPasscode());
		setVisibility(_passcode_txt,   enablePasscode);
		setVisibility(_passcode_label, enablePasscode);

		String[] locations = _confSettings.getServiceLocations();
		// A null or empty location array hides the location row.
		boolean enableLocations = false;
		if (locations != null) {
			enableLocations = locations.length > 0;
		}
		String serviceLocationsLabel = _confSettings.getServiceLocationsLabel();
		if(serviceLocationsLabel == null || serviceLocationsLabel.length() == 0) {
			serviceLocationsLabel = Messages.service_locations;
		}
		_serviceLocation_label.setText(serviceLocationsLabel);
		// Items are cleared first so locations from an earlier settings object do not remain.
		_serviceLocation_combo.removeAll();
		if (enableLocations) {
			_serviceLocation_combo.setItems(locations);
			// Selects the first item when there is no location or the location is not in the list.
			// Example: with items {"A","B"}, a location of "B" selects index 1 and "C" selects
			// index 0.
			if(getServiceLocation().trim().equals("") || _confSettings.getServiceLocation()==null || _serviceLocation_combo.indexOf(_confSettings.getServiceLocation())==-1){ //$NON-NLS-1$
				_serviceLocation_combo.select(0);
			} else {
				_serviceLocation_combo.select(_serviceLocation_combo.indexOf(_confSettings.getServiceLocation()));
			}
			// Whether the location can be changed is a per-provider preference.
			boolean editable = Preferences.isServiceLocationEditable(_confSettings.getServiceProviderId());
			_serviceLocation_combo.setEnabled(editable);
		}
		setVisibility(_serviceLocation_label, enableLocations);
		setVisibility(_serviceLocation_combo, enableLocations);

		// With no IM service, every input is disabled, overriding the per-provider editability set
		// above.
		if (!CommunityAdapter.isImServiceAvailable())
		{
			_clientId_txt.setEnabled(false);
			_clientPasswd_txt.setEnabled(false);
			_passcode_txt.setEnabled(false);
			_serviceLocation_combo.setEnabled(false);
		}

		// Show the conference connection section if any of these is present
		_hasSettings = enableClientId || enableClientPassword || enablePasscode || enableLocations;
	}

	/**
	 * The settings value wins; an empty or null one falls back to the provider's stored
	 * preference, and a missing one becomes "".
	 */
	private String getServiceLocation(){
		String serviceLocation = _confSettings.getServiceLocation();
		if (serviceLocation == null || serviceLocation.length() == 0) {
			serviceLocation = Preferences.getServiceLocation(_confSettings.getServiceProviderId());
		}
		return getNonNullValue(serviceLocation);
	}

	private String getPasscode(){
		String passcode = _confSettings.getPasscode();
		if (passcode == null || passcode.length() == 0) {
			passcode = Preferences.getPasscode(_confSettings.getServiceProviderId());
		}
		return getNonNullValue(passcode);
	}

	private String getClientPassword(){
		String clientPasswd = _confSettings.getClientPassword();
		if (clientPasswd == null || clientPasswd.length() == 0) {
			clientPasswd = Preferences.getClientPassword(_confSettings.getServiceProviderId());
		}
		return getNonNullValue(clientPasswd);
	}

	private String getClientId(){
		String clientId = _confSettings.getClientId();
		if (clientId == null || clientId.length() == 0) {
			clientId = Preferences.getClientID(_confSettings.getServiceProviderId());
		}
		return getNonNullValue(clientId);
	}

	private String getNonNullValue(String value) {
		return value == null ? "" : value; //$NON-NLS-1$
	}

	/**
	 * Text fields are compared with the same getter values initValues displayed, so an untouched
	 * field is not dirty even when it shows a preference fallback. A location counts as changed
	 * only when the settings hold one and the selected item differs, for example "A" stored and
	 * "B" selected.
	 */
	boolean isDirty(){
		if(hasSettings()){
			if(_confSettings.isClientIdEnabled() && !_clientId_txt.getText().equals(getClientId())){
				return true;
			}
			if(_confSettings.isClientPasswordEnabled() && !_clientPasswd_txt.getText().equals(getClientPassword())){
				return true;
			}
			if(_confSettings.isPasscodeEnabled() && !_passcode_txt.getText().equals(getPasscode())){
				return true;
			}
			if(_confSettings.getServiceLocations()!=null && _confSettings.getServiceLocations().length>0 && _confSettings.getServiceLocation()!=null && _serviceLocation_combo.getSelectionIndex()!=-1 &&
					!_confSettings.getServiceLocation().equals(_serviceLocation_combo.getItem(_serviceLocation_combo.getSelectionIndex())) ){
				return true;
			}
		}
		return false;
	}
	
    public ConferenceSettings getConfSettings(){
    	return _confSettings;
    }

	/**
	 * Loads new settings, rebuilds every field, then re-lays out the parent so visibility changes
	 * take effect.
	 */
	public void setConfSettings(ConferenceSettings settings) {
		_confSettings=settings;
		initValues();
		setVisibility(_comp, hasSettings());
		_comp.layout();
	}

	/**
	 * Setting exclude removes a hidden control from the grid so it leaves no gap; a control
	 * without GridData is only hidden.
	 */
	private void setVisibility(Control widget, boolean isVisible) {
	    widget.setVisible(isVisible);
	    GridData gridData = (GridData)widget.getLayoutData();
	    if (gridData != null) {
	        gridData.exclude = !isVisible;
	    }

	}
}
