/*
 * Builds a preference page of check boxes and a view combo, each bound to a key in the telephony
 * plugin's preference store. createContents creates the widgets and loads their current stored
 * values, so it must run before the other methods. performDefaults puts store defaults into the
 * widgets, and performOk writes the widget state back to the store. The "do not disturb" and "on
 * the phone" boxes are created only when their CommunityAdapter checks pass, so later code
 * null-checks them. After building, the page passes control-to-key pairs to the managed preference
 * store.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.ui.managedprefs.UIPreferencePair;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CallWindowPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * The check box's own text is not what the user reads; a separate wrapping label beside it
	 * supplies the visible text and forwards focus drawing and clicks.
	 */
	private Button btnCloseWindow2;
	private Button btnCallAway;
	private Button btnCallInAMeeting;
	/**
	 * Stays null unless CommunityAdapter.isAllowTelephony() was true when the page was built.
	 */
	private Button btnCallDND;
	/**
	 * Stays null unless CommunityAdapter.isSUTEnabled() was true when the page was built.
	 */
	private Button btnCallOnThePhone;
	/**
	 * Item index 0 is the image view and index 1 is the list view; the store keeps that index as
	 * an int.
	 */
	private Combo cmbView;
	private Button btnWindowAlwaysOnTop;
	

	/**
	 * Preference-store keys: boolean values for the check boxes and an int item index for the
	 * participant view.
	 */
	public static final String PREF_CLOSE_WINDOW_2 = "closeWindow2";
	public static final String PREF_HANG_UP = "hangupWhenCloseWindow";
	public static final String PREF_DISCONNECT_ALL = "disconnectAllWhenCloseWindow";
	public static final String PREF_WARN_AWAY = "warnCallAway";
	public static final String PREF_WARN_IN_MEETING = "warnCallInTheMeeting";
	public static final String PREF_WARN_DND = "warnCallDND";
	public static final String PREF_WARN_ON_PHONE = "warnCallOnThePhone";
	public static final String PREF_PARTICIPANT_VIEW = "participantView";
	public static final String PREF_WINDOW_ALWAYSONTOP = "callwindowAlwaysOnTop";

	@Override
	protected Control createContents(Composite parent) {
		ScrolledPage scrolledPage = new ScrolledPage(parent);
		Composite mainArea = scrolledPage.getBody();
		mainArea.setBackground(parent.getBackground());

		GridLayout groupLayout = new GridLayout();
		groupLayout.verticalSpacing = 10;
		mainArea.setLayout(groupLayout);

		Group closeWindowGroup = new Group(mainArea, SWT.NONE);
		closeWindowGroup.setText(Messages.call_window_group_title);
		GridData windowGridData = new GridData(GridData.FILL_HORIZONTAL);
		// The width hint is 600 on Mac and 500 elsewhere; high contrast replaces it with 500 times
		// the font scale offset, so an offset of 1.5 gives 750.
		windowGridData.widthHint = OSUtils.isMac() ? 600 : 500;
		if (SwtUtils.usingHighContrast())
			windowGridData.widthHint = (int)(500*SwtUtils.getFontScaleOffset());
			
		closeWindowGroup.setLayoutData(windowGridData);
		closeWindowGroup.setLayout(new GridLayout(1, false));

		Composite closeWindowSettings = new Composite(closeWindowGroup,
				SWT.NONE);
		FormLayout closeWindowlayout = new FormLayout();
		closeWindowSettings.setLayout(closeWindowlayout);

		btnCloseWindow2 = new Button(closeWindowSettings, SWT.CHECK );
		btnCloseWindow2.setText(Messages.close_window_option);
		btnCloseWindow2.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getBoolean(PREF_CLOSE_WINDOW_2));

	    // The label's left offset matches the check box's fixed 16-pixel width so the text starts
	    // just after the box; high contrast uses 20.
	    int labelLeft = 16;
	    if (SwtUtils.usingHighContrast())
	    	labelLeft = 20;

		
		final Label closeWindow2 = new Label(closeWindowSettings, SWT.WRAP);
		closeWindow2.setText(Messages.close_window_option_1);
		// Puts the label after the check box in the sibling order of their shared composite.
		closeWindow2.moveBelow(btnCloseWindow2);
		FormData checkdata = new FormData(); 
		// A fixed width of 16 leaves room for the box and not for the button's own text, which the
		// label beside it replaces.
		checkdata.width = 16;
		btnCloseWindow2.setLayoutData(checkdata);
		FormData labeldata = new FormData();
		labeldata.left = new FormAttachment(0, labelLeft);
		// A 2-pixel top offset nudges the label's first line down toward the box.
		labeldata.top = new FormAttachment(0, 2);
		closeWindow2.setLayoutData(labeldata);
		
		// The wrapping label acts as the check box's text: focus and clicks are forwarded
		btnCloseWindow2.addFocusListener(new FocusListener() {
			// Focus changes on the button repaint the label so the paint listener can add or drop
			// the focus rectangle.
			public void focusGained(FocusEvent e) {
				closeWindow2.redraw();
			}
			public void focusLost(FocusEvent e) {
				closeWindow2.redraw();
			}
		});
		closeWindow2.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (btnCloseWindow2.isFocusControl()) {
					// The focus rectangle is drawn around the whole label because the label is the
					// visible text of the focused check box.
					e.gc.drawFocus(0, 0, closeWindow2.getSize().x, closeWindow2.getSize().y);
				}
			}
		});

		closeWindow2.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// A disabled check box must not be toggled through its label.
				if (!btnCloseWindow2.isEnabled()) {
					return;
				}
				btnCloseWindow2.setFocus();
				// Calling setSelection programmatically does not send a selection event, so only
				// the box state changes here.
				btnCloseWindow2.setSelection(!btnCloseWindow2.getSelection());
			}
		});		
					
		// This label is added to the group rather than the form composite, so it sits below the
		// check box row with a 15-pixel indent.
		Label statement2 = new Label(closeWindowGroup, SWT.WRAP);
		statement2.setText(Messages.close_window_option_2);
		GridData textGridData = new GridData(GridData.FILL_HORIZONTAL);
		textGridData.horizontalIndent = 15;
		statement2.setLayoutData(textGridData);

		Group callAGroup = new Group(mainArea, SWT.NONE);
		callAGroup.setText(Messages.start_call_group);
		callAGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		callAGroup.setLayout(new GridLayout(1, false));

		Label labelOne = new Label(callAGroup, SWT.WRAP);
		labelOne.setText(Messages.one_on_one_call);
		GridData data=new GridData();
		labelOne.setLayoutData(data);

		btnCallAway = new Button(callAGroup, SWT.CHECK);
		btnCallAway.setText(Messages.warn_away);
		btnCallAway.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getBoolean(PREF_WARN_AWAY));
		GridData buttonData=new GridData();
		btnCallAway.setLayoutData(buttonData);

		btnCallInAMeeting = new Button(callAGroup, SWT.CHECK);
		btnCallInAMeeting.setText(Messages.warn_in_meeting);
		btnCallInAMeeting.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getBoolean(PREF_WARN_IN_MEETING));
		GridData buttonData2=new GridData();
		btnCallInAMeeting.setLayoutData(buttonData2);

		// The DND and on-the-phone warnings appear only for the matching community features;
		// otherwise their fields stay null.
		if (CommunityAdapter.isAllowTelephony()) {
			btnCallDND = new Button(callAGroup, SWT.CHECK);
			btnCallDND.setText(Messages.warn_dnd);
			btnCallDND.setSelection(TelephonyUIPlugin.getDefault()
					.getPreferenceStore().getBoolean(PREF_WARN_DND));
			GridData buttonData3=new GridData();
			btnCallDND.setLayoutData(buttonData3);
		}
		if (CommunityAdapter.isSUTEnabled()) {
			btnCallOnThePhone = new Button(callAGroup, SWT.CHECK);
			btnCallOnThePhone.setText(Messages.warn_on_phone);
			btnCallOnThePhone.setSelection(TelephonyUIPlugin.getDefault()
					.getPreferenceStore().getBoolean(PREF_WARN_ON_PHONE));
			GridData buttonData4=new GridData();
			btnCallOnThePhone.setLayoutData(buttonData4);
		}

		Group participantViewGroup = new Group(mainArea, SWT.NONE);
		participantViewGroup.setText(Messages.participant_view);
		participantViewGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		participantViewGroup.setLayout(new GridLayout(2, false));

		Label labelView = new Label(participantViewGroup, SWT.WRAP);
		labelView.setText(Messages.default_view);
		GridData labelViewGridData=new GridData();
		labelView.setLayoutData(labelViewGridData);

		cmbView = new Combo(participantViewGroup, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		// Items are inserted at explicit indexes so the stored int lines up with them.
		cmbView.add(Messages.image_view, 0);
		cmbView.add(Messages.list_view, 1);
		GridData cmbViewGridData=new GridData();
		cmbView.setLayoutData(cmbViewGridData);
		// If the stored index is outside 0..1, Combo.select ignores it and nothing is selected.
		cmbView.select(TelephonyUIPlugin.getDefault().getPreferenceStore()
				.getInt(PREF_PARTICIPANT_VIEW));

		btnWindowAlwaysOnTop = new Button(mainArea, SWT.CHECK);
		btnWindowAlwaysOnTop
				.setText(Messages.keep_call_window_always_on_top);
		btnWindowAlwaysOnTop.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getBoolean(PREF_WINDOW_ALWAYSONTOP));
		GridData btnWindowAlwaysOnTopData=new GridData();
		btnWindowAlwaysOnTop.setLayoutData(btnWindowAlwaysOnTopData);

		// Runs last, once every bound widget exists, so the pairs handed to setEditable refer to
		// built controls.
		TelephonyUIPlugin.getDefault().getManagedPreferenceStore().setEditable(createWidgetPrefList());

		return scrolledPage;
	}

	/**
	 * The page needs nothing from the workbench.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void performDefaults() {
		btnCloseWindow2.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getDefaultBoolean(PREF_CLOSE_WINDOW_2));
		btnCallAway.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getDefaultBoolean(PREF_WARN_AWAY));
		btnCallInAMeeting.setSelection(TelephonyUIPlugin.getDefault()
				.getPreferenceStore().getDefaultBoolean(PREF_WARN_IN_MEETING));
		// The optional boxes are null-checked because createContents may not have built them.
		if (btnCallDND != null) {
			btnCallDND.setSelection(TelephonyUIPlugin.getDefault()
					.getPreferenceStore().getDefaultBoolean(PREF_WARN_DND));
		}
		if (btnCallOnThePhone != null) {
			btnCallOnThePhone.setSelection(TelephonyUIPlugin.getDefault()
					.getPreferenceStore()
					.getDefaultBoolean(PREF_WARN_ON_PHONE));
		}
		cmbView.select(TelephonyUIPlugin.getDefault().getPreferenceStore()
				.getDefaultInt(PREF_PARTICIPANT_VIEW));
		if (btnWindowAlwaysOnTop != null) {
			btnWindowAlwaysOnTop.setSelection(TelephonyUIPlugin.getDefault()
					.getPreferenceStore()
					.getDefaultBoolean(PREF_WINDOW_ALWAYSONTOP));
		}
	}

	@Override
	public boolean performOk() {
		TelephonyUIPlugin.getDefault().getPreferenceStore()
				.setValue(PREF_CLOSE_WINDOW_2, btnCloseWindow2.getSelection());
		TelephonyUIPlugin.getDefault().getPreferenceStore()
				.setValue(PREF_WARN_AWAY, btnCallAway.getSelection());
		TelephonyUIPlugin
				.getDefault()
				.getPreferenceStore()
				.setValue(PREF_WARN_IN_MEETING, btnCallInAMeeting.getSelection());
		if (btnCallDND != null) {
			TelephonyUIPlugin.getDefault().getPreferenceStore()
					.setValue(PREF_WARN_DND, btnCallDND.getSelection());
		}
		if (btnCallOnThePhone != null) {
			TelephonyUIPlugin
					.getDefault()
					.getPreferenceStore()
					.setValue(PREF_WARN_ON_PHONE, btnCallOnThePhone.getSelection());
		}
		// The stored value is the combo's selection index, which is -1 when nothing is selected.
		TelephonyUIPlugin.getDefault().getPreferenceStore()
				.setValue(PREF_PARTICIPANT_VIEW, cmbView.getSelectionIndex());
		if (btnWindowAlwaysOnTop != null) {
			TelephonyUIPlugin
					.getDefault()
					.getPreferenceStore()
					.setValue(PREF_WINDOW_ALWAYSONTOP,
							btnWindowAlwaysOnTop.getSelection());
		}
		return true;
	}

	/**
	 * Pairs each control with the preference key it edits, in the order the controls appear on the
	 * page.
	 */
	private List<UIPreferencePair> createWidgetPrefList() {
		List<UIPreferencePair> result = new ArrayList<UIPreferencePair>();

		result.add(new UIPreferencePair(btnCloseWindow2, PREF_CLOSE_WINDOW_2));
		result.add(new UIPreferencePair(btnCallAway, PREF_WARN_AWAY));
		result.add(new UIPreferencePair(btnCallInAMeeting,
				PREF_WARN_IN_MEETING));
		result.add(new UIPreferencePair(btnCallDND, PREF_WARN_DND));
		result.add(new UIPreferencePair(btnCallOnThePhone,
				PREF_WARN_ON_PHONE));
		result.add(new UIPreferencePair(cmbView, PREF_PARTICIPANT_VIEW));

		return result;
	}

}
