/*
 * Preference page for telephony sound alerts, built inside a scrolled body. The body shows three
 * things in order: an optional message when the call service is unavailable, an optional link that
 * switches the surrounding preference dialog to the preferred-numbers page, and a SoundAlerts
 * panel. performDefaults, performCancel and performOk pass their work to the soundAlerts field
 * only when it is non-null. The field is null until createContents has run, and it stays null if
 * building the panel threw.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SoundAlertsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage  {
	
	private static final Logger logger =  Logger.getLogger(SoundAlertsPreferencePage.class.getPackage().getName());

	/**
	 * Assigned only in createContents and left null when SoundAlerts construction throws a
	 * TelephonyServiceException.
	 */
	SoundAlerts soundAlerts;
	
	/**
	 * Alias for this, so the page can be handed to SoundAlerts from inside createContents.
	 */
	SoundAlertsPreferencePage preferencePage = this;
	
	/**
	 * Parameter-type signature for the reflective lookup of a method that takes one String.
	 */
	private static Class[] PARMS_1_STRING = new Class[] { String.class, };
    /**
     * Page id passed to setCurrentPageId when the preferred-numbers link is clicked.
     */
    private static final String PREF_ID_PREF_NUMBERS = "com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage";
   

	/**
	 * The constructor
	 */
	public SoundAlertsPreferencePage() {
		super(Messages.telephony_prefs);
		
		// The page reads and writes the telephony UI plugin's preference store.
		setPreferenceStore( TelephonyUIPlugin.getDefault().getPreferenceStore() );
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		if(soundAlerts!=null)
			soundAlerts.setDefaultPrefs();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {

		ScrolledPage sPage = new ScrolledPage(parent);
		Composite composite = sPage.getBody();

		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 10;
		mainLayout.marginWidth = 10;
		composite.setLayout(mainLayout);

		Composite mainComposite = new Composite(composite, SWT.NONE);
		mainComposite.setBackground(parent.getBackground());
		mainComposite.setLayout(new GridLayout());
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		CallManager cm = TelephonyCallHandler.getCallManager();

		// A notice appears only when a call manager exists and reports its service unavailable; a
		// null manager skips the notice but is still passed to SoundAlerts below.
		if(cm!=null && !cm.isServiceAvailable()) {
			Exception e = cm.getServiceUnavailableCause();

			if(e!=null) {
				Label l = new Label(mainComposite, SWT.WRAP);
				l.setText(e.getLocalizedMessage());

				GridData data = new GridData(GridData.FILL_HORIZONTAL);
				// A 400-pixel width hint makes the wrapping label break its text instead of
				// widening the page.
				data.widthHint = 400;
				l.setLayoutData(data);
			}
		}
	
		// The link appears only when telephony is allowed and SUT Lite is not enabled.
		if(CommunityAdapter.isAllowTelephony() && !TelephonyCoreUtil.isSutLiteEnabled() ) {
			Link link = new Link(mainComposite, SWT.WRAP);
			link.setLayoutData(new GridData());
			link.setText(Messages.link_preferred_numbers );
			
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent event) {
					// asyncExec runs the page switch on the UI thread after the link's selection
					// event has returned.
					Display.getDefault().asyncExec(new Runnable(){
						public void run() {
						    IPreferencePageContainer ppc = getContainer();
						    
						    // switch the dialog to the preferred numbers page, if supported
						    if (ppc instanceof PreferenceDialog) {
						        Class<? extends Object> clazz = ppc.getClass();
						        try {
						            // The method is looked up on the container's runtime class. If
						            // it is absent, the exception is swallowed and the dialog
						            // stays on this page.
						            Method m = clazz.getMethod("setCurrentPageId", PARMS_1_STRING);
						            if (m != null) {
						                m.invoke(ppc, PREF_ID_PREF_NUMBERS);
						            }
						        } catch (Throwable th) {
						        }
						    }
						}
					});
				}});
			
			
			
		}
	
		// If SoundAlerts cannot be built, the failure is logged and the page is still returned
		// with the other controls.
		try {
			soundAlerts = new SoundAlerts(mainComposite, cm, preferencePage);
		}catch(TelephonyServiceException se) {
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, LogMessages.failed_create_sound_alert, se);
		}
		mainComposite.pack();
		
		mainComposite.redraw();
		
		return sPage;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performCancel()
	 */
	public boolean performCancel() {

		if(soundAlerts!=null)
			soundAlerts.cancel();

		return super.performCancel(); 
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {

		try {
			// A false result from applySettings returns false, so the OK request is refused. A
			// thrown TelephonyServiceException is only logged, and super.performOk still runs.
			if(soundAlerts!=null && soundAlerts.applySettings()==false) {
				return false;
			}

			if(logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, LogMessages.applying_setting_sound_alert_passed);
		}catch(TelephonyServiceException te) {
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, LogMessages.failed_apply_setting, te);
		}

		return super.performOk(); 
	}
}
