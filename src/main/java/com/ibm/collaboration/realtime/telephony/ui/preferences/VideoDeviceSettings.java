/*
 * Builds a two-column panel with a read-only camera combo and a video size combo. The combos are
 * filled from the media engine's device controller and from the stored preferences. The
 * constructor fills and selects both combos. applySettings writes the selections back,
 * setDefaultPrefs only reselects, and cancel stops the local preview through the same controller.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The video part of the audio/video devices page: the camera (the one the media engine uses, or
 * the one stored before) and the size of the video in the call window. The values are stored
 * only by applySettings.
 */
public class VideoDeviceSettings {

	/**
	 * Index-aligned with the size combo's items (small, medium, large), so a selection index maps
	 * straight to a stored value.
	 */
	private static final String[] PROPORTIONS = { Preferences.VIDEO_WINDOW_PROPORTIONS_SMALL,
			Preferences.VIDEO_WINDOW_PROPORTIONS_MEDIUM, Preferences.VIDEO_WINDOW_PROPORTIONS_LARGE };

	private final AudioVideoDeviceController _controller;
	private final Combo _camera;
	private final Combo _size;
	private String _engineCamera;

	public VideoDeviceSettings(Composite parent, CallManager callManager) throws TelephonyServiceException {
		// Without a call manager there is no controller, and the camera list then holds only the
		// stored camera, if there is one.
		_controller = callManager == null ? null : ((CallManagerInternal) callManager).getAudioVideoDeviceController();
		_engineCamera = _controller == null ? null : _controller.getCameraDevice();

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(panel, SWT.NONE).setText(Messages.video_camera_device);
		_camera = new Combo(panel, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		_camera.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(panel, SWT.NONE).setText(Messages.video_window_size);
		_size = new Combo(panel, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		_size.setItems(new String[] { Messages.video_window_small, Messages.video_window_medium, Messages.video_window_large });

		String stored = Preferences.getCameraDevice();
		if (_engineCamera != null) {
			_camera.add(_engineCamera);
		}
		// Lists the engine's camera first and adds the stored one only when it differs. For
		// example, engine Cam A and stored Cam B give the items [Cam A, Cam B], with Cam B
		// selected at index 1.
		if (stored != null && !stored.equals(_engineCamera)) {
			_camera.add(stored);
		}
		// With no stored camera, the first item (the engine's) is selected. SWT ignores an
		// out-of-range index, such as 0 on an empty combo.
		_camera.select(stored != null ? _camera.indexOf(stored) : 0);
		int size = java.util.Arrays.asList(PROPORTIONS).indexOf(Preferences.getPreferredVideoDesktopProportions());
		// A stored value not in PROPORTIONS gives -1 and falls back to index 1, medium.
		_size.select(size < 0 ? 1 : size);
	}

	/** Stores the camera and the video size shown. */
	public void applySettings() throws TelephonyServiceException {
		// Nothing is stored when no camera is selected, for example when the list is empty.
		if (_camera.getSelectionIndex() >= 0) {
			Preferences.setCameraDevice(_camera.getText());
		}
		Preferences.setPreferredVideoDesktopProportions(PROPORTIONS[_size.getSelectionIndex()]);
	}

	/** Stops the camera preview the page may have started; nothing was stored. */
	public void cancel() throws TelephonyServiceException {
		if (_controller != null) {
			_controller.stopLocalPreview();
		}
	}

	/** Shows the defaults: the media engine's camera and the medium size. */
	public void setDefaultPrefs() {
		// SWT ignores -1, so without an engine camera the current selection stays.
		_camera.select(_engineCamera == null ? -1 : _camera.indexOf(_engineCamera));
		_size.select(1);
	}
}
