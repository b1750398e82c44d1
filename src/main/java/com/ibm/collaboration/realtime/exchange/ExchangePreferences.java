/*
 * Preference page for the transcript folder and for choosing one storage option among extension
 * descriptors, each of which draws its own controls inside a stacked group. init fills descs from
 * PreferenceListManager keyed by descriptor id, and createContents must run after it because the
 * combo is built from descs. createContents lays out the widgets, adds a combo entry for each
 * visible extension and calls initSettings, which picks the saved or default storage id through
 * selectPreference. selectPreference disables the previous extension, shows or lazily creates the
 * chosen one's composite and syncs the combo. performOk writes the folder, asks the current
 * extension to save and flushes the managed store.
 */
package com.ibm.collaboration.realtime.exchange;

import com.ibm.collaboration.realtime.exchange.strings.LogMessages;
import com.ibm.collaboration.realtime.exchange.strings.Messages;
import com.ibm.collaboration.realtime.ui.managedprefs.ManagedPreferenceStore;
import com.ibm.collaboration.realtime.ui.managedprefs.PreferenceStoreMgr;
import com.ibm.collaboration.realtime.ui.prefs.PreferenceListDescriptor;
import com.ibm.collaboration.realtime.ui.prefs.PreferenceListExtension;
import com.ibm.collaboration.realtime.ui.prefs.PreferenceListManager;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Represent a preferences page for an MS Exchange account.
 * 
 */
public class ExchangePreferences extends PreferencePage implements IWorkbenchPreferencePage 
{
	/**
	 * Uses ExchangePlugin's package name, so this page logs through the same logger as the plugin
	 * class.
	 */
	private static final Logger logger = Logger.getLogger (ExchangePlugin.class.getPackage().getName());
	
	/**
	 * ExchangePlugin.start filters this page id out of the workbench when the storage is missing
	 * or not valid.
	 */
	public static final String PREFID = "com.ibm.collaboration.realtime.exchange.prefs";

	/**
	 * Keys into the plugin's managed preference store; the folder and storage-id keys also decide
	 * whether their widgets are editable.
	 */
	public static final String EXCHANGE_TRANSCRIPT_FOLDER = "ExchangeTranscriptFolder";
	public static final String EXCHANGE_MESSAGE_STORE = "ExchangeMessageStore";
	public static final String EXCHANGE_STORAGE_ID = "ExchangeStorageId";

	/** Preference descriptions */
	private final HashMap descs = new HashMap();
	/**
	 * Parallel to the combo items: the combo entry at index i shows the label of the descriptor
	 * whose id is stored at index i here. Only visible extensions are added.
	 */
	private final ArrayList preferredStorageModel = new ArrayList();

	/** Message Labels */
	private Label labelTranscriptFolder;
	private Text transcriptFolderText;
	/**
	 * Read-only, so the user can only pick entries that createContents added in step with
	 * preferredStorageModel.
	 */
	private Combo preferredStorage;
	
	/**
	 * Holds one child composite per extension created so far, each tagged with its descriptor id
	 * through setData.
	 */
	private Group prefGroup;
	/**
	 * Shows only its topControl, so exactly one extension's controls are visible at a time.
	 */
	private StackLayout prefGroupStack;
	/**
	 * Extension whose controls are on top and enabled; null until the first selectPreference call.
	 */
	private PreferenceListExtension currentPref;
	
	/**
	 * Last known folder text, set by initSettings and refreshed when the text field loses focus.
	 */
	private String oldTranscriptFolder;

	/**
	 * Construct
	 */
	public ExchangePreferences() 
	{
		super();
	}

