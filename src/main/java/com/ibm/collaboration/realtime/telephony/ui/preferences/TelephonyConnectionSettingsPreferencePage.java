/*
 * Builds a preference page where the user picks audio and video call action providers and manages
 * conferencing solutions: external service providers, the internal conferencing provider, and
 * manual dial-in accounts held by the meeting conference settings manager. createContents creates
 * the widgets and wraps each available solution in a ConfServiceDescriptor, which becomes a table
 * row. It also registers every switchable control in allControls and in one per-type list.
 * processTableSelection then shows the list that matches the selected row and hides and excludes
 * everything else. Text listeners write edits into the selected descriptor. saveSettings persists
 * them, and the descriptor's lcs state decides whether the call-in record is updated, created or
 * deleted.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.capability.Capability;
import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.InvalidConfigurationException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.provider.CallInInfo;
import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.internal.provider.MeetingCallInInfo;
import com.ibm.collaboration.realtime.telephony.internal.provider.MeetingConferenceSettingsManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Also implements IShellProvider. The getShell inherited from the page parents the save and remove
 * confirmation dialogs opened by the listeners.
 */
public class TelephonyConnectionSettingsPreferencePage extends PreferencePage 
	implements IWorkbenchPreferencePage, IShellProvider {

	/**
	 * The logger takes the package name, not the class name, so all classes in the package share
	 * its level settings.
	 */
	private final static Logger logger = 
		Logger.getLogger(TelephonyConnectionSettingsPreferencePage.class.getPackage().getName());

    /**
     * The page id is the fully qualified class name.
     */
    public static final String PREF_PAGE_ID = TelephonyConnectionSettingsPreferencePage.class
            .getName();

    /**
     * Kept from createContents so processTableSelection can lay out the page's parent and
     * grandparent again after controls are shown or hidden.
     */
    private Composite parent = null;
	private ScrolledPage scrolledPage;
	private Composite body;
	
	/**
	 * The viewer's input is a List of ConfServiceDescriptor. Its content provider shows only
	 * ACTIVE and NEW descriptors, so removed or archived entries vanish on the next setInput.
	 */
	private TableViewer confSolutionTable;
	private Button removeAccountButton;
	private Button newAccountButton;
	/**
	 * Sits inside the call-in group and is enabled only while the account title holds non-blank
	 * text.
	 */
	private Button saveCIEditsButton;
	/**
	 * Created only when an external provider supplies conference settings, so it stays null
	 * otherwise and every use checks for that.
	 */
	private Button saveExtEditsButton;
    /**
     * Exists only when meetingsPopulated is true. Its enabling follows the
     * MeetingServerConfInfoSynchronized preference.
     */
    private Button updateServerButton;
	
	private Text callInAccountTitleText;
	private Label callInAccountTitleLabel;
	private Label callInInformationLabel;
	private Text callInInformationText;
	private Group callIn_group;
	/**
	 * Stays null unless an external provider supplied conference settings and construction
	 * succeeded. saveSettings, isDirty and processTableSelection all check for null.
	 */
	private ConfOptions confOptions = null;
	private ConfCallSettings confCallSettings = null;
	
	/**
	 * Every control whose visibility processTableSelection manages. A registered control not in
	 * the current enable list is hidden and excluded from the grid, so each one must carry
	 * GridData layout data.
	 */
	private final List<Control> allControls = new ArrayList<Control>();
	/**
	 * Controls shown when a manual dial-in account is selected or being added: the whole call-in
	 * group including title field and its Save button.
	 */
	private final List<Control> manualDialControls = new ArrayList<Control>();
	/**
	 * This list is static, so all instances of the page share it. The sti branch of
	 * processTableSelection leaves saveExtEditsButton out of the controls it shows.
	 */
	private static List<Control> extSvcControls = new ArrayList<Control>();
	private static boolean forceFocusOnConnectionSettings = false;
	/**
	 * Holds the two internal-provider messages, shown only when the internal provider's row is
	 * selected.
	 */
	private final List<Control> intStavControls = new ArrayList<Control>();
	
	// hold on to the container for full page reflows
	private Composite container;
    /**
     * Working list of descriptors. New manual accounts are appended here, and it is rebuilt by
     * createInitialDescriptors after saves. The table input is sometimes a snapshot copy of it,
     * sometimes the list itself.
     */
    List<ConfServiceDescriptor> conferenceServices;
	/**
	 * The descriptor the detail controls currently reflect. It is not cleared when the table
	 * selection goes empty, so text listeners keep writing into the last shown descriptor.
	 */
	private ConfServiceDescriptor _selectedConfService;
	/**
	 * True from pressing New until a save, reset or initializeContents. While set,
	 * processTableSelection ignores the table selection and the table listener does nothing.
	 */
	private boolean addingNewConference = false;
	/**
	 * Result of isMeetingServerListPopulated. It decides whether the New, Remove and Update
	 * buttons are created, so every access to them is guarded by this flag.
	 */
	private boolean meetingsPopulated = false;
	/**
	 * Width hint in pixels for the solutions table.
	 */
	private static int TABLE_WIDTH_HINT = 360;
	
	/**
	 * Set through setFocusOnConnectionSettings and consumed by the next processTableSelection,
	 * which selects the row whose descriptor id matches and then clears the request.
	 */
	private static String focusOnProviderId = "";
	
	private Composite callTypeContainer;
	private Label videoActionLabel;
	private Label callActionLabel;
	private Combo callActionProviderCombo;
	private Combo videoCallActionProviderCombo;
    /**
     * Provider Properties in the same order as the video combo items, so a combo index maps
     * directly to a list entry.
     */
    private ArrayList<Properties> videoCallActionChoices;
    private ArrayList<Properties> callActionChoices;
    
    /**
     * Index into callActionChoices of the audio provider shown in the combo. saveSettings reads
     * its ServiceProviderId.
     */
    private int callActionChoice = 0;
    private int videoCallActionChoice = 0;
    
    /**
     * Combo indexes as first built or last saved. reset selects these again to undo an unsaved
     * provider change.
     */
    private int initialCallActionChoice;
    private int initialVideoCallActionChoice;
    /**
     * Set by either combo listener. It makes isDirty true and makes saveSettings write both
     * provider ids.
     */
    private boolean callActionsChanged = false;

    private Group confOptionsGroup;
	private Group confCallSettingsGroup;

	enum ConfType {
		STAV_INTERNAL,
		EXT_SVC_PROVIDER,
		MANUAL_DIAL
	}
	
	/**
	 * These are the states a ConfServiceDescriptor can have. The states are
	 * set by the UI events. Any ConfServiceDescriptor can also be in an 
	 * ACTIVE or ARCHIVED state.
	 * From these states the a minimal number of transitions can happen:
	 * 
	 * 			VALID TRANSITIONS
	 * 
	 * 		ACTIVE  --> REMOVED
	 * 		NEW     --> NEW_REMOVED
	 * 		REMOVED --> ACTIVE
	 * 		REMOVED --> ARCHIVED
	 * 		NEW_REMOVED --> ARCHIVED
	 * 
	 * 		IMPOSSIBLE STATE
	 * 
	 * 	    NEW --> REMOVED
	 * 
	 * A NEW ConferenceServiceDescriptor is ADDED when a new manual dialin
	 * account is added.
	 */
	enum LifeCycleState {
		/*
		 * Default state
		 */
		ACTIVE,     
		/*
		 * The ConferenceServiceDescriptor is newly created, there is no 
		 * Call In Information. An Active state is appropriate in this case.
		 */
		NEW,
		/*
		 * The ConferenceServiceDescriptor is removed. The state change to a Active
		 * state need to be undone or the state should be switched to 
		 * Archived
		 */
		REMOVED,
		/*
		 * The ConferenceServiceDescriptor is newly created and has been marked
		 * for removal. A valid transition is to switch to Archived.
		 */
		NEW_REMOVED,
		/*
		 * The ConferenceServiceDescriptor refers to call-in information
		 * that is no longer active.
		 */
		ARCHIVED};
	
	/**
     * Default constructor for TelephonyConnectionSettingsPreferencePage.
     * 
     */
	public TelephonyConnectionSettingsPreferencePage() {
	}

	/**
	 * Builds the page top to bottom: call action combos, solution table, internal-provider notes,
	 * call-in group, and, if an external provider has conference settings, the connection
	 * settings, options and external Save button. Listeners are attached only after every control
	 * is registered in its lists, because processTableSelection walks those lists. The last call
	 * runs processTableSelection with no row selected, which hides every registered control.
	 */
	@Override
	protected Control createContents(final Composite parent) {
		this.parent = parent;

		// start by any possible conferencing configured
		conferenceServices = createInitialDescriptors();
		// Ends up holding the conference settings of the first non-internal provider found. When
		// it stays null, none of the external settings widgets or the external Save button are
		// created.
		ConferenceSettings confSettings = null;
		
		scrolledPage = new ScrolledPage(parent);
		body = scrolledPage.getBody();
		
		// create container for buttons and selection controls
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		body.setLayout(mainLayout);
		
		// create container for containers
		Composite contentControl = null;
		contentControl = new Composite(body, SWT.NONE);
		container = contentControl;
		contentControl.setBackground(parent.getBackground());
		contentControl.setLayout(new GridLayout());
		GridData groupGridData = new GridData(GridData.FILL_BOTH);
		contentControl.setLayoutData(groupGridData);
		
		createCallActionControls(contentControl);		
		// create list of conferencing solutions
		createConfServicesControls(contentControl);
	
		// These notes go into both allControls and intStavControls, so they appear only while the
		// internal provider's row is selected.
		if (ServiceProviderUtil.isInternalConferencingProviderAvailable()) {
			// create "not available" message for call-in only solution
			Label notAvailableMessage = new Label(contentControl, SWT.WRAP);
			notAvailableMessage.setText(Messages.connection_settings_ci_not_available);
			notAvailableMessage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
			
			// create "participant company only" message for call-in only solution
			Label particCompMessage = new Label(contentControl, SWT.WRAP);
			particCompMessage.setText(Messages.connection_settings_part_comp_only);
			particCompMessage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
			
			allControls.addAll(Arrays.asList(new Control[] { notAvailableMessage, particCompMessage }));
			intStavControls.addAll(Arrays.asList(new Control[] { notAvailableMessage, particCompMessage }));
		}
		
		// Keeps the first qualifying provider's settings and breaks at the next one. For example,
		// providers [A, B] give A's settings and the loop stops at B.
		List<ServiceProvider> providers = getAvailableExternalProviders();
		
		if (!providers.isEmpty()) {
			// there is at least one external service provider available; configure manual call in information
			for (ServiceProvider provider: providers) {
				if (!ServiceProviderUtil.isInternalConferencingProvider(provider.getId())) {
					// assume that non internal conferencing provider is always the additional provider
					if (confSettings == null) {
						// take the first one found
						confSettings = provider.getConferenceSettings();
					} else {
						// we have already IConferenceSettings from one provider; ignore anything else
						break;
					}
				}
			}
		}
		// The call-in group is always created. With null settings its section label falls back to
		// the default message.
		createCallInInfoControls(contentControl, confSettings);
		
		if (confSettings != null) {
            confCallSettingsGroup = new Group(contentControl, SWT.NONE);
			confCallSettingsGroup.setText(Messages.connection_settings);
			confCallSettingsGroup.setLayout(new GridLayout());
			confCallSettingsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			try {
	
				// The group is registered in allControls and extSvcControls only if construction
				// and setConfSettings both succeed. After a TelephonyServiceException the group
				// stays on the page outside the visibility lists.
				confCallSettings = new ConfCallSettings(confCallSettingsGroup);
				confCallSettings.setConfSettings(confSettings);
				allControls.add(confCallSettingsGroup);
				extSvcControls.add(confCallSettingsGroup);
				// Focus goes to the settings group only when the provider actually has connection
				// settings to edit.
				if (confCallSettings.hasSettings()) {
					confCallSettingsGroup.forceFocus();
				}	
			} catch (TelephonyServiceException e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}

			confOptionsGroup = new Group(contentControl, SWT.NONE);
			confOptionsGroup.setText(Messages.conf_options);
			confOptionsGroup.setLayout(new GridLayout());
			confOptionsGroup.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			try {
				// Catches Throwable, so any failure while building the options widgets is logged
				// and the page still opens without this group in the visibility lists.
				confOptions = new ConfOptions(confOptionsGroup);
				confOptions.setConfSettings(confSettings);
				allControls.add(confOptionsGroup);
				extSvcControls.add(confOptionsGroup);
			} catch (Throwable e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
			// Added to extSvcControls so it shows for external providers. The sti branch of
			// processTableSelection removes it again for that row.
			saveExtEditsButton = new Button(contentControl, SWT.PUSH);
			saveExtEditsButton.setText(Messages.connection_settings_save);
			GridData extEditButtonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			saveExtEditsButton.setLayoutData(extEditButtonGridData);
			allControls.add(saveExtEditsButton);
			extSvcControls.add(saveExtEditsButton);
		}
			
		// Listeners need the New, Remove and Update buttons created by createConfServicesControls
		// and the possibly null saveExtEditsButton.
		createSelectionListeners(contentControl, confSolutionTable.getTable());
		initializeContents();

		// No row is selected here, so the enable list is empty and every registered control is
		// hidden until the user picks a row.
		processTableSelection(contentControl, confSolutionTable.getTable());

		// Returns the scrolled wrapper so the whole page scrolls when shown groups exceed the
		// dialog size.
		return scrolledPage;
	}
	
	/**
	 * Creates the audio and video call action provider selection, if any
	 * provider other than the internal A/V one is available.
	 */
	private void createCallActionControls(Composite container) {
		// Audio counts as supported when voice chat is allowed or SUT audio is available, and
		// video likewise. If none of audio, video or telephony is supported, no combos are built
		// and both choice lists stay null.
		boolean audioSupported = (CommunityAdapter.isAllowVoiceChat() || CommunityAdapter.isSUTAudioAvailable());
		boolean videoSupported = (CommunityAdapter.isAllowVideoChat() || CommunityAdapter.isSUTVideoAvailable());
		boolean telephonySupported = CommunityAdapter.isAllowTelephony();

		if (!audioSupported && !videoSupported && !telephonySupported) {
			if(logger.isLoggable(Level.FINER)){
				logger.finer("Policy does not allow for voice/video/telephony");
			}
			return;
		}
		
		// Provider Properties keyed by provider id. The sti service entry is looked up by its id.
		Map<String,Properties>  serviceProviderMap = TelephonyUtil.getAllServiceProviderProperties();
		Properties sutConferenceService = serviceProviderMap.get("com.ibm.collaboration.realtime.telephony.sti.service");
		
		callActionChoices = new ArrayList<Properties>();
		videoCallActionChoices = new ArrayList<Properties>();
		boolean haveExternalCallActionProviders = false;

		// audio providers
		if (CommunityAdapter.isSUTEnabled() && sutConferenceService != null) {
			// With SUT enabled and sti properties present, the sti service is the only audio
			// choice at index 0 and counts as an external provider.
			callActionChoices.add(sutConferenceService);
			callActionChoice = 0;
			haveExternalCallActionProviders = true;
		} else {
			// Otherwise every audio provider id becomes a choice, and the current provider's
			// position becomes the selected index. For example, ids [internal, X] with current X
			// give choice 1, and X sets the external flag.
			String currentAudioServiceProvider = ServiceProviderUtil.getAudioServiceProviderId(null);
			String[] audioProviderIds = ServiceProviderUtil.getAudioServiceProviderIds();
			for(String audioProviderId : audioProviderIds) {
				Properties prop = serviceProviderMap.get(audioProviderId);
				callActionChoices.add(prop);
				if(audioProviderId.equals(currentAudioServiceProvider)) {
					callActionChoice = callActionChoices.indexOf(prop);
				}
				if(!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(audioProviderId)) {
					haveExternalCallActionProviders = true;
				}
			}
		}
		
		// video providers
		String[] videoProviderIds = ServiceProviderUtil.getVideoServiceProviderIds();
		// Video choices are collected the same way. Any id other than the internal conference
		// service id marks an external video provider as available.
		String currentVideoServiceProvider = ServiceProviderUtil.getVideoServiceProviderId(null);
		boolean haveExternalVideoActionProviders = false;
		for(String videoProviderId : videoProviderIds) {
			Properties prop = serviceProviderMap.get(videoProviderId);
			videoCallActionChoices.add(prop);
			if(videoProviderId.equals(currentVideoServiceProvider)) {
				videoCallActionChoice = videoCallActionChoices.indexOf(prop);
			}
			if(!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(videoProviderId)) {
				haveExternalVideoActionProviders = true;
			}
		}

		// When every listed provider is the internal one, no combos are shown. The choice lists
		// are still non-null, just not rendered.
		if (!haveExternalCallActionProviders && !haveExternalVideoActionProviders) {
			// only action provider is sametime meetings
			logger.finer("Only service provider is internal A/V");
			return;
		}
		
		// Two-column grid: the prompt label spans both columns, then each row pairs a label with
		// its combo.
		callTypeContainer = new Composite(container, SWT.NONE);
		GridLayout contentLayout = new GridLayout();
		contentLayout.marginHeight = 10;
		contentLayout.marginWidth = 0;
		contentLayout.numColumns = 2;
		callTypeContainer.setLayout(contentLayout);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		callTypeContainer.setLayoutData(layoutData);

		Label label = new Label(callTypeContainer, SWT.NONE | SWT.LEFT);
		label.setText(Messages.connection_settings_call_type_service_provider_prompt);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);

		// show audio settings if user role allows for audio communication
		if(!callActionChoices.isEmpty()) {
			callActionLabel = new Label(callTypeContainer, SWT.NONE | SWT.LEFT);
			callActionLabel.setText(Messages.connection_settings_call_action_service_provider_label);
			callActionProviderCombo = new Combo(callTypeContainer, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
			data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			data.widthHint = 240;
			callActionProviderCombo.setLayoutData(data);
	
			// The display name is ConferenceServiceName, or the id when that property is absent.
			// The internal service id maps to its localized label, and a name equal to the id maps
			// to the generic external label.
			for(Properties prop : callActionChoices) {
				String provId = prop.getProperty("ServiceProviderId");
				String provName = prop.getProperty("ConferenceServiceName", provId);
				
				// update name with localized value
				if(provName.equals("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService")) {
					provName = Messages.sametime_av_conferencing_label;
				} else if(provId.equals(provName)) {
					provName = Messages.external_av_conferencing_label;
				}
				callActionProviderCombo.add(provName);
			}
			
			// The combo is locked unless the preference allows user control and SUT is disabled.
			// For example, preference enabled with SUT on still gives isLocked true.
			boolean isLocked = !(Preferences.isCallActionProviderEnabled() && !PlatformUtil.isSutEnabled());
			
			// User control of the call action provider requires the preference
			// to allow it and SUT to be disabled.
			if (isLocked) {
				callActionProviderCombo.setEnabled(false);
			}
	
			// Selects the current provider and remembers that index as the value reset returns to.
			callActionProviderCombo.select(callActionChoice);
			initialCallActionChoice = callActionChoice;
			// The listener only records the index and marks a change. Nothing is persisted until
			// saveSettings runs.
			callActionProviderCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					callActionChoice = callActionProviderCombo.getSelectionIndex();
					callActionsChanged = true;
				}
			});
		}
		if (!videoCallActionChoices.isEmpty())  {
			videoActionLabel = new Label(callTypeContainer, SWT.NONE | SWT.LEFT);
			videoActionLabel.setText(Messages.connection_settings_video_call_action_service_provider_label);
			videoCallActionProviderCombo = new Combo(callTypeContainer, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
			data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			data.widthHint = 240;
			videoCallActionProviderCombo.setLayoutData(data);
			
			// add list of video providers
			for(Properties prop : videoCallActionChoices) {
				// Video names only map the internal service id to its label. A provider without a
				// name property is listed under its id, with no generic fallback as in the audio
				// list.
				String provId = prop.getProperty("ServiceProviderId");
				String provName = prop.getProperty("ConferenceServiceName", provId);
				// update name with localized value
				if(provName.equals("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService")) {
					provName = Messages.sametime_av_conferencing_label;
				} 
				videoCallActionProviderCombo.add(provName);
			}
			
			// Video locking depends only on the video preference, not on SUT.
			boolean isLocked = !Preferences.isVideoActionProviderEnabled();
			if (isLocked) {
				videoCallActionProviderCombo.setEnabled(false);
			}
			videoCallActionProviderCombo.select(videoCallActionChoice);
			initialVideoCallActionChoice = videoCallActionChoice;
			videoCallActionProviderCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					videoCallActionChoice = videoCallActionProviderCombo.getSelectionIndex();
					callActionsChanged = true;
				}
			});
		}
	}

    /**
	 * Creates the table of conferencing solutions and, when meeting servers
	 * are available, the account management buttons.
	 */
	private void createConfServicesControls(final Composite parent) {
		// A four-column group: the table spans all four columns, and below it New, Remove, Update
		// and a filler share one row.
		int width = GridData.FILL_HORIZONTAL;
		int style = SWT.NONE;
		
		 Group contentControl = 
	        new Group(parent, style);
	        contentControl.setText(Messages.connection_settings_conference_solution);
	    GridLayout contentLayout = new GridLayout();
	    contentLayout.marginHeight = 10;
	    contentLayout.marginWidth = 10;
	    contentLayout.numColumns = 4;
	    contentControl.setLayout(contentLayout);
	    GridData layoutData = new GridData(width);
	    contentControl.setLayoutData(layoutData);      

	    // FULL_SELECTION highlights the whole row, so either column can be clicked to select a
	    // descriptor.
	    confSolutionTable = new TableViewer(contentControl, SWT.BORDER	| SWT.FULL_SELECTION);
	    GridData tableGridData = new GridData(width);
	    tableGridData.horizontalSpan = 4;
	    tableGridData.heightHint = 120;
	    tableGridData.widthHint = TABLE_WIDTH_HINT;
	    Table table = confSolutionTable.getTable();
	    table.setLayoutData(tableGridData);

	    confSolutionTable.setColumnProperties(new String[] {
	        Messages.connection_settings_conference_solution,
	        Messages.connection_settings_integration_level, });
	    
	    TableLayout tl = new TableLayout();
	    
	    // Two columns with weight 50 each split the table width evenly and can be resized.
	    tl.addColumnData(new ColumnWeightData(50,true));
	    tl.addColumnData(new ColumnWeightData(50,true));
	    table.setLayout(tl);
	    
	    TableColumn tc1 = new TableColumn(table, SWT.LEFT);
	    tc1.setText(Messages.connection_service_provider);
	    
	    TableColumn tc2 = new TableColumn(table, SWT.LEFT);
	    tc2.setText(Messages.connection_settings_integration_level);
	    
	    table.setHeaderVisible(true);
	    
	    // Setup label provider
	    confSolutionTable.setLabelProvider(new ConfServiceTableLabelProvider());
	    
	    // Populate table with content
	    confSolutionTable.setContentProvider(new ConfServiceStructuredContentProvider());

	    // The input is a snapshot copy of conferenceServices. Descriptors appended to
	    // conferenceServices later are not in it, though lcs changes on shared descriptors show
	    // once the viewer is refreshed.
	    confSolutionTable.setInput(newconferenceServiceObject());
	    
		// New / Remove / Update buttons, only when meeting servers are available
		meetingsPopulated = isMeetingServerListPopulated();
		// The account buttons exist only when the meeting capability check passes.
		if(meetingsPopulated) {
			newAccountButton = new Button(contentControl, SWT.NONE);
			newAccountButton.setText(Messages.connection_settings_new_conference_provider);
		
			removeAccountButton = new Button(contentControl, SWT.NONE);
			removeAccountButton.setText(Messages.connection_settings_remove_conference_provider);
			// Remove starts disabled. processTableSelection enables it only for manual dial-in
			// rows.
			removeAccountButton.setEnabled(false);
		
			updateServerButton = new Button(contentControl, SWT.NONE);
			updateServerButton.setText(Messages.connection_settings_update_server);
			// Update is enabled only while the preference says meeting server conference info is
			// not synchronized.
			updateServerButton.setEnabled(!Preferences.isMeetingServerConfInfoSynchronized());
			
			// A 135 by 10 pixel filler takes the fourth column so the three buttons stay
			// left-aligned.
			Composite filler = new Composite(contentControl, SWT.NONE);
			GridData gdFiller = new GridData();
			gdFiller.widthHint = 135;
			gdFiller.heightHint = 10;
			filler.setLayoutData(gdFiller);
	   } 
		
	}

    /**
     * Returns true when any capability matches the meeting plugin id, has id instantmeeting-rich
     * and has value "true". The scan runs to the end even after a match, and the result is logged
     * at FINE.
     */
    boolean isMeetingServerListPopulated() {
    	boolean listPopulated = false;
    	
		List<Capability> capabilities = CapabilityUtil.getCapabilities();
		for (Capability cap : capabilities) {
			if ("com.ibm.sametime.stmeeting".equals(cap.getPluginId())
                && "instantmeeting-rich".equals(cap.getId())
                && "true".equals(cap.getValue())) {
				
				listPopulated = true;
			}  
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("isMeetingServerListPopulated is returning "+listPopulated);
		}
		return listPopulated;    	
    }
	
	private void createCallInInfoControls(final Composite parent, ConferenceSettings confSettings) {
		// The group uses a two-column inner grid of label and field. The vertical indent of 15
		// separates it from the table group above.
		callIn_group = new Group(parent, SWT.NONE);
		callIn_group.setText(SwtUtils.removeMnemonic(Messages.manual_dial_conference_info));
		GridData callInGroupData = new GridData(GridData.FILL_HORIZONTAL);
		callInGroupData.horizontalSpan = 2;
		callInGroupData.verticalIndent = 15;
		callIn_group.setLayoutData(callInGroupData);
		callIn_group.setLayout(new GridLayout(2, false));	
		
		callInAccountTitleLabel = new Label(callIn_group, SWT.LEFT);
		callInAccountTitleLabel.setText(Messages.manual_dial_account_label);
		GridData callInAccountTitleLabelGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		callInAccountTitleLabel.setLayoutData(callInAccountTitleLabelGridData);
			
		callInAccountTitleText = new Text(callIn_group, SWT.BORDER);
		GridData callInAccountTitleTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		callInAccountTitleText.setLayoutData(callInAccountTitleTextGridData);
		
		callInInformationLabel = new Label(callIn_group, SWT.LEFT);
		String manualConferenceInfo = null;		
		if (confSettings != null) {
			Properties props = confSettings.getConferenceSettingsProperties();
			// The section label comes from the provider's CallInformationSectionLabel property,
			// with the default call-in message as fallback when the property is absent.
			manualConferenceInfo = props.getProperty("CallInformationSectionLabel", Messages.call_in_information);
		}
		// Covers the case of no external conference settings at all, where the lookup above never
		// ran.
		if (manualConferenceInfo == null) {
			manualConferenceInfo = Messages.call_in_information;
		}
		callInInformationLabel.setText(manualConferenceInfo);
		GridData callInInformationLabelGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		callInInformationLabel.setLayoutData(callInInformationLabelGridData);
	
		callInInformationText = new Text(callIn_group, SWT.V_SCROLL | SWT.WRAP | SWT.BORDER | SWT.MULTI);
		GridData callInInformationTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		callInInformationTextGridData.widthHint = 250;
		callInInformationTextGridData.grabExcessVerticalSpace = false;
		callInInformationTextGridData.heightHint = 100;
		
		callInInformationText.setLayoutData(callInInformationTextGridData);
	
		// let tab keys move the focus out of the multi-line text
		callInInformationText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					e.doit = true;					
				}
			}
		});
		
		// The Save button spans both columns so it sits right-aligned under the text fields.
		saveCIEditsButton = new Button(callIn_group, SWT.PUSH);
		saveCIEditsButton.setText(Messages.connection_settings_save);
		GridData saveAccountInfoButtonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		saveAccountInfoButtonGridData.horizontalSpan = 2;
		saveCIEditsButton.setLayoutData(saveAccountInfoButtonGridData);
		
		// All six controls are in allControls and manualDialControls. Only the group, the info
		// label and the info text are in extSvcControls, so external rows hide the account title
		// and this Save button while keeping the call-in text visible.
		allControls.addAll(Arrays.asList(new Control[] { callIn_group, callInAccountTitleLabel,
			callInAccountTitleText, callInInformationLabel, callInInformationText, saveCIEditsButton }));
		extSvcControls.addAll(Arrays.asList(new Control[] { callIn_group, callInInformationLabel,
				callInInformationText }));
		manualDialControls.addAll(Arrays.asList(new Control[] { callIn_group, callInAccountTitleLabel,
			callInAccountTitleText, callInInformationLabel, callInInformationText, saveCIEditsButton }));		
	}
	
	/**
	 * Fills the detail controls from the selected descriptor, or from the pending new one while
	 * adding, then shows that descriptor type's control list and hides the complement. It sets the
	 * New and Remove button states and lays the page out again. Every selection change, save and
	 * reset ends here.
	 */
	private void processTableSelection(Composite container, Table table) {
		// evaluate which conf service is selected and configure the GUI buttons and display
		if(focusOnProviderId != null && focusOnProviderId.length() > 0) {
			// The focus request is cleared whether or not a matching row is found, so it applies
			// to one call only.
			TableItem[] items = table.getItems();
			if(items != null) {
				for(TableItem item : items) {
					if(item != null && item.getData() != null && item.getData() instanceof ConfServiceDescriptor) {
						ConfServiceDescriptor descriptor = (ConfServiceDescriptor) item.getData();
						if(focusOnProviderId.equals(descriptor.id)) {	
							table.setSelection(item);
							focusOnProviderId = null;
							break;
						}
					}
				}
				if(focusOnProviderId != null) {
					focusOnProviderId = null;
				}
			}
		}
		
		// While adding, the table selection is ignored and _selectedConfService keeps the new
		// descriptor set by the New button.
		Object selObj = addingNewConference ? null : confSolutionTable.getElementAt(table.getSelectionIndex());
		ConfServiceDescriptor newSelConfService = (ConfServiceDescriptor)selObj;
		ArrayList<Control> toEnableControls = new ArrayList<Control>();
		boolean removeButtonState = false;
		// conference service type and selection...
		
		if (newSelConfService == null && !addingNewConference) {
			// no selection... (not while adding new ConfSvs)
			if(meetingsPopulated) {
				// With nothing selected the enable list stays empty, so all registered detail
				// controls are hidden and only New stays usable.
				newAccountButton.setEnabled(true);
			}
		} else {
			// an entry is selected...
			if (!addingNewConference) {
				// Either a hilighted entry or dehilighted - update info
				_selectedConfService = newSelConfService;
				// update additional information contents
				ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
						.getProviderByUniqueId(_selectedConfService.serviceProviderUniqueId);
				// Looks up the provider by the descriptor's unique id. If no provider or settings
				// are found, the section label reverts to the default message.
				String label = null;
				if(provider != null && provider.getConferenceSettings() != null) {
					Properties props = provider.getConferenceSettings().getConferenceSettingsProperties();
					label = props.getProperty("CallInformationSectionLabel", Messages.call_in_information);
				}
				if(label == null) {
					label = Messages.call_in_information;
				}
				callInInformationLabel.setText(label);
			}			
			// Branch order matters: internal first, then manual, then the sti id, then generic
			// external. The sti row therefore always takes its own read-only path.
			if (_selectedConfService.isInternalProvider()) {
				toEnableControls.addAll(intStavControls);
		
			} else if (_selectedConfService.isManualConfService()) {
				// Manual accounts can be removed. Their title and text fields are filled from the
				// descriptor, and Preferences.isCallInInfoEditable can disable the text per
				// account id.
				removeButtonState = true;
				callInAccountTitleText.setText(_selectedConfService.label);
				callInInformationText.setText(_selectedConfService.callInInfoText);
				callInInformationText.setEditable(true);
				callInInformationText.setEnabled(Preferences.isCallInInfoEditable(_selectedConfService.id));
				toEnableControls.addAll(manualDialControls);
				
			} else if ( _selectedConfService.id.equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
					// The sti row shows call-in text read-only, with external controls except the
					// Save button and the settings groups.
					removeButtonState = false;
					callInInformationText.setText(_selectedConfService.callInInfoText);
					callInInformationText.setEnabled(true);
					callInInformationText.setEditable(false);
					// Cleared after setText because that call fires the modify listener, which may
					// push the text back into the descriptor. Showing the sti row therefore never
					// triggers the save prompt.
					_selectedConfService.dirty = false;
					toEnableControls.addAll(extSvcControls);
					toEnableControls.remove(saveExtEditsButton);
					toEnableControls.remove(confOptionsGroup);
					toEnableControls.remove(confCallSettingsGroup);
			} else if (_selectedConfService.isExternalProvider()) {
				// Reloads the shared settings widgets from this descriptor's settings, since one
				// set of widgets serves whichever external row is selected.
				callInInformationText.setText(_selectedConfService.callInInfoText);
				callInInformationText.setEditable(true);
				callInInformationText.setEnabled(Preferences.isCallInInfoEditable(_selectedConfService.id));
				if (confOptions != null) confOptions.setConfSettings(_selectedConfService.cs);
				if (confCallSettings != null) confCallSettings.setConfSettings(_selectedConfService.cs);
				toEnableControls.addAll(extSvcControls);

				// Don't enable option or call setting controls if no settings to manage
				if(confOptions == null || !confOptions.hasOptions()) {
					// A group with nothing to manage is removed from the enable list, so it ends
					// up hidden by the complement step.
					toEnableControls.remove(confOptionsGroup);
				}
				if(confCallSettings == null || !confCallSettings.hasSettings()) {
					toEnableControls.remove(confCallSettingsGroup);
				}
				
			} 
			// New is disabled while an account is being added, so only one new account can be
			// pending at a time.
			if(meetingsPopulated) {
				if(addingNewConference) {
					newAccountButton.setEnabled(false);
				} else {
					newAccountButton.setEnabled(true);
				}
			}
		}
		
		if(meetingsPopulated) {
			// Remove reflects only the branch taken: enabled for manual rows, disabled for no
			// selection and every other type.
			removeAccountButton.setEnabled(removeButtonState);
		}
		
		// build the complement of the enabled list
		@SuppressWarnings("unchecked")
		List<Control> _toDisableControls = (List<Control>)((ArrayList<Control>)allControls).clone();
		_toDisableControls.removeAll(toEnableControls);
		
		// enable the active controls
		for(int eD=0; eD<toEnableControls.size(); eD++) {
			if(toEnableControls.get(eD) != null && !toEnableControls.get(eD).isDisposed()) {
				// Clearing exclude returns the control to the grid. Visibility alone would still
				// leave the hidden control's space reserved.
				toEnableControls.get(eD).setVisible(true);
				((GridData)toEnableControls.get(eD).getLayoutData()).exclude = false;
			}
			
		}
		// disable the in-active controls
		for(int dD=0; dD<_toDisableControls.size(); dD++) {
			if(_toDisableControls.get(dD) != null && ! _toDisableControls.get(dD).isDisposed()) {
				_toDisableControls.get(dD).setVisible(false);
				((GridData)_toDisableControls.get(dD).getLayoutData()).exclude = true;
			}
		}
		
		/*
		 * Adjust the layout, scale to content.
		 * Scrolled Page will do the right thing depending
		 * on content size.
		 */
		scrolledPage.reflow(true);
		// The order is: reflow the scrolled page, lay out the body, resize the page, then lay out
		// the parent and grandparent, so the dialog adapts to the newly shown or hidden groups.
		body.layout(true);		
		Point dialogSize = doComputeSize();
		// Logs the computed size at INFO on every selection change.
		logger.info("dialogSize .x="+dialogSize.x+" ; .y="+dialogSize.y);
		setSize(dialogSize);
		parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		parent.layout(true);
		parent.getParent().layout(true);
		parent.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// Runs last because enableSaveButton checks isVisible, which is only correct after the
		// visibility changes above.
		enableSaveButton();
	}
    
	private void createSelectionListeners(final Composite container, final Table table) {
		
		// By the time this fires, the widget selection has already moved but _selectedConfService
		// still holds the previous row. That previous row is what gets saved or reverted before
		// processTableSelection switches to the new one.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isDirty() && !addingNewConference) {
					// modifications by the user were done, do offer "save" button
					MessageDialog msgBox = new MessageDialog(
														getShell(),
														Messages.connection_settings_save_info_dlgtitle,
														null,
														Messages.connection_settings_save_info_dlgtext,
														MessageDialog.QUESTION,
														new String[] {
															Messages.connection_settings_save,
															Messages.connection_settings_cancel},
														0);	// save button index 0
					if (msgBox.open() == 0) {
						// save clicked
						saveSettings();
						conferenceServices = createInitialDescriptors();
						confSolutionTable.setInput(conferenceServices);
						
					} else {
						// cancel clicked
						if(_selectedConfService != null) {
							// Cancel calls initValues on the previous descriptor and, for external
							// providers, reloads the shared settings widgets from its settings
							// object.
							_selectedConfService.initValues();
							if (_selectedConfService.isExternalProvider()) {
								if (confOptions != null) confOptions.setConfSettings(_selectedConfService.cs);
								if (confCallSettings != null) confCallSettings.setConfSettings(_selectedConfService.cs);
							}
						}
					}
					// If a new account was pending, the prompt is skipped, this flag stays set and
					// the click changes nothing. Only saving, removal or reset clears it.
					addingNewConference = false;
				}
				if (!addingNewConference) {
					processTableSelection(container, table);
				}
			}
		});
		
		if (meetingsPopulated) {
			newAccountButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {		
					// Add a new conferencing service object
					ConfServiceDescriptor newConferenceService = new ConfServiceDescriptor();
					conferenceServices.add(newConferenceService);
					
					// Counts active or new manual accounts after the append. For example, one
					// existing account plus the new one gives 2, which enables Remove.
					// processTableSelection, run next, sets the button again from its branch.
					if(countActiveManualDialAccounts() > 1) {
						removeAccountButton.setEnabled(true);
					}
					
					confSolutionTable.getTable().deselectAll();
					_selectedConfService = newConferenceService;
					addingNewConference = true;
					processTableSelection(container, confSolutionTable.getTable());
				}
			});
			
		    removeAccountButton.addSelectionListener(new SelectionAdapter() {
		        public void widgetSelected(SelectionEvent e) {
		        	// After confirmation, remove changes the descriptor's lcs. saveSettings then
		        	// deletes or archives the record, and reset redraws the table, where the
		        	// content provider filters the entry out.
		        	if (org.eclipse.jface.dialogs.MessageDialog.openQuestion(getShell(), 
		        					Messages.connection_settings_remove_conference_confirm_title,
		        					NLS.bind(Messages.connection_settings_remove_conference_confirm_text, _selectedConfService.label))) {
		        		_selectedConfService.remove();	
		            	// Force sync and reset the GUI
		            	saveSettings();
		    	    	reset();
		    	
		        	}
		        }
			});
		}
		
		// Saves, rebuilds descriptors so a newly created account appears with its assigned id,
		// clears the selection and hides the detail controls.
		saveCIEditsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// save is an explicit action from the user
				saveSettings();
				conferenceServices = createInitialDescriptors();
				confSolutionTable.setInput(conferenceServices);
				confSolutionTable.getTable().setSelection(-1);
				processTableSelection(container, confSolutionTable.getTable());
			}
		});
		

		// The external Save button may not exist, so its listener is attached only when it does.
		if (saveExtEditsButton != null) {
			saveExtEditsButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					saveSettings();
					conferenceServices = createInitialDescriptors();
					confSolutionTable.setInput(conferenceServices);
					confSolutionTable.getTable().setSelection(-1);
					processTableSelection(container, confSolutionTable.getTable());
				}
			});
		}
		
		// Add listener to get some life reflection on the contents changes
		callInAccountTitleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) { 
				if(_selectedConfService.isManualConfService()) {				
					_selectedConfService.setLabel( callInAccountTitleText.getText() );
					enableSaveButton();
				}
			}
		});

		// Key release recomputes the Save button state as the title is typed.
		callInAccountTitleText.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) { 
				enableSaveButton();
			}
			public void keyPressed(KeyEvent e) { }
		});
		
		// The call-in text goes into the descriptor for external and manual entries, which is
		// where saveSettings and isDirty read it from.
		callInInformationText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e){ 
				if(_selectedConfService.isExternalProvider() || _selectedConfService.isManualConfService()) {	
					_selectedConfService.setCallInInfo(callInInformationText.getText());
				}
			}
		});
		
		
		// Marks meeting info as synchronized, disables the button, then pushes every meeting
		// call-in record to the meeting servers. Failures on one record are logged and the loop
		// continues with the next.
		if( updateServerButton != null) {
			updateServerButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Preferences.setMeetingServerConfInfoSynchronized(true);
					updateServerButton.setEnabled(false);
                    try {
                        List<MeetingCallInInfo> meetingCallInInfos =
                                ProviderFactory.getInstance().getMeetingConferenceSettingsManager().getCallInInfos();
                        for (MeetingCallInInfo meetingCallInInfo : meetingCallInInfos) {
                            try {
                                meetingCallInInfo.updateMeetingServers();

                            } catch (InvalidConfigurationException e1) {
                                if (logger.isLoggable(Level.WARNING)) { 
                                    logger.log(Level.WARNING, LogMessages.error_cannot_get_meeting_conference_settings_manager, e1);
                                } 
                            } catch (TelephonyServiceException e1) {                                
                                if (logger.isLoggable(Level.WARNING)) { 
                                    logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e1);
                                } 
                                
                            }
                        }
                    } catch (TelephonyServiceException e1) {
                        if (logger.isLoggable(Level.WARNING)) {
                            // When the manager itself cannot be obtained, only the message text is
                            // appended to the log entry, without the stack trace.
                            logger.log(Level.WARNING, LogMessages.error_cannot_get_meeting_conference_settings_manager + e1.getLocalizedMessage()); 
                        }
                    }

				}
			});
		}

		//update server button enabling when synchronization is resolved
        PreferencesUtil.getManagedPreferenceStore("com.ibm.collaboration.realtime.telephony.ui")
                .addPropertyChangeListener(new IPropertyChangeListener() {
            
            // Runs when the managed preference store changes. Setting
            // MeetingServerConfInfoSynchronized to false re-enables Update. The change may come
            // from another thread, hence asyncExec, and the listener can outlive the page's
            // widgets, hence the disposed check.
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if ("MeetingServerConfInfoSynchronized".equals(event.getProperty()) && Boolean.FALSE.equals(event.getNewValue())) {
                    Display.getDefault().asyncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (updateServerButton !=null && !updateServerButton.isDisposed()) {
                                updateServerButton.setEnabled(true);                                
                            }
                        }
                    });
                }
            }
        });
	}	
		
	/**
	 * When external provider properties exist, any settings or options widget already dirty is
	 * applied and pushed to the meeting servers. Then the table selection and the adding flag are
	 * cleared, ready for the first processTableSelection.
	 */
	private void initializeContents() {
		
		// check is any external conference service is configured
        boolean hasExternalProviders = (TelephonyUtil.getExternalServiceProviderProperties() != null);

        if (hasExternalProviders) {
            // Is there at least one external conferencing solution available?
            if (confCallSettings != null && confCallSettings.isDirty()) {
                confCallSettings.applySettings();	
				try {
					confCallSettings.getConfSettings().updateMeetingServers();
				} catch (TelephonyServiceException e) {
					if (logger.isLoggable(Level.WARNING)) { 
						logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e);
					} 
				}
            }
            if (confOptions != null && confOptions.isDirty()) {
                confOptions.applySettings();
				try {
					confOptions.getConfSettings().updateMeetingServers();
				} catch (TelephonyServiceException e) {
					if (logger.isLoggable(Level.WARNING)) { 
						logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e);
					} 
				}
            }
        }
        confSolutionTable.getTable().setSelection(-1);
		addingNewConference = false;
	}

	/**
	 * Rebuilds the view from the current conferenceServices: clears the pending and selected
	 * descriptors, sets a fresh snapshot as input so archived entries drop out, redraws the detail
	 * area, and puts both combos back on their last saved choices.
	 */
	private void reset() {
		// Initialize data members
		addingNewConference  = false;
		_selectedConfService = null;
		
		// Update the table with a new reference
        confSolutionTable.setInput(newconferenceServiceObject());
        
        // Clean up previous selection
		confSolutionTable.getTable().setSelection(-1);
		processTableSelection(container, confSolutionTable.getTable());
		
		//disable call actions list and reset selection if necessary
		if(callActionProviderCombo != null) {
			callActionProviderCombo.select(initialCallActionChoice);
		}
		
		if(videoCallActionProviderCombo != null) {
			videoCallActionProviderCombo.select(initialVideoCallActionChoice);
		}
		callActionsChanged = false;
		
	}
	
	/*
	 * Saves the pending settings when the page is confirmed.
	 */
	@Override
	public boolean performOk() {
		// Settings are saved only when the superclass accepts OK.
		boolean returnValue = super.performOk();
		if (returnValue){
			saveSettings();
		}
		return returnValue;
	}	
	
	
	/**
	 * Pushes the selected descriptor through syncConferenceService, then applies type-specific
	 * saves, then persists changed call action providers. Only the selected descriptor is saved;
	 * other rows' edits are not stored here.
	 */
	private void saveSettings() {
		if(_selectedConfService != null) {
			/*
			 * Synchronized the descriptor with the conference manager.
			 * Ignore if the descriptor is pending removal or marked for deletion
			 */
			boolean isArchived = _selectedConfService.lcs == LifeCycleState.ARCHIVED;
			// NEW descriptors get a call-in record created here and become ACTIVE. ACTIVE ones
			// have their text and title pushed.
			syncConferenceService(_selectedConfService);
			if((_selectedConfService.lcs != LifeCycleState.NEW_REMOVED && isArchived == false)) {
				if(_selectedConfService.isManualConfService()) {
					/*
					 * Test the descriptor for dirty state
					 * and reset state.
					 */
					if(_selectedConfService.dirty) {
						// Dirty is cleared before the server update, so an update failure is only
						// logged and does not leave the entry marked modified.
						_selectedConfService.dirty = false;
						// Force MeetingServer Synchronization
						if (_selectedConfService.callInInfo instanceof MeetingCallInInfo) {
							try {
								((MeetingCallInInfo)_selectedConfService.callInInfo).updateMeetingServers();
							} catch (TelephonyServiceException e) {
								if (logger.isLoggable(Level.WARNING)) { 
									logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e);
								} 
							}
						}
					}
								
				} else if(_selectedConfService.isExternalProvider()) {
	                // The widgets write into their settings objects first. Those settings are then
	                // stored as preferences under the descriptor id and sent to the meeting
	                // servers.
	                if (confCallSettings != null) {
	                    confCallSettings.applySettings();
	                }
	                if (confOptions != null) {
	                    confOptions.applySettings();
	                }		
					if (_selectedConfService.cs != null) {
						storeToPreferences(_selectedConfService.id, _selectedConfService.cs);
						try {
							ProviderFactory.getInstance().getMeetingConferenceSettingsManager().updateMeetingServers(_selectedConfService.cs);
						} catch (TelephonyServiceException e) {
							if (logger.isLoggable(Level.WARNING)) { 
								logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e);
							} 
						}
					} 		
					_selectedConfService.dirty = false;
				}
			}
		}
		// Cleared on every save, whatever the descriptor's state.
		addingNewConference  = false;
		
		if(callActionsChanged) {
			String callActionProvider = null;
			String videocallActionProvider = null;
			// An empty choice list writes a null provider id for that media type.
			if(!callActionChoices.isEmpty()) {
				callActionProvider = callActionChoices.get(callActionChoice).getProperty("ServiceProviderId");
			}
			if (!videoCallActionChoices.isEmpty()) {
				videocallActionProvider = videoCallActionChoices.get(videoCallActionChoice).getProperty("ServiceProviderId");
			}
			
			Preferences.setCallActionProviderId(callActionProvider);
			Preferences.setVideoCallActionProviderId(videocallActionProvider);
			
			// The plugin's preference store is cast to a persistent store. A failure to save is
			// logged at FINE and otherwise ignored.
			IPersistentPreferenceStore store = (IPersistentPreferenceStore)TelephonyUIPlugin.getDefault().getPreferenceStore();
			try {
				store.save();
			} catch(Exception e) {
				logger.log(Level.FINE, "Unable to save prefernces", e);
			}
			
			// The saved indexes become the baseline that reset restores.
			initialCallActionChoice = callActionChoice;
			initialVideoCallActionChoice = videoCallActionChoice;
			callActionsChanged = false;
		}
	}
	
	/**
	 * Writes each connection field under the provider id, with null values stored as empty
	 * strings. Option values 0 to 3 go to slots 1 to 4, so getOptionValue(0) = "x" is stored as
	 * setOption(1, id, "x").
	 */
	private void storeToPreferences(String id, ConferenceSettings cs) {
		if(cs != null) {
			if (cs.getCallInInfo() != null) {
				String callInInfo = cs.getCallInInfo().getText();
				Preferences.setCallInInfo(id, (callInInfo == null ? "" : callInInfo));				
			}
			Preferences.setClientID(id, (cs.getClientId() == null ? "" : cs.getClientId()));
			Preferences.setClientPassword(id, (cs.getClientPassword() == null ? "" : cs.getClientPassword()));
            Preferences.setPasscode(id, (cs.getPasscode() == null ? "" : cs.getPasscode()));
			Preferences.setOption(1, id, (cs.getOptionValue(0) == null ? "" : cs.getOptionValue(0)) );
			Preferences.setOption(2, id, (cs.getOptionValue(1) == null ? "" : cs.getOptionValue(1)) );
			Preferences.setOption(3, id, (cs.getOptionValue(2) == null ? "" : cs.getOptionValue(2)) );
			Preferences.setOption(4, id, (cs.getOptionValue(3) == null ? "" : cs.getOptionValue(3)) );
			Preferences.setServiceLocation(id, (cs.getServiceLocation() == null ? "" : cs.getServiceLocation()));
		}
	}        

	/**
	 * Always lets the user leave. If there are unsaved changes, the user may save them, and either
	 * way descriptors are rebuilt and the page reset, so cancelled edits are dropped.
	 */
	public boolean okToLeave() {
		boolean returnValue = true;

		// In some cases ofer a "Save" button
		if (isDirty()) {
			// modifications by the user were done, do offer "save" button
			MessageDialog msgBox = new MessageDialog(
												getShell(),
												Messages.connection_settings_save_info_dlgtitle,
												null,
												Messages.connection_settings_save_info_dlgtext,
												MessageDialog.QUESTION,
												new String[] {
													Messages.connection_settings_save,
													Messages.connection_settings_cancel},
												0);	// save button index 0
			if (msgBox.open() == 0) {
				// save clicked
				saveSettings();
			}
			// Reset all values to ensure sync		
	    	conferenceServices = createInitialDescriptors();
	    	reset();
		}
		return returnValue;
	}
	
    /**
     * Initializes this preference page for the given workbench; the page
     * shows no default and apply buttons.
     * 
     * @param workbench
     *            The current workbench.
     */
	public void init(IWorkbench workbench) {
	// format main preference page
		noDefaultAndApplyButton();		
	}
	/**
	 * Answers the receiver's dispose framework method.
	 */
	public void dispose() {
		// Only the superclass cleanup runs. The preference store listener added in
		// createSelectionListeners stays registered.
		super.dispose();
	}

	/**
	 * Supplies row text: column 0 is the descriptor label, or an empty string when it is null.
	 * Column 1 is the integration level.
	 */
	static class ConfServiceTableLabelProvider implements ITableLabelProvider {
		
		  List<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();

		  public void addListener(ILabelProviderListener listener) {
		    listeners.add(listener);
		  }

		  public void dispose() { }

		  /**
		   * Returning false means label changes are picked up only when the viewer refreshes or
		   * gets new input.
		   */
		  public boolean isLabelProperty(Object element, String property) {
		    return false;
		  }

		  public void removeListener(ILabelProviderListener listener) {
			  listeners.remove(listener);
		  }

		  public Image getColumnImage(Object element, int columnIndex) {
		    return null;
		  }

		  /**
		   * For column 1, manual and sti rows read call-in only, other external providers read
		   * integrated, and everything else reads the internal level.
		   */
		  public String getColumnText(Object element, int columnIndex) {    
		    if (element instanceof ConfServiceDescriptor) {
		    	ConfServiceDescriptor cs = (ConfServiceDescriptor)element;
		    	String txt = null;
		      switch (columnIndex) {
		        //  Conference Service name
		        case 0: 
		        	if (cs.isManualConfService()) {
		        		txt = cs.label;	
		        	} else if (cs.isExternalProvider()) {
		        		txt = cs.label;
		        	} else {
		        		txt = cs.label;
		        	}
		        	
		        	if(txt != null) {
						return txt;
		        	}
		        	break;
		        //  Integration level
		        case 1:
		        	if(cs.isManualConfService() || cs.id.equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
		        		return Messages.connection_settings_integ_lvl_callin_only;
		        	} else if (cs.isExternalProvider()) {
		        		return Messages.connection_settings_integ_lvl_integrated_use;
		        	} else {
		        		return Messages.connection_settings_integ_lvl_stav;
		        	}
		      }
		      
		    }
		    // Non-descriptor elements, other column indexes and null labels all yield an empty
		    // cell.
		    return "";
		  } 
		
	}

