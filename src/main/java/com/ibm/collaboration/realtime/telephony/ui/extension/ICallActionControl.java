/*
 * Declares what a call control offers its actions: the Call and its participants, the shell and
 * title, and flags for chat messages, conference, connection and maximized state. Video works
 * through settable remote and local canvases and methods that pause, hide, start or stop video for
 * a given Call. The control can also stop a call, toggle full screen, open its sound, hardware,
 * invite and statistics dialogs, refresh or resize itself, and expose its tool bar and plugin id.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.widgets.CallActionToolBar;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

public interface ICallActionControl {
	public Call getCall();

	public Shell getControlShell();

	public ParticipantInternal getLocalParticipant();

	public String getTitle();

	public ParticipantInternal[] getParticipants();

	public abstract boolean isChatMsgReceived();

	public void setChatMsgReceived(boolean chatMsgReceived);

	public boolean isConference();

	public boolean isConnected();

	public Canvas getRemoteVideoCanvas();

	public void setRemoteVideoCanvas(Canvas remoteCanvas);

	Canvas getLocalVideoCanvas();

	void setLocalVideoCanvas(Canvas localVideoCanvas);

	boolean isLocalVideoCanvasAvailable();

	void pauseResumeVideo();

	void hideShowLocalVideo();

	void startVideoUI();

	void stopVideoUI();

	void stopCall(Call call, boolean waitForResponse);

	void startVideo(Call call);

	void stopVideo(Call call);

	public void toggleFullScreenMode();

	public boolean isMaximized();

	void openAdjustSoundDialog();

	void openAVHardwareSettingsDialog();

	void openInviteDialog();

	public void openVideoStatisticsDialog();

	public void updateControlUI();

	public void doControlResize();

	public CallActionToolBar getCallActionToolBar();

	public String getPluginId();

}