	/**
	 * Get preferences for the page
	 * @return the preference store of the plugin
	 */
	public static ManagedPreferenceStore getPreferences()
	{
		// Looks the store up by the plugin bundle's symbolic name, so ExchangePlugin.getDefault
		// must be set, which holds between its construction and its stop.
		return PreferenceStoreMgr.getInstance().getPreferenceStore(ExchangePlugin.getDefault().getBundle().getSymbolicName());
	}
	private String getLabel(PreferenceListExtension item, PreferenceListDescriptor desc) 
	{
		// Falls back to the descriptor's label when the extension returns null or an empty label.
		String ret = item.getLabel();
		if ((ret == null) || (ret.length() <= 0)) 
		{
			ret = desc.getLabel();
		}
		return ret;
	}
	/**
	 * Overridable hook; createContents calls it only to ask each extension for its visibility and
	 * label.
	 */
	protected PreferenceListExtension createPreferenceExtension(PreferenceListDescriptor desc) 
	{
		return desc.createObject();
	}
	protected void createPreferenceControls(PreferenceListExtension object, Composite parent, boolean init) 
	{
		// Controls must exist before initializeValues fills them, and the parent is put on top of
		// the stack before layout so it gets sized.
		object.createControls(parent);
		prefGroupStack.topControl = parent;
		parent.layout();
		object.initializeValues();
		object.setEnabled( init );
	}
	/**
	 * Wraps the extension in a new FillLayout composite tagged with the descriptor id, which lets
	 * setSelectedPreference find it later; a descriptor that yields no object gets no composite.
	 */
	private void createPreferenceControls(PreferenceListDescriptor desc, Composite parent, boolean init) 
	{
		PreferenceListExtension object = desc.getObject();
		if ( object != null ) {
			Composite c = new Composite(parent,SWT.NONE);
        	c.setLayout(new FillLayout());
        	c.setData(desc.getId());
        	createPreferenceControls(object, c, init);
		}
	}
	/**
	 * Returns true and raises the existing composite when one was already built for this
	 * descriptor, or false so the caller builds it.
	 */
	private boolean setSelectedPreference(PreferenceListDescriptor desc) 
	{
		Control[] list = prefGroup.getChildren();
		for ( int i = 0 ; i < list.length ; i++ ) {
			if (list[i] instanceof Composite) {
				Composite c = (Composite) list[i];
				if (desc.getId().compareTo((String)c.getData()) == 0) {
					prefGroupStack.topControl = c;
					return true;
				}
			}
		}
		return false;
		
	}
	/**
	 * The id must be a key of descs, since desc is dereferenced without a check.
	 */
	private void selectPreference(String id) 
	{
        PreferenceListDescriptor desc = (PreferenceListDescriptor)descs.get(id);
        
        // Disable the old preference
        if (currentPref != null) {
        	currentPref.setEnabled(false);
        }
		
        // Force to resolve the class we want to load
    	currentPref = desc.getObject();
            
        // Now if not shown, define and display it
        if (!setSelectedPreference(desc)) {
        	// First visit builds the controls already enabled; a later visit only re-enables the
        	// controls that were disabled when another option was chosen.
        	createPreferenceControls(desc, prefGroup, true);
        }
        else {
        	currentPref.setEnabled( true);
        }
        
        // Relayout so the newly raised composite is sized and painted.
        prefGroup.layout();
        // Moves the combo to the matching entry; an id absent from the model, such as an invisible
        // extension, leaves the combo selection unchanged.
        for (int i = 0; i < preferredStorageModel.size(); i++) {
            if (((String)preferredStorageModel.get(i)).equals(id)) {
                preferredStorage.select(i);
                break;
            }
        }
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) 
	{
		// The scrolled page is the control handed back to JFace; every widget goes into its body.
		ScrolledPage scrolledPage = new ScrolledPage(parent);
		
		Composite myContents = scrolledPage.getBody();
					
			FormLayout layout = new FormLayout();
			layout.marginWidth = 8;
			layout.marginHeight = 8;
			myContents.setLayout(layout);

			preferredStorage = new Combo(myContents,SWT.READ_ONLY | SWT.BORDER);
			
			// Transcript folder
			labelTranscriptFolder = new Label(myContents, SWT.NULL);
			labelTranscriptFolder.setText(Messages.transcriptFolderLabel);		
			transcriptFolderText = new Text(myContents,SWT.BORDER);
			transcriptFolderText.addFocusListener (new FocusAdapter()
			{
				public void focusLost(FocusEvent evt) 
				{
					if (!transcriptFolderText.getText().equals(oldTranscriptFolder))
					{
						oldTranscriptFolder = transcriptFolderText.getText();
					}
				}
			});
	        // A locked managed preference makes the field read-only.
	        transcriptFolderText.setEditable( getPreferences().isEditable(EXCHANGE_TRANSCRIPT_FOLDER) );

			FormData tfData = new FormData();
			// Form chain: the folder text sits under its label, the combo under the text with the
			// same width, and the group under the combo stretching to the bottom-right corner.
			tfData.top = new FormAttachment(labelTranscriptFolder,5,SWT.BOTTOM);
			tfData.left = new FormAttachment(labelTranscriptFolder,0, SWT.LEFT);
			tfData.width = 150;
			transcriptFolderText.setLayoutData(tfData);
			
			/** Preferred Storage */
            FormData msData = new FormData();
            msData.left = new FormAttachment(transcriptFolderText,0,SWT.LEFT);
            msData.right = new FormAttachment(transcriptFolderText,0,SWT.RIGHT);
            msData.top = new FormAttachment(transcriptFolderText,10,SWT.BOTTOM);
            preferredStorage.setLayoutData(msData);
            preferredStorage.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Maps the selected combo index back to a descriptor id through the parallel
                    // list.
                    selectPreference((String) preferredStorageModel.get(preferredStorage.getSelectionIndex()));
                }
            });
            
		    // Group for listing the different options
		    prefGroup = new Group( myContents, SWT.NONE );
		    prefGroup.setText("");
		    prefGroupStack = new StackLayout();
		    prefGroupStack.marginHeight = 1;
		    prefGroupStack.marginWidth = 1;
		    prefGroup.setLayout(prefGroupStack);

		    FormData tmpLayout = new FormData();
		    tmpLayout.top = new FormAttachment(preferredStorage,10,SWT.BOTTOM);
		    tmpLayout.left = new FormAttachment(preferredStorage,0,SWT.LEFT);
		    tmpLayout.right = new FormAttachment(100, 0);
		    tmpLayout.bottom = new FormAttachment(100, 0);
		    prefGroup.setLayoutData(tmpLayout);
			
			// Fill the combo with the visible storage preferences
		    if ( descs != null ) {
				Iterator itr = descs.values().iterator();
				while (itr.hasNext()) {
					final PreferenceListDescriptor desc = (PreferenceListDescriptor)itr.next();
					// HashMap iteration order is unspecified, so combo order need not follow
					// contribution order.
					PreferenceListExtension preference = createPreferenceExtension(desc);
					if ( preference.isVisible() ) {
						String label = getLabel(preference, desc);
			            preferredStorage.add(label);
			            preferredStorageModel.add(desc.getId());
					}
				}
		    }		    
        	// Enabled only when the storage id is editable and there are at least two choices;
        	// with one visible storage the combo is disabled.
        	preferredStorage.setEnabled( getPreferences().isEditable(EXCHANGE_STORAGE_ID) && preferredStorageModel.size() > 1 );
			
            // Initialize
		    initSettings (false);	
			
		return scrolledPage;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench arg0) 
	{
		PreferenceListDescriptor[] l = PreferenceListManager.getExtensionsForPlugin(ExchangePlugin.PLUGIN_ID);
		for ( int i = 0 ; i < l.length ; i++ ) {
			// A later descriptor with an id already present replaces the earlier one.
			descs.put(l[i].getId(), l[i]);
		}
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    protected void performDefaults() 
    {
        // Resets the page fields and the current extension before the base class handles its own
        // defaults.
        initSettings( true );
        super.performDefaults();
    }

    /**
     * Initialize the UI
     * @param useDefaults
     */
    private void initSettings(boolean useDefaults) {
        // Reads the folder and storage id from the defaults or from current values, then selects
        // the descriptor with that id only if its object reports enabled. Example: a stored id
        // whose object is disabled matches nothing, so when currentPref is still null the first
        // combo entry is chosen instead.
        String storageId = null;
        
        // Initialize the values
        if( useDefaults ) {
        	oldTranscriptFolder = getPreferences().getDefaultString(EXCHANGE_TRANSCRIPT_FOLDER);
            storageId = getPreferences().getDefaultString(EXCHANGE_STORAGE_ID);
            // Only the extension already shown is reset; others keep their values.
            if ( currentPref != null )
                currentPref.resetDefaults();
        }
        else {
        	oldTranscriptFolder = getPreferences().getString(EXCHANGE_TRANSCRIPT_FOLDER);
            storageId   = getPreferences().getString(EXCHANGE_STORAGE_ID);
        }
        transcriptFolderText.setText(oldTranscriptFolder);
        
        // Always force to select the current preference
        Iterator itr = descs.values().iterator();
        while (itr.hasNext()) {
        	PreferenceListDescriptor desc = (PreferenceListDescriptor) itr.next();
        	if ( desc.getId().equals(storageId) && desc.getObject().isEnabled() ) {
        		selectPreference(desc.getId());
        		break;
        	}
        }
        // Fallback applies only while nothing is selected; on performDefaults the current
        // extension usually stays selected.
        if ( currentPref == null && preferredStorageModel.size() > 0 )
        	selectPreference((String) preferredStorageModel.get(0));
        
    }

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() 
	{	
		// Do save
		
		getPreferences().setValue(EXCHANGE_TRANSCRIPT_FOLDER, transcriptFolderText.getText());

		// A failure while the extension saves is logged at FINE and rethrown, so the store is not
		// flushed and the page does not complete.
		try {
			if ( currentPref != null )
				currentPref.saveValues();
		}
		catch (RuntimeException e) {
        	if ( logger.isLoggable(Level.FINE) )
            	logger.log( Level.FINE, LogMessages.configurationFailure, e );
			throw e;
		}
        
        // Flush the preference store
        if( getPreferences().needsSaving() )
        {
            // An IOException while flushing is only logged; the page still reports success through
            // super.performOk.
            try {
                getPreferences().save();
            }
            catch( IOException e ) {
            	if ( logger.isLoggable(Level.FINE) )
	            	logger.log( Level.FINE, LogMessages.configurationFailure, e );
            }
        }
        
		return super.performOk();
	}
}
