package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CallWindowHandler;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Title bar of a call window showing the caller and the device being called.
 */
public class CallTitleBar extends Canvas {
	private String _callersName;
	private EndpointDescriptor _deviceInUse = null;
	private final IncomingCallEvent _event;
	private boolean _resized = false;

	private final boolean _isVoiceChat;
	private final boolean _isVideo;

	/**
	 * Constructor for CallTitleBar
	 * 
	 * 
	 * @param parent
	 *            The <code>Composite</code> in which this
	 *            <code>CallTitleBar</code> will reside.
	 * @param style
	 *            The <code>int</code> flag for style
	 * @param callerName
	 *            The <code>String</code> which is the identifier for the
	 *            person initiating the call.
	 */
	public CallTitleBar(Composite parent, int style, String callerName,
			IncomingCallEvent event) {
		super(parent, style);
		// Fill the font and color caches first; paint looks up entries such as
		// "TITLE_GRADIENT_TOP" and "TITLE_CALLER_NAME_FONT" by key.
		FontColorUtils.populateAllCaches();

		_callersName = callerName;
		_event = event;
		// With no event, both flags stay false and no device is set, so paint falls through to the
		// generic "is calling" wording.
		if (event != null) {
			_isVoiceChat = !event.isTelephoneCall();
			_isVideo = event.isVideoCall();
			_deviceInUse = EndpointManager.getFirstEndpoint(event);
		} else {
			_isVoiceChat = false;
			 _isVideo = false;
		}

		createContents(this);
		
		IPreferenceStore store = AlertManagerPlugin.getDefault().getPreferenceStore();
		boolean needsToFlashWindow = store.getBoolean("pref_event_9_option_2");
		boolean needsToPopupWindow = store.getBoolean("pref_event_9_option_1");
		
		WindowUtils windowUtils = WindowUtils.createInstance(getShell());
		
		// Flashing is skipped on Mac even when the preference asks for it.
		if (needsToFlashWindow && !OSUtils.isMac()) {
			windowUtils.notifyUser(true);
		}
		if (needsToPopupWindow) {
			// Set and then immediately cleared, so the window is raised once but does not stay on
			// top.
			windowUtils.setOnTopWOActivating(true);
			windowUtils.setOnTopWOActivating(false);
		}
		
	}

	/**
	 * @param deviceInUse
	 *            the deviceInUse to set
	 */
	public void setDeviceInUse(EndpointDescriptor deviceInUse) {
		this._deviceInUse = deviceInUse;
	}

