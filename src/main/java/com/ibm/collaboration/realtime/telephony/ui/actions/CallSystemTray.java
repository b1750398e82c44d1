package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.extension.SystemTrayCallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.TrayCallActionDescriptor;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Shows a system tray icon for one call. It follows the call's and the local participant's
 * property changes to keep the icon and tooltip current, and removes the icon when the given shell
 * is disposed.
 */
public class CallSystemTray implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private TrayItem _trayItem;
	private ArrayList<TrayCallActionDescriptor> _addons;
	private ICallActionControl _control;
	private Call _call;
	private ParticipantInternal _localParticipant;
	private CallSystemTrayMenu callTrayMenu;
	/**
	 * Shared by every instance and created only once. All popup menus, for any call, are parented
	 * to this shell.
	 */
	private static Shell shell;

	private static final Logger _logger = Logger.getLogger(CallSystemTray.class
			.getPackage().getName());

	private static Image clickToCallImage = TelephonyUIPlugin.getDefault()
			.getImage("images/Call_16x16.png");
	private static Image callHoldMuteImage = TelephonyUIPlugin.getDefault()
			.getImage("images/Call_On_HoldMute_16x16.png");

	private static Image mac_clickToCallImage = TelephonyUIPlugin.getDefault()
			.getImage("images/Mac_Call_active.png");
	private static Image mac_CTC_Selected = TelephonyUIPlugin.getDefault()
			.getImage("images/Mac_Call_Selected.png");
	private static Image mac_Call_OnMute = TelephonyUIPlugin.getDefault()
			.getImage("images/Mac_callOnMute.png");

	/**
	 * Must run on the UI thread, because createTrayItem uses Display.getCurrent(). The tray item
	 * is created later, on the display loop, so it does not exist yet when the constructor
	 * returns.
	 */
	public CallSystemTray(Shell shell, ICallActionControl control, Call call) {

		_control = control;
		_call = call;

		
		createTrayItem();

		_call.addPropertyChangeListener(this);

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				destroyTrayItem();
			}
		});

	}

	/**
	 * Returns null until the deferred creation has run, and again after destroyTrayItem has run.
	 */
	public TrayItem getTrayItem() {
		return _trayItem;
	}

	
	
	/**
	 * Create the System tray representation of "Active call"
	 * 
	 * Add the Left click/selection listener on the tray icon
	 * Add the Right click listener on the tray icon for showing the popup menu 
	 */
	private void createTrayItem() {
		
		// Deferred to the next display loop pass. Inside the runnable, Display.getCurrent() is the
		// UI display.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {				
				
				Tray systemTray = Display.getCurrent().getSystemTray();
				
				_trayItem = new TrayItem(systemTray, SWT.NONE);
				_trayItem.setImage(getImage());
				_trayItem.setToolTipText(getToolTipText());
				_trayItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						activateCallWindow();
					}							
				});
				// MenuDetect is the platform's context menu gesture, normally a right click, on
				// the tray icon.
				_trayItem.addListener (SWT.MenuDetect, new Listener () {
					 public void handleEvent (Event event) { 
						 showRightClickMenu(); 
					 }
				 });
				}		
			});

	}

	
	/**
	 * Show the Right click Menu (Pop up menu)
	 * 
	 *  Create a container for  Pop Up menu based on the OS default orientation
	 *  Create the Pop Up menu and its content , item.
	 *  set pop up menu visible to true
	 */
	private void showRightClickMenu() {
		//create a shell based on OS orientation 
		creatContextMenu();
		// load the menu items for the tray actions
		loadTrayCallActions();
		// A new menu is built and the actions are reloaded on every right click, so each action's
		// visibility reflects the call state at that moment.
		callTrayMenu.setVisible(true);
	}

	/**
	 * create shell (container) for popup menu and popup menu
	 */
	private void creatContextMenu() {
		// creating container for popup menu
		if (shell == null){
			// A right-to-left default orientation gives a mirrored shell, so the popup menu is
			// laid out right-to-left as well.
			if( Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT ) {
				shell = new Shell(Display.getCurrent(),SWT.RIGHT_TO_LEFT);
			} else {
				shell = new Shell(Display.getCurrent());
			}
		}
		//creating popup menu and context menu
		callTrayMenu = new CallSystemTrayMenu(shell, _trayItem);	
	}

	/**
	 * Load all actions for the Tray Popup menu
	 * Group these action based on "Path" property of Tray Item 
	 * Action is added for related group in menu
	 * 
	 * if Path is not provided , it will be load into "general" (Default) group
	 */
	private void loadTrayCallActions() {
		// Get action list
		_addons = TelephonyUIPlugin.getDefault().getTrayCallActions();

		String menuGroup;
		// iterate over action list
		for (int i = 0; i < _addons.size(); i++) {
			// Get the individual descriptor
			TrayCallActionDescriptor ad = _addons
					.get(i);

			// see where it should be added to, other choices "call" and
			// "extras", default is general
			menuGroup = ad.getPath();
			// A null or empty path falls back to "general". Any path other than general, call or
			// extras is added to no group, so that action never shows.
			if (menuGroup == null || menuGroup.length() == 0) {
				menuGroup = "general";
			}
			// add to general
			if (menuGroup.equals("general"))
				processTrayCallActionDescriptor(ad,"general");
			// add to call
			if (menuGroup.equals("call"))
				processTrayCallActionDescriptor(ad, "call");
			// add to extras
			if (menuGroup.equals("extras"))
				processTrayCallActionDescriptor(ad, "extras");
		}

	}

	private void processTrayCallActionDescriptor(
			TrayCallActionDescriptor ad, String menuGroup) {
		
		
		// get the call object
		Call _call = null;
		// The call given to the action comes from the control, not from the constructor's call.
		// With no control, the action gets a null call.
		if (_control != null) {
			_call = _control.getCall();
		}
		
		SystemTrayCallAction sta = ad
		.getAction();
		
		// provide the call object to the action. and control instance
		sta.setCall(_call);		
		
		sta.setControl(_control);
		// only visible actions are added to the menu
		if (sta.isVisible()) {						
			callTrayMenu.addToGroup(sta, menuGroup);			
		}
		
	}
	
	
	/**
	 * May be reached more than once, from the shell dispose listener and from a "connected" value
	 * other than TRUE. The null and isDisposed checks make later runs do nothing.
	 */
	public void destroyTrayItem() {
		
		Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
				  if (_trayItem != null && !_trayItem.isDisposed()) {
					   _trayItem.dispose();
					   _trayItem = null;
				  }
				  if (callTrayMenu != null) {
						callTrayMenu.dispose();
						callTrayMenu = null;
				  }
			 }	  
			});
		
		_call.removePropertyChangeListener(this);
	}

	private void activateCallWindow() {
		Shell shell = _control.getControlShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setVisible(true);
			shell.setMinimized(false);
			shell.forceActive();
		}
	}

	private String getToolTipText() {
		return _control.getTitle();
	}

	private Image getImage() {

        // The hold/mute image is used only when the local participant is connected and is either
        // audio muted or the call is paused. Macs get their own image set.
        final ParticipantInternal localParticipant = _control.getLocalParticipant();
        if((localParticipant!=null)&&(localParticipant.isConnected()))
            if (localParticipant.isAudioMuted() || _call.isPaused())
            	if(OSUtils.isMac())
            		return mac_Call_OnMute;
            	else 
            		return callHoldMuteImage;   
		
        if(OSUtils.isMac())
        	return mac_clickToCallImage;
        	
		return clickToCallImage;
	}

	public void propertyChange(final PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		final Object newValue = evt.getNewValue();
		
        // Only the local participant is subscribed to, so its own paused and muted events also
        // arrive here.
        if("participantAdded".equals(propertyName)){
        	ParticipantInternal participant = (ParticipantInternal)evt.getNewValue();
        	if(participant.isLocalUser()){
				_localParticipant = participant;
				participant.addPropertyChangeListener(this);
        	}
        }else if("connected".equals(propertyName)){
    		// If no "participantAdded" event was seen for the local user, fall back to the
    		// control's local participant so that mute and pause changes still reach this
    		// listener.
    		if(_localParticipant==null){
    			 _localParticipant = _control.getLocalParticipant();
    			 _localParticipant.addPropertyChangeListener(this);
    		}
    		
            DisplayLoop.getDisplay().asyncExec(new Runnable(){
           	 	public void run() {
					// TRUE refreshes the tray. Any other value removes the tray icon and menu.
					if(newValue.equals(Boolean.TRUE)){
	           			  updateTray();
	           		}else
	           			  destroyTrayItem();
           	 		}
            	});
            
        }else if( ("PARTICIPANT_IS_PAUSED".equals(propertyName)) 
        		|| ("PARTICIPANT_IS_AUDIO_MUTED".equals(propertyName))
        		|| ("PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR".equals(propertyName))  ){
        	
        	 DisplayLoop.getDisplay().asyncExec(new Runnable(){
            	 public void run() {
           		  updateTray();
           	 }
       	});
        }
           
	}

	/**
	 * update the System tray item with current state of call participant
	 */
	public void updateTray() {
		
		if (_trayItem != null && !_trayItem.isDisposed()) {
			Image image = getImage();
			// The images are shared static instances, so a reference comparison is enough to skip
			// a redundant setImage.
			if (image != _trayItem.getImage()) {
				_trayItem.setImage(image);
			}

			String toolTipText = getToolTipText();
			// A null title leaves the current tooltip unchanged.
			if (toolTipText != null && !toolTipText.equals(_trayItem.getToolTipText())) {
				_trayItem.setToolTipText(toolTipText);
			}
		}
	}

}
