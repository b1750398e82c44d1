/*
 * Reads two boolean parameters from a control message. Each is true only when its value is "true"
 * in any letter case, so an absent or any other value reads as false.
 */
package com.ibm.packetswitch.util.protocol.control;

import com.ibm.packetswitch.util.protocol.ControlMessage;

/**
 * The "videoControl" command: whether the peer sends its video stream, and whether it asks for a
 * key frame.
 */
public class VideoControl {

	private final ControlMessage _message;

	public VideoControl(ControlMessage message) {
		_message = message;
	}

	public boolean isSendingVideoStream() {
		return Boolean.parseBoolean(_message.getParameter("sendingVideoStream")); //$NON-NLS-1$
	}

	public boolean getSendKeyFrameValue() {
		return Boolean.parseBoolean(_message.getParameter("sendKeyFrame")); //$NON-NLS-1$
	}
}
