/*
 * The viewer side of a peer-to-peer share. init opens an ASConnection to the host's address,
 * registers this object for messages and connection events, and sends a late-joiner request.
 * Incoming messages arrive at the MessageListener methods, which decode image and cursor bytes
 * with SWT's ImageLoader and pass them to every registered ViewerDataListener. A start or stop of
 * hosting, and a disconnect, become hostJoined and hostLeft calls. destroy closes the connection
 * and drops the listeners.
 */
package com.ibm.collaboration.realtime.appshare85tk;

import com.ibm.collaboration.realtime.appshare.ViewerDataListener;
import com.ibm.collaboration.realtime.appshare.Viewer;
import com.ibm.collaboration.realtime.appshare.connection.ASConnection;
import com.ibm.collaboration.realtime.appshare.connection.ConnectionListener;
import com.ibm.collaboration.realtime.appshare.connection.PeerToPeerTransport;
import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.ImageDataMessage;
import com.ibm.collaboration.realtime.appshare.message.LateJoinerRequestMessage;
import com.ibm.collaboration.realtime.appshare.message.MessageListener;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.StartHostingMessage;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare85tk.peertopeer.RemoteControlHandler;
import com.ibm.collaboration.realtime.meeting.Meeting;
import com.ibm.collaboration.realtime.meeting.Tool;
import com.ibm.collaboration.realtime.meeting.sametime.STConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * The viewer of a share: connects to the host, asks for the whole picture, and hands the decoded
 * sub-images, the host's pointer and cursor to its ViewerDataListeners.
 */
public class Viewer85 implements Viewer, MessageListener, ConnectionListener {
	/**
	 * Copy-on-write, so listeners can be added or cleared while a callback on another thread
	 * iterates over them; each loop works on a snapshot.
	 */
	private final List<ViewerDataListener> listeners = new CopyOnWriteArrayList<ViewerDataListener>();
	private final RemoteControlHandler remoteControlHandler = new RemoteControlHandler();
	private ASConnection connection;

	public boolean isAppshareMeeting(Object[] parms) {
		// The first parameter must be a Meeting with tools; a null tool list means this is not an
		// appshare meeting.
		if (!(parms[0] instanceof Meeting) || ((Meeting) parms[0]).getTools() == null)
			return false;
		for (Tool tool : ((Meeting) parms[0]).getTools())
			if (STConstants.ST_SCREEN_SHARE_TOOL_NAME.equals(tool.getMediaInfo().getMediaName()))
				return true;
		return false;
	}

	public void init(Object[] parms) throws IOException {
		String address = (String) parms[1];
		// Splits "host:port" at the last colon, so "name:1234" gives host "name" and port 1234; an
		// address without a colon throws.
		int colon = address.lastIndexOf(':');
		connection = new ASConnection(new PeerToPeerTransport(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1))));
		connection.addMessageListener(this);
		connection.setConnectionListener(this);
		// Both listeners are set before the connection is initialised, and the request is sent
		// only after init returns.
		connection.init();
		String meetingID = parms[0] instanceof Meeting ? ((Meeting) parms[0]).getMeetingId() : null;
		// The meeting id is null when the first parameter is not a Meeting.
		connection.sendMessage(new LateJoinerRequestMessage(null, meetingID, null));
	}

	public void addViewerDataListener(ViewerDataListener listener) {
		listeners.add(listener);
	}

	public RemoteControlHandler getRemoteControlHandler() {
		return remoteControlHandler;
	}

	public void destroy() {
		// connection is still null when init was never called or failed before creating it.
		if (connection != null)
			connection.destroy();
		listeners.clear();
	}

	private static ImageData decode(byte[] bytes) {
		// ImageLoader returns the image's frames, and only the first frame is used.
		return new ImageLoader().load(new ByteArrayInputStream(bytes))[0];
	}

	public void onHostInformation(HostInformationMessage msg, String fromUserID) {
		for (ViewerDataListener l : listeners)
			l.resizeContainer(msg.getWidth(), msg.getHeight());
	}

	public void onServerImageUpdate(ServerImageUpdateMessage msg, String fromUserID) {
		for (ImageDataMessage image : msg.getImages()) {
			// Each sub-image is decoded once and shared by all listeners; the size drawn comes
			// from the decoded data, not from the message.
			ImageData data = decode(image.getImageBytes());
			for (ViewerDataListener l : listeners)
				l.drawImage(data, image.getX(), image.getY(), data.width, data.height, null);
		}
	}

	public void onMouseUpdate(MouseUpdateMessage msg, String fromUserID) {
		for (ViewerDataListener l : listeners) {
			// A cursor image is present only when the cursor changed; otherwise only moveCursor is
			// called. When present, it is decoded again for each listener.
			if (msg.getCursorImage() != null)
				l.setCursor(decode(msg.getCursorImage()));
			l.moveCursor(msg.getX(), msg.getY());
		}
	}

	public void onStartHosting(StartHostingMessage msg, String fromUserID) {
		for (ViewerDataListener l : listeners)
			l.hostJoined(msg.getUserID());
	}

	public void onStopHosting(StopHostingMessage msg, String fromUserID) {
		for (ViewerDataListener l : listeners)
			l.hostLeft();
	}

	public void onLateJoinerRequest(LateJoinerRequestMessage msg, String fromUserID) {
	}

	public void disconnect(int reason) {
		// A lost connection is reported to listeners as the host leaving; the reason code is not
		// used.
		for (ViewerDataListener l : listeners)
			l.hostLeft();
	}
}
