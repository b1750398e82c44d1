/*
 * Builds four label and text rows once, then shows only the ones the current ConferenceSettings
 * enables. setConfSettings fills the shown rows, hides the others with GridData.exclude, and hides
 * the parent when none are shown. applySettings writes the shown fields back into the settings,
 * and isDirty compares them with the values they were filled from. With no settings set, nothing
 * is shown, nothing is applied and nothing is dirty.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Widgets for the extra options (up to four) of a conference provider's settings, beside
 * ConfCallSettings: one labelled field per enabled option. A value the settings lack is shown
 * from the provider's option preference.
 */
public class ConfOptions {
	/** The option slots the preferences keep (telephonyOption1..4). */
	private static final int MAX_OPTIONS = 4;
	/**
	 * Prefix for required options, e.g. a required "PIN" is labelled "* PIN".
	 */
	private static final String REQ_MARK = "* "; //$NON-NLS-1$

	private final Composite _comp;
	private final Label[] _labels = new Label[MAX_OPTIONS];
	private final Text[] _texts = new Text[MAX_OPTIONS];
	private ConferenceSettings _confSettings;
	private boolean _hasOptions = false;

	public ConfOptions(Composite parent) throws TelephonyServiceException {
		_comp = parent;
		Composite panel = new Composite(parent, SWT.NONE);
		// Two equal columns: each label beside its field.
		panel.setLayout(new GridLayout(2, true));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (int i = 0; i < MAX_OPTIONS; i++) {
			_labels[i] = new Label(panel, SWT.NONE);
			_labels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			_texts[i] = new Text(panel, SWT.BORDER);
			_texts[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}

	public boolean hasOptions() {
		return _hasOptions;
	}

	public ConferenceSettings getConfSettings() {
		return _confSettings;
	}

	/** Shows the options of the settings; the parent is hidden when there are none. */
	public void setConfSettings(ConferenceSettings settings) {
		_confSettings = settings;
		_hasOptions = false;
		// Fields can be edited only while the IM service is available; otherwise they are shown
		// disabled.
		boolean editable = CommunityAdapter.isImServiceAvailable();
		for (int i = 0; i < MAX_OPTIONS; i++) {
			// A slot past the settings' option count, or a disabled one, stays hidden.
			boolean enabled = isOptionShown(i);
			if (enabled) {
				String label = _confSettings.getOptionLabel(i);
				// A null label leaves only the required mark, or nothing.
				_labels[i].setText((_confSettings.isOptionRequired(i) ? REQ_MARK : "") + (label == null ? "" : label)); //$NON-NLS-1$ //$NON-NLS-2$
				_texts[i].setText(getOptionValue(i));
				_texts[i].setEnabled(editable);
				_hasOptions = true;
			}
			// Applied to every slot, so a slot hidden for earlier settings shows again when
			// enabled now.
			setVisibility(_labels[i], enabled);
			setVisibility(_texts[i], enabled);
		}
		setVisibility(_comp, _hasOptions);
		// Relayout so the exclude flags take effect.
		_comp.layout();
	}

	/** Copies the shown options into the settings. */
	public void applySettings() {
		for (int i = 0; i < MAX_OPTIONS; i++) {
			if (isOptionShown(i)) {
				// Hidden options keep their values in the settings untouched.
				_confSettings.setOptionValue(i, _texts[i].getText());
			}
		}
	}

	/** Whether a shown option differs from the value it was shown with. */
	boolean isDirty() {
		for (int i = 0; i < MAX_OPTIONS; i++) {
			// Compared with getOptionValue computed now, so a field still showing a preference
			// fallback counts as unchanged: an empty setting, preference "1234" and field "1234"
			// is not dirty.
			if (isOptionShown(i) && !_texts[i].getText().equals(getOptionValue(i))) {
				return true;
			}
		}
		return false;
	}

	private boolean isOptionShown(int index) {
		return _confSettings != null && index < _confSettings.getOptionCount() && _confSettings.isOptionEnabled(index);
	}

	/** The settings' value, else the preference of the option slot (index + 1). */
	private String getOptionValue(int index) {
		String value = _confSettings.getOptionValue(index);
		if (value == null || value.length() == 0) {
			// Preference slots count from 1: index 0 reads option 1 for this provider.
			value = Preferences.getOption(index + 1, _confSettings.getServiceProviderId());
		}
		return value == null ? "" : value; //$NON-NLS-1$
	}

	private static void setVisibility(Control widget, boolean visible) {
		widget.setVisible(visible);
		// exclude exists only on GridData; other layout data leaves the hidden widget taking
		// space.
		if (widget.getLayoutData() instanceof GridData) {
			((GridData) widget.getLayoutData()).exclude = !visible;
		}
	}
}
