package com.ibm.collaboration.realtime.multimedia.video.gips;

/**
 * Stand-in for the video engine's selected settings: the camera chosen and the H.264 parameters.
 */
public class VideoProperties {

	private static final VideoProperties INSTANCE = new VideoProperties();

	private volatile String selectedCamera = null;

	public static VideoProperties getVideoProperties() {
		return INSTANCE;
	}

	public String getSelectedCamera() {
		return selectedCamera;
	}

	public void setSelectedCamera(String camera) {
		selectedCamera = camera;
	}

	public int getSelectedMaxMBPS() {
		return 11880;
	}

	public int getSelectedProfileIDC() {
		return 66;
	}

	public int getSelectedProfileIOP() {
		return 0xe0;
	}

	public int getSelectedPacketizationMode() {
		return 1;
	}
}
