/*
 * Preference page for choosing audio and video devices. The constructor decides once whether voice
 * is available, and checks video only when voice is. createContents uses those flags to add an
 * audio device group and possibly a camera group, or hides the Default and Apply buttons when
 * there is no voice. When a local SUT user exists, a row is created on the parent before the
 * scrolled body. That row shows the user's unified number and an arrow button whose pop-up menu
 * explains or copies the number. The Defaults, Cancel and OK handlers act only on device panels
 * that were created.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;
import com.ibm.rcp.swt.swidgets.SButton;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TelephonyAudioVideoPreferencePage extends PreferencePage implements IWorkbenchPreferencePage  {
	
	private static final Logger logger =  Logger.getLogger(TelephonyAudioVideoPreferencePage.class.getPackage().getName());

	/**
	 * Non-null only after createContents has run with voice available.
	 */
	AudioDeviceSettings audioDevice = null;
	
	/**
	 * Non-null only when video was available and VideoDeviceSettings was built without throwing.
	 */
	VideoDeviceSettings videoDevice = null;
	
	/**
	 * The page id is the fully qualified class name.
	 */
	public static final String PREF_PAGE_ID = TelephonyAudioVideoPreferencePage.class.getName();

	private final boolean voiceAvailable;
	
	/**
	 * Stays false whenever voice is unavailable, even if video chat is allowed.
	 */
	private boolean videoAvailable = false;
	
	/**
	 * The arrow image is fetched from the plugin when each page instance is created.
	 */
	private Image IMAGE_ARROW 	= TelephonyUIPlugin.getDefault().getImage("images/arrow.png");

	private static final String THEMES_CSS = "themes/callWindowToolbar.css";

	public TelephonyAudioVideoPreferencePage() {
		setPreferenceStore( TelephonyUIPlugin.getDefault().getPreferenceStore() );
		
		voiceAvailable = CommunityAdapter.isAllowVoiceChat() || CommunityAdapter.isSUTAudioAvailable();
		
		// Video depends on voice: if voice chat is not allowed and SUT audio is absent, a
		// community that allows video still gets no camera group.
		if( voiceAvailable )
		    videoAvailable = CommunityAdapter.isAllowVideoChat() || CommunityAdapter.isSUTVideoAvailable();
		
		// The toolbar themes CSS is initialized from the plugin bundle when each page is
		// constructed.
		TelephonyUtil.initializeThemesCSS(THEMES_CSS, TelephonyUIPlugin.getDefault().getBundle());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {

		// The number row is created on the parent before the ScrolledPage. It is therefore an
		// earlier child of the parent and not part of the scrolled body.
		createNumberInfoControls(parent);
		
		ScrolledPage sPage = new ScrolledPage(parent);
		
		Composite composite = sPage.getBody();

		GridLayout mainLayout = new GridLayout();
		// Zero margins, unlike the 10-pixel margins of the sound alerts page.
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		composite.setLayout(mainLayout);

		Composite mainComposite = new Composite(composite, SWT.NONE);
		mainComposite.setBackground(parent.getBackground());
		mainComposite.setLayout(new GridLayout());
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		CallManager cm = TelephonyCallHandler.getCallManager();

		if(cm!=null && !cm.isServiceAvailable()) {
			Exception e = cm.getServiceUnavailableCause();

			if(e!=null) {
				Label l = new Label(mainComposite, SWT.WRAP);
				l.setText(e.getLocalizedMessage());

				GridData data = new GridData(GridData.FILL_HORIZONTAL);
				data.widthHint = 400;
				l.setLayoutData(data);
			}
		}

		if( voiceAvailable ) {
			Group group = new Group(mainComposite, SWT.NONE);
			group.setText(Messages.sound_devices);
			group.setLayout(new GridLayout());
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			audioDevice = new AudioDeviceSettings(group, cm, false);

			if( videoAvailable ) {
			    group = new Group(mainComposite, SWT.NONE);
			    group.setText(Messages.video_camera);
			    group.setLayout(new GridLayout());
			    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			    // When the video panel cannot be built, the failure is logged, videoDevice stays
			    // null and the audio group remains.
			    try {
			        videoDevice = new VideoDeviceSettings(group, cm);
			    }catch(TelephonyServiceException e) {
			        if(logger.isLoggable(Level.SEVERE))
			            logger.log(Level.SEVERE, LogMessages.failed_create_sound_alert, e);
			    }
			}
		}else {
		    // Without voice no device panels exist, so the Default and Apply buttons are removed.
		    noDefaultAndApplyButton();
		    
		}
		mainComposite.pack();

		mainComposite.redraw();

		return sPage;
	}
	
    private void createNumberInfoControls(Composite parent) {
	    // The number row is added only when a local SUT user is found; otherwise the parent
	    // receives nothing here.
	    PersonInternal thePerson = TelephonyUtil.getLocalSUTUSer();
	    
	    if( thePerson != null )
	        createNumberInfoControls( parent, thePerson );
	}
	    
	private void createNumberInfoControls(Composite parent, Person thePerson) {
	    Composite composite = new Composite(parent, SWT.NONE);
	    
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 10;
        // Two columns: the number label on the left, the arrow button on the right.
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
        // The label shows the unified number from TelephonyUtil, bound into the localized
        // my_sut_number text.
        String myNumber = TelephonyUtil.getMyUnifiedNumber();
        Label infoLabel = new Label(composite, SWT.NONE);
        infoLabel.setText(NLS.bind(Messages.my_sut_number, myNumber));
        
        createArrow(composite, myNumber);
        
        composite.pack();
}

    private void createArrow(final Composite numberComp, final String telNumber) {

        final SButton arrowButton = new SButton(numberComp, SWT.NONE);
        arrowButton.setImage(IMAGE_ARROW);
        arrowButton.setData("class", "plainButton");
        
        arrowButton.addSelectionListener(new SelectionAdapter() {
             
            public void widgetSelected(final SelectionEvent event) {
                // Each click builds a new menu on the shell of a new child composite.
                Composite menuComp = new Composite(numberComp, SWT.NONE);
                Menu menu = new Menu(menuComp.getShell(), SWT.POP_UP);
                
                SButton b = (SButton)event.widget;
                Rectangle r = b.getBounds();
                
                Point p = new Point(r.x, r.y);
                // The button bounds are relative to its parent, so the point is converted through
                // the parent to display coordinates. Example: bounds (5,2) with height 20 and a
                // parent client origin at (100,300) on screen gives (105,302).
                p = b.getParent().toDisplay(p);
                
                // Adding the button height places the menu just below the button; in the example
                // it opens at (105,322).
                menu.setLocation(p.x, p.y + r.height);
                arrowButton.setMenu(menu);
                menu.setVisible(true);
                
                MenuItem whatItem = new MenuItem(menu, SWT.PUSH);
                whatItem.setText(Messages.numberInfo_what_menuItem); 
                whatItem.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        // Shows the SUT help text in an information dialog over the active shell.
                        MessageDialog.openInformation(
                                Display.getDefault().getActiveShell(), 
                                Messages.sut_help_title, 
                                Messages.sut_help_text);
                    }});
                
                MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
                copyItem.setText(Messages.numberInfo_copy_menuItem); 
                copyItem.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        Clipboard clipboard = new Clipboard(Display.getDefault());
                        // Puts the number captured when the arrow was created onto the system
                        // clipboard as plain text.
                        clipboard.setContents(new Object[] { telNumber }, new Transfer[] { TextTransfer.getInstance()});
                    }});
            }
        });
    }
    
	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Each panel is reset only if it was created.
		if(audioDevice!=null) {
			audioDevice.setDefaultPrefs();
		}
		
		if(videoDevice!=null) {
			videoDevice.setDefaultPrefs();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performCancel()
	 */
	public boolean performCancel() {
		try {
			// Only the video panel is cancelled; a TelephonyServiceException from it is logged and
			// does not stop the cancel.
			if(videoDevice!=null) {
				videoDevice.cancel();
			}
		} catch(TelephonyServiceException te) {
			if(logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "exception: " + te);
		}

		return super.performCancel(); 
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	public boolean performOk() {
		// Audio and video are applied in separate try blocks, so an audio failure does not skip
		// the video settings. Failures in either are only logged, and super.performOk always runs.
		try {
		    if(audioDevice!=null) {
		        audioDevice.applySettings();
		    }

		    if(logger.isLoggable(Level.FINE))
		        logger.log(Level.FINE, LogMessages.applying_setting_sound_devices_passed);
		}catch(TelephonyServiceException te) {
			  if(logger.isLoggable(Level.SEVERE))
		            logger.log(Level.SEVERE, LogMessages.failed_apply_setting, te);
		}
		
		try {
			if(videoDevice!=null) {
				videoDevice.applySettings();
			}

			if(logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, LogMessages.applying_setting_video_devices_passed);
		}catch(TelephonyServiceException te) {
	            if(logger.isLoggable(Level.SEVERE))
	                logger.log(Level.SEVERE, LogMessages.failed_apply_setting, te);
		}
		
		return super.performOk(); 
	}
}