// Support classes...

	static class ConfServiceStructuredContentProvider implements
	    IStructuredContentProvider {
			/**
			 * The input must be a List of ConfServiceDescriptor. Only ACTIVE and NEW entries
			 * become rows, so REMOVED, NEW_REMOVED and ARCHIVED descriptors stay hidden.
			 */
			@SuppressWarnings("unchecked")	
			public Object[] getElements(Object inputElement) {
				List<ConfServiceDescriptor> confs = (List<ConfServiceDescriptor>)inputElement;
				List<ConfServiceDescriptor> activeConfs = new ArrayList<ConfServiceDescriptor>();
				for(int c=0; c<confs.size(); c++) {
					if(confs.get(c).lcs == LifeCycleState.ACTIVE || confs.get(c).lcs == LifeCycleState.NEW) {
						// the element is part of the UI Set
						activeConfs.add(confs.get(c));
					}
				}
				// build the array
				return activeConfs.toArray();
			}
			
			public void dispose() { }
			
			/**
			 * Does nothing, because getElements reads the input fresh on each call.
			 */
			public void inputChanged( Viewer viewer, Object oldInput, Object newInput) { }
	}
	
	/**
	 * Rows are ordered as external providers, then the internal provider if available, then manual
	 * accounts from the meeting manager. If the manager throws, the list is returned without
	 * manual accounts. The local variable shadows the field of the same name.
	 */
	private List<ConfServiceDescriptor> createInitialDescriptors() {
		List<ConfServiceDescriptor> descriptors = new ArrayList<ConfServiceDescriptor>();
		List<ServiceProvider> conferenceServices = getAvailableExternalProviders();
		
		for (ServiceProvider serviceProvider : conferenceServices) {
		    descriptors.add(new ConfServiceDescriptor(serviceProvider));
		}
		
        if (ServiceProviderUtil.isInternalConferencingProviderAvailable()) {
            descriptors.add(new ConfServiceDescriptor(ServiceProviderUtil.getInternalConferencingProvider()));
        }
                
        // add any manual call-in data
        try {
            List<MeetingCallInInfo> meetingCallInInfos =
                    ProviderFactory.getInstance().getMeetingConferenceSettingsManager().getCallInInfos();
            for (MeetingCallInInfo meetingCallInInfo : meetingCallInInfos) {
                descriptors.add(new ConfServiceDescriptor(meetingCallInInfo));    
            }
            return descriptors;
            
        } catch (TelephonyServiceException e) {
            // manual call-in accounts are skipped when the manager is unavailable
        }
        return descriptors;
  
	}
	
	/**
	 * Keeps each provider that is linked to at least one community and is not the internal
	 * conferencing provider. The sti provider is kept only when its settings exist and its call-in
	 * text is non-null.
	 */
	public List<ServiceProvider> getAvailableExternalProviders() {
        String[] serviceProviderIds = ServiceProviderUtil.getServiceProviderIds();
        List<ServiceProvider> list = new ArrayList<ServiceProvider>();
        
        for (String serviceProviderId : serviceProviderIds) {
            ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(serviceProviderId);
            if (!CommunityAdapter.getCommunitiesForProvider(provider.getId(), true).isEmpty()
                    && !ServiceProviderUtil.isInternalConferencingProvider(provider.getId())) {
                if (provider.getId().equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
                    ConferenceSettings cs = provider.getConferenceSettings();
                    if (cs != null && cs.getCallInInfo().getText() != null) {
                        list.add(provider);
                    }
                    
                } else {
                    list.add(provider);
                }
            }
        }
        return list;
    }
	
	/**
	 * Counts manual accounts in the working list whose state is ACTIVE or NEW, which includes a
	 * pending new account.
	 */
	private int countActiveManualDialAccounts() {
		int activeCount = 0;
		for(int c=0; c<conferenceServices.size(); c++) {
			if(conferenceServices.get(c).isManualConfService() && 
					(LifeCycleState.ACTIVE == conferenceServices.get(c).lcs ||
					 LifeCycleState.NEW == conferenceServices.get(c).lcs)) {
				activeCount++;
			}
		}
		return activeCount;
	}
	
	/**
	 * Returns a fixed-size list over a copied array. The table input then shares descriptor
	 * objects with conferenceServices, but later appends to the working list do not reach it.
	 */
	private List<ConfServiceDescriptor> newconferenceServiceObject() {
		List<ConfServiceDescriptor> newList = Arrays.asList(conferenceServices.toArray(new ConfServiceDescriptor[conferenceServices.size()]));
		return newList;
	}

	/**
	 * A pending call action change counts as dirty even with no row selected. External rows also
	 * count unsaved widget changes, and any row counts its own dirty flag. The non-short-circuit |
	 * evaluates every check.
	 */
	private boolean isDirty() {
		if (callActionsChanged) return true;
		if(_selectedConfService == null) {
			return false;
		} else {
			boolean returnValue = false;
			if(_selectedConfService.isExternalProvider()) {
				returnValue = returnValue | (confCallSettings != null && confCallSettings.isDirty());	
				returnValue = returnValue | (confOptions != null && confOptions.isDirty());
			}
			// Add support for manual accounts
			returnValue = returnValue | _selectedConfService.dirty;
			return returnValue;
		}
	}
	
	/**
	 * This method does the actual synchronization with the MeetingConferenceSettingsManager.
	 * Errors generated by the manager are passed to the log facility.
	 * 
	 * @param cs
	 */
	private void syncConferenceService(ConfServiceDescriptor cs) {
		// A null descriptor is ignored.
		if(cs == null) {
			return;
		}
		// NEW_REMOVED matches no case, so nothing is written for a new account removed before it
		// was saved.
		switch(cs.lcs) {
			case ACTIVE:
				/*
				 * Simple update of existing conference service
				 */
				setConferenceServiceCallInInfo(cs);
				return;
			case NEW:
				/*
				 * New entries need to be persisted.
				 */
				try {
					// Creates an empty record, adopts the manager's id and becomes ACTIVE, then
					// writes the edited text and title into it. If creation fails, the descriptor
					// stays NEW.
					cs.callInInfo = ProviderFactory.getInstance()
							.getMeetingConferenceSettingsManager().createCallInInfo(null, "", "");
					cs.id = ((MeetingCallInInfo)cs.callInInfo).getId();
					cs.lcs = LifeCycleState.ACTIVE;
					setConferenceServiceCallInInfo(cs);
				} catch (TelephonyServiceException e) {
					if (logger.isLoggable(Level.WARNING)) { 
						logger.log(Level.WARNING, LogMessages.error_cannot_create_manual_dialin_account, e);
					} 
				}
				return;
			case REMOVED:
				/*
				 * Handle any changes in the data required for deletion
				 * of entries.
				 */
				try {
					// Deletion happens only if the descriptor's record equals one the manager
					// still lists. Then the descriptor becomes ARCHIVED. If no match is found or
					// deletion fails, it stays REMOVED.
					List<MeetingCallInInfo> meetingCallInInfos =
							ProviderFactory.getInstance().getMeetingConferenceSettingsManager().getCallInInfos();					
					for (MeetingCallInInfo meetingCallInInfo : meetingCallInInfos) {
						if(cs.callInInfo instanceof MeetingCallInInfo) {
							if (cs.callInInfo.equals(meetingCallInInfo)) {
								try {
									ProviderFactory.getInstance().getMeetingConferenceSettingsManager().deleteCallInInfo(cs.id);
									cs.lcs = LifeCycleState.ARCHIVED;
									return;
								}  catch (TelephonyServiceException e) {
									if (logger.isLoggable(Level.WARNING)) { 
										logger.log(Level.WARNING, LogMessages.error_cannot_remove_manual_dialin_account, e);
									} 
									return;
								}								
							}
						}
					}
				} catch (TelephonyServiceException e1) {
					if (logger.isLoggable(Level.WARNING)) { 
						logger.log(Level.WARNING, LogMessages.error_cannot_get_meeting_conference_settings_manager, e1);
					} 
				}
				return;
			case ARCHIVED:
				// Archived descriptors are only logged, since their record is already gone.
				logger.fine("Attempted to Syncronized archived conference info");
				return;
		}
	}
	
	private void setConferenceServiceCallInInfo(ConfServiceDescriptor cs) {
		// Manual accounts write text and title into their meeting call-in record.
		if(cs.isManualConfService()) {
			CallInInfo existingInfo = cs.callInInfo;
			if(existingInfo instanceof MeetingCallInInfo) {
				existingInfo.setText(cs.callInInfoText);
				((MeetingCallInInfo)existingInfo).setTitle(cs.label);
			}
		} else if (cs.isExternalProvider()) {
			// External providers are found by unique id, their call-in text is replaced, and the
			// change is pushed to the meeting servers.
			ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
					.getProviderByUniqueId(cs.serviceProviderUniqueId);
			provider.getConferenceSettings().getCallInInfo().setText(cs.callInInfoText);
			try {
				provider.getConferenceSettings().updateMeetingServers();
			} catch (TelephonyServiceException e) {
				if (logger.isLoggable(Level.WARNING)) { 
					logger.log(Level.WARNING, LogMessages.error_cannot_update_meetings, e);
				} 
			}
		}
	}
	
	public static void setFocusOnConnectionSettings(String id) {
		// Static, so the request is taken up by whichever page instance next runs
		// processTableSelection.
		focusOnProviderId = id;
	}
	
    private void enableSaveButton() {
        // Acts only when the Save button and title field are visible, and enables Save only for a
        // non-blank title. For example, "  " disables it and "Team" enables it. Otherwise the
        // button's state is left unchanged.
        if(saveCIEditsButton.isVisible() && callInAccountTitleText.isVisible()) {
            saveCIEditsButton.setEnabled(callInAccountTitleText.getText().trim().length() == 0 ? false : true);
        }
    }

    
}
