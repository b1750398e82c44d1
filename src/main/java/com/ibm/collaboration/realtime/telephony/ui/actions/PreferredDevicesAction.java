/*
 * Drives a toolbar action whose label, tooltip and icon report the preferred calling endpoint, and
 * whose drop-down menu lets the user pick another one. The action is its own menu creator: run and
 * both getMenu calls build a fresh menu, and initMenu attaches a listener. Each time the menu is
 * shown, populateMenu rebuilds its items from the endpoint list and the current service
 * availability. Choosing an item stores the new preferred endpoint, fires property changes so the
 * text and image are read again, and posts a message event announcing the change. The last
 * initialized instance is kept in a static field.
 */
package com.ibm.collaboration.realtime.telephony.ui.actions;

import com.ibm.collaboration.realtime.imhub.actions.StatusChangeAction;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class PreferredDevicesAction extends StatusChangeAction implements IMenuCreator {

	/**
	 * Holds the most recently built menu. Each getMenu call disposes it before replacing it, so at
	 * most one menu from this action is alive at a time.
	 */
	Menu menu = null;

	private static PreferredDevicesAction toolBarInstance;

	private final static String sourceClass = PreferredDevicesAction.class.getName();
	private final static Logger logger = Logger.getLogger(sourceClass); 

	public PreferredDevicesAction() {
		setMenuCreator(this);
	}

	public void init(int type) {
		super.init(type);
		// Every init call overwrites the static field whatever the type, so getToolBarInstance
		// returns the last action initialized.
		setToolBarInstance(this);
	}

	private static void setToolBarInstance(PreferredDevicesAction newToolBarInstance) {
		toolBarInstance = newToolBarInstance;
	}

	public static PreferredDevicesAction getToolBarInstance() {
		return toolBarInstance;
	}

	public boolean isVisible() {
		// Either plugin-level hide switch wins over the provider check below.
		boolean hideTelephonyUIAction = TelephonyUIPlugin.isHideTelephonyUI() || TelephonyUIPlugin.isHidePreferredDevicesAction();
		if (hideTelephonyUIAction) return false;

		final boolean allowed = ServiceProviderUtil.isThirdPartyAllowed();
		if (logger.isLoggable(Level.FINEST)) {
			String message = NLS.bind("Preferred device action visible: Third Party Allowed={1}", allowed);
			logger.finest(message);
		}
		
		return allowed;
	}
	
	/*
	 * When run opens the menu
	 */
	public void run() {
		// Either value may be null, for example when getMenu returns null because the action is
		// disabled; in that case nothing is shown.
		Rectangle toolBarBounds = getToolItemBounds();
		Menu menu = getMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

		if (toolBarBounds != null && menu != null) {
			// Places the menu's top-left corner at the tool item's bottom-left. For example,
			// bounds x=10, y=5, height=20 put it at (10, 25).
			menu.setLocation(toolBarBounds.x, toolBarBounds.y + toolBarBounds.height);
			menu.setVisible(true);
		}
	}

	public boolean isEnabled() {
		boolean disabled = TelephonyUIPlugin.isDisablePreferredDevicesAction();

		// The disable switch takes precedence; otherwise enablement follows IM service
		// availability alone.
		if (disabled) return false;

		return CommunityAdapter.isImServiceAvailable();
	}

	public String getText() {
		// check if service is available or not to return proper text
		String text = "";
		boolean telephonyAvailable = CommunityAdapter.isTelephonyServiceAvailable();
		boolean thirdPartyAvailable = ServiceProviderUtil.isThirdPartyProviderAvailable(false);

		// The text falls back in order. It is the unavailable message when neither the telephony
		// service nor a third-party provider is available; otherwise the preferred endpoint's
		// label, then its display value, then the none message.
		if (!telephonyAvailable && !thirdPartyAvailable) {
			text = Errors.unavailable;
		} else {
			EndpointDescriptor device = null;

			device = EndpointManager.getPreferredEndpoint();
			text = null;

			if (device == null) {
				text = Messages.none;
			} else {
				text = device.getLabel();

				//If no label available, grab display value
				if (text == null) {
					text = device.getDisplayValue();
				}

				//If no display value available either.  Give up.
				if (text == null) {
					text = Messages.none;
				}
			}
		}
		
		return text;
	}

	public String getToolTipText() {
		// check if service is available or not to return proper tooltip text
		String tooltipText = "";
		boolean telephonyAvailable = CommunityAdapter.isTelephonyServiceAvailable();
		boolean thirdPartyAvailable = ServiceProviderUtil.isThirdPartyProviderAvailable(false);

		if (!telephonyAvailable && !thirdPartyAvailable) {
			tooltipText = Messages.telephony_service_unavailable;
		} else {
			EndpointDescriptor device = null;
			device = EndpointManager.getPreferredEndpoint();

			if (device == null) {
				tooltipText = Messages.set_preferred_num;  
			} else {
				// Only a computer endpoint that has a description shows that description. A
				// telephone, or any endpoint without a description, shows its menu text as the
				// number.
				if (device.getDescription() != null) {
					// endpoint is computer - show description
					if (device.isComputer()) {
						tooltipText = NLS.bind(Messages.prefered_device_for_making_calls, device.getDescription());
					} else {
						String number = EndpointManager.getEndpointMenuText(device);
						tooltipText = NLS.bind(Messages.prefered_number_for_making_calls, number);
					}
				} else {
					String number = EndpointManager.getEndpointMenuText(device);
					tooltipText = NLS.bind(Messages.prefered_number_for_making_calls, number);
				}  
			}
		}
		
		return tooltipText;
	}

	public ImageDescriptor getImageDescriptor() {
		boolean telephonyAvailable = CommunityAdapter.isTelephonyServiceAvailable();
		boolean thirdPartyAvailable = ServiceProviderUtil.isThirdPartyProviderAvailable(false);

		// check if service is available or not to return proper image descriptor
		ImageDescriptor descr = null;
		// There are four icon cases. With neither service available the unavailable image is
		// returned. With IM available, a missing or telephone preferred endpoint gives the online
		// phone and any other endpoint gives the headset. Without IM the offline phone is used.
		if (!telephonyAvailable && !thirdPartyAvailable) {
			return TelephonyUIPlugin.getDefault().getImageDescriptor("images/ServiceUnavailable.png");
		} else {
			if (CommunityAdapter.isImServiceAvailable()) {
				EndpointDescriptor preferredEndpoint = EndpointManager.getPreferredEndpoint();

				if (preferredEndpoint == null || preferredEndpoint.isTelephone()) {
					// phone icon
					descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/ctc/phone_online.png");
				} else {
					// computer icon
					descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/Headset_16x16.png");
				}
			} else {
				descr = TelephonyUIPlugin.getDefault().getImageDescriptor("images/ctc/phone_offline.png");
			}
		}
		
		// In high contrast mode the chosen descriptor is replaced by a scaled one.
		if (SwtUtils.usingHighContrast()) {
			descr = SwtUtils.getScaledImageDescriptor(descr);
		}
		
		return descr;	
	}

	public void dispose() {
	}

	public Menu getMenu(Control parent) {
		// A disabled action yields no menu, which run treats as nothing to open.
		if (!isEnabled()) {
			return null;
		}

		if (menu != null) {
			menu.dispose();
		}
		menu = new Menu(parent);
		initMenu();
		return menu;
	}

	public Menu getMenu(Menu parent) {
		if (menu != null) {
			menu.dispose();
		}
		menu = new Menu(parent);
		initMenu();
		return menu;
	}

	public void refreshStatus() {
		// notify listeners so the image and text are re-read
		this.firePropertyChange(IAction.IMAGE, null, null);
		this.firePropertyChange(IAction.TEXT, null, null);
	}
	
	private void initMenu() {
		// No items are built here. The listener rebuilds them on every show, so the list matches
		// the endpoint and service state at that moment.
		menu.addMenuListener(new MenuListener() {

			public void menuShown(MenuEvent e) {
				// clear the current menu items
				MenuItem[] menuItems = menu.getItems();
				// Existing items are disposed first; otherwise each showing would append a
				// duplicate set.
				for (int i = 0; menuItems != null && i < menuItems.length; i++) {
					menuItems[i].dispose();
				}

				// populate list
				populateMenu(menu);
			}

			public void menuHidden(MenuEvent e) {
			}
		});
	}

	private void populateMenu(Menu toolbarMenu) { 
		boolean telephonyAvailable = CommunityAdapter.isTelephonyServiceAvailable();
		boolean allowVoiceChat = CommunityAdapter.isAllowVoiceChat();
		boolean thirdPartyAvailable = ServiceProviderUtil.isThirdPartyProviderAvailable(false);
		boolean serviceAvailable = telephonyAvailable || thirdPartyAvailable; 

		// The result is handled as a raw Vector and may gain the computer endpoint below before
		// the loop reads it.
		Vector devices = (Vector)EndpointManager.getEndpointsToDisplay();
		EndpointDescriptor computerDevice = null;

		// For Shared User Tutor, add the computer endpoint when the SUT softphone is not available.
		if(PlatformUtil.isSutEnabled()) {
			EndpointDescriptor sutSoftPhoneDevice = EndpointManager.getSUTComputerEndpoint();
			// The plain computer endpoint is added only when the SUT softphone endpoint exists but
			// is unavailable.
			if(sutSoftPhoneDevice!=null && !sutSoftPhoneDevice.isAvailable()) { 
				// Add in the soft phone device here along with others so it shows up in the list for consistency.
				computerDevice = EndpointManager.getComputerEndpoint();
				if(computerDevice!=null) {
					devices.add(computerDevice);
				}
			}
		}


		// add device entries
		for (EndpointDescriptorInternal device : (Vector<EndpointDescriptorInternal>) devices) {
			boolean useDevice = false;
			boolean telephoneDevice = device.isTelephone() && telephonyAvailable;
			boolean computerDevice1 = !device.isTelephone() && device.isComputer() && allowVoiceChat;
			boolean thirdPartyDevice = TelephonyCoreUtil.isSipUri(device.getAddressUri()) && !device.isComputer();
			boolean isH323Device = TelephonyCoreUtil.isH323Uri(device.getAddressUri());
			// A SIP non-computer, H.323 or telephone endpoint counts as third-party usable exactly
			// when a third-party provider is available. So a telephone still appears while
			// telephony is down: with telephony false and third party true, useDevice is true.
			if (thirdPartyDevice || isH323Device || device.isTelephone()) {
				thirdPartyDevice = thirdPartyAvailable;
			}	
			useDevice = telephoneDevice || computerDevice1 || thirdPartyDevice;
			
			// A SUT softphone is left out whenever the SUT service is unavailable, even if the
			// other checks passed.
			if (useDevice && !(device.isSutSoftphone() && !CommunityAdapter.isSUTServiceAvailable())) {
				createMenuItemFromEndpoint(toolbarMenu, device, serviceAvailable);
			}
		}

		// The new-number entry is appended last, after all endpoint items.
		createNewNumberMenuItem(toolbarMenu);
	}

	private void createMenuItemFromEndpoint(Menu toolbarMenu, final EndpointDescriptor desc, final boolean serviceAvailable) {
		
		final EndpointDescriptor device = desc;
		MenuItem menuItem = new MenuItem(toolbarMenu, SWT.CASCADE);

		// the label (string) shown for the number/computer
		String label = "";
		String deviceText = EndpointManager.getEndpointMenuText(device);
		String deviceLabel = deviceText;
		// Unavailable items stay in the menu but get a warning icon and an unavailable prefix. For
		// computers, the description replaces the menu text inside that prefix.
		if (!serviceAvailable || !device.isAvailable()) {
			// add icon and append unavailable (i.e. disable item)
			Image image = ImageCache.getImage(TelephonyUIPlugin.getDefault(), "images/Warning_12x12.png", SwtUtils.usingHighContrast());
			deviceLabel = deviceText;
			if (device.isComputer()) {
				deviceLabel = device.getDescription();
			}
			label = NLS.bind(Errors.unavailable_with_colon, deviceLabel);
			menuItem.setImage(image);
		} else {
			deviceLabel = deviceText;
			label = deviceLabel;
		}

		// label
		menuItem.setText(label);

		// add selection listener
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The service is checked before the device, so with both down only the service
				// error is shown and the preference does not change.
				if (!serviceAvailable) {
					MessageDialog.openError(null, Errors.telephone_service_unavailable, Errors.telephone_service_unavailable_msg);
					return;
				} else if (!device.isAvailable()) {
					MessageDialog.openError(
							null, 
							Errors.sametime_Computer_Softphone_Unavailable, 
							Errors.sametimePhoneFailedToInit + "\n\n" + 
							Errors.yourAlternateNumberWillBeUsed
					);
					return;
				}

				// The endpoint is stored before refreshStatus, so the re-read text and image
				// reflect the new choice. The event then carries the same key with a null
				// alternate.
				EndpointManager.setPreferredEndpoint(device.getKey(), null, true);
				refreshStatus();

				// Generate Message Event indicating prefered number change.
				MessageEvent messageEvent = new MessageEvent(MessageEventConstants.ImVoiceClientPreferredNumberChange);
				messageEvent.setProperty("preferredEndpointKey", device.getKey());
				messageEvent.setProperty("altEndpointKey", null);

				MessageProcessor.getInstance().postMessageEvent(messageEvent);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	private void createNewNumberMenuItem(Menu toolbarMenu) {
		// check to see if creating new numbers is allowed
		if (CommunityAdapter.isAllowPreferredNumberChanges()) {

			// add the separator if any item was added to the menu previously
			if (toolbarMenu.getItemCount() > 0) {
				// The separator is added only when endpoint items come before it, so an empty
				// endpoint list gives a menu holding just the new-number entry.
				new MenuItem(toolbarMenu, SWT.CASCADE | SWT.SEPARATOR);
			}

			// Add link to preferences page
			MenuItem menuItem = new MenuItem(toolbarMenu, SWT.CASCADE);
			menuItem.setText(Messages.new_number);
			menuItem.setImage(ImageCache.getImage(TelephonyUIPlugin.getDefault(), "images/ctc/NewNumber.png", SwtUtils.usingHighContrast()));

			menuItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Opens the preferred-numbers preference page, passing "ADD_MODE" as its
					// argument.
					WorkbenchAdapter.showPreferences("com.ibm.collaboration.realtime.telephony.ui.preferences.PreferredNumbersPreferencePage", "ADD_MODE");
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
	}

}