	/**
	 * 
	 * @param composite
	 *            The <code>Composite</code> this class is mapped to.
	 */
	protected void createContents(Composite composite) {
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				CallTitleBar.this.paint(event.gc);
			}
		});
	}

	private void paint(GC gc) {
		Color saveFg = gc.getForeground();
		Color saveBg = gc.getBackground();

		Rectangle rect = getClientArea();
		gc.setForeground(ColorCache.getCachedColor("TITLE_GRADIENT_TOP"));
		gc.setBackground(ColorCache.getCachedColor("TITLE_GRADIENT_BOTTOM"));
		gc.fillGradientRectangle(0, 0, rect.width, rect.height, true);

		// Try description, then label. If both are null, use display value, then address URI, with
		// the wording that has no "your".
		String secondRowFormat = Messages.is_calling_your_param_number; //for endpoints with number
		String number = null;
		if (_deviceInUse != null) {
			number = _deviceInUse.getDescription();
			if (null == number)
				number = _deviceInUse.getLabel();
			
			if (null == number) {
				secondRowFormat = Messages.is_calling_param;
				number = _deviceInUse.getDisplayValue();
				if (number == null)
					number = _deviceInUse.getAddressUri();
			}
			else {
				//endpoints that are computers use a different wording
				if (_deviceInUse.isComputer())
					secondRowFormat = Messages.is_calling_your_param;
			}
		}
		else {
			secondRowFormat = Messages.is_calling_param;
			// With no device the number is empty rather than null, so the device sentence is still
			// drawn.
			number = "";
		}
		
		// Strip the URI scheme before formatting, e.g. "tel:+15551234" becomes "+15551234".
		if (number != null && number.startsWith("tel:")) {
			number = number.substring(4);
			number = TelephonyCoreUtil.formatPhoneNumber(number);
		}
		
		// Horizontal space reserved beside the second row: 100 px, or 30 px on Mac and Linux.
		int padding = 100;
		if( TelephonyCoreUtil.isMac() || TelephonyCoreUtil.isLinux()) {
			padding = 30;
		}
		// The first text argument is the whole bound sentence and the second is the bare number.
		// Only the number gets shortened, to 10 characters plus "...", when the sentence is too
		// wide.
		String deviceDisplayDisplayName = getDeviceName(gc, NLS.bind(secondRowFormat, number), number,
				(rect.width - padding));
		// resize the caller window once if the text is truncated
		if((rect.width - padding) < (gc.textExtent(NLS.bind(secondRowFormat, deviceDisplayDisplayName))).x && !_resized) {
			Point p = this.getParent().getParent().getSize();
			p.x = (gc.textExtent(NLS.bind(secondRowFormat, deviceDisplayDisplayName))).x + padding;
			this.getParent().getParent().setSize(p);
			_resized = true;
		}
		

		gc.setForeground(ColorCache.getCachedColor("FONT_COLOR"));
		gc.setFont(FontCache.getCachedFont("TITLE_CALLER_NAME_FONT"));
		gc.drawText(getDisplayName(gc, rect.width - 8), 8, 8, true);

		gc.setFont(FontCache.getCachedFont("TITLE_TOPIC_FONT"));
		// Second row priority: missed call, then connected, then video, then device sentence, then
		// voice chat from a computer, then plain "is calling". The device sentence is only null
		// when no address was found at all.
		if (_event != null && CallWindowHandler.getCallWindow(_event.getCallId()) != null && CallWindowHandler.getCallWindow(_event.getCallId()).isMissedCall())
			gc.drawText(Messages.called, 8, 30, true);
		else if (_event != null && CallWindowHandler.getCallWindow(_event.getCallId()) != null && CallWindowHandler.getCallWindow(_event.getCallId()).isConnected())
			gc.drawText(Messages.status_connected, 8, 30, true);
		else if (_isVideo)
			gc.drawText(Messages.InvitationRecievedDialog_Header_Single_Video, 8, 30, true);
		else if(null != deviceDisplayDisplayName)
			gc.drawText(NLS.bind(secondRowFormat, deviceDisplayDisplayName), 8, 30, true);
		else
			if (_isVoiceChat) {
				gc.drawText(NLS.bind(Messages.is_calling_your_param, Messages.computer), 8, 30, true);
            }
			else 
				gc.drawText(Messages.is_calling, 8, 30, true);

		setForeground(saveFg);
		setBackground(saveBg);
	}

	/**
	 * Drops one character at a time until the prefix plus "..." fits within width. If nothing
	 * fits, the result is "..." alone. A zero-width measurement also ends the loop.
	 */
	protected String getDisplayName(GC gc, int width) {
		String name = _callersName;
		if (gc.textExtent(name).x > width) {
			int old_size = name.length();
			int ndx = old_size;
			int strWidth;
			do {
				ndx--;
				strWidth = gc.textExtent(name.substring(0, ndx) + "...").x; //$NON-NLS-1$
			} while ((strWidth > 0) && (strWidth > width) && ndx > 0);
			name = name.substring(0, ndx) + "..."; //$NON-NLS-1$
		}
		return name;
	}

	private String getDeviceName(GC gc, String number, String deviceDisplayDisplayName, int width) {
		// Only numbers longer than 10 characters are cut. Shorter ones are returned as they are,
		// even if they overflow.
		if (number != null && gc.textExtent(number).x > width && deviceDisplayDisplayName.length() > 10)
			return deviceDisplayDisplayName.substring(0, 10) + "..."; //$NON-NLS-1$
		
		return deviceDisplayDisplayName;
	}

	/**
	 * @return Returns the name of the caller.
	 */
	public String getCallerName() {
		return _callersName;
	}

	/**
	 * @param callerName
	 *            - the name of the caller.
	 */
	public void setCallerName(String callerName) {
		_callersName = callerName;
	}

	/**
	 * @return Returns the deviceInUse.
	 */
	public EndpointDescriptor getDeviceInUse() {
		return _deviceInUse;
	}
}
