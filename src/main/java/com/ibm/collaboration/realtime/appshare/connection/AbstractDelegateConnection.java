/*
 * Wraps a delegate ASConnection and relays its events to this object's own subscribers. It
 * registers as the delegate's connection listener, so delegate disconnects reach disconnect and
 * then this object's listener. Incoming messages reach the on* callbacks and are re-fired to local
 * subscribers. init and destroy pass through to the delegate, while sendMessage and deliverData do
 * nothing.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.message.HostInformationMessage;
import com.ibm.collaboration.realtime.appshare.message.LateJoinerRequestMessage;
import com.ibm.collaboration.realtime.appshare.message.Message;
import com.ibm.collaboration.realtime.appshare.message.MessageListener;
import com.ibm.collaboration.realtime.appshare.message.MouseUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.ServerImageUpdateMessage;
import com.ibm.collaboration.realtime.appshare.message.StartHostingMessage;
import com.ibm.collaboration.realtime.appshare.message.StopHostingMessage;
import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;
import com.ibm.collaboration.realtime.appshare.spi.Transport;

import java.io.IOException;

public class AbstractDelegateConnection extends ASConnection 
implements MessageListener, ConnectionListener 
{
	private final ASConnection delegate;
	
	public AbstractDelegateConnection(ASConnection delegate)
	{
		this.delegate = delegate;
		// Setting this as the delegate's connection listener replaces any listener the delegate
		// already had.
		delegate.setConnectionListener(this);
	}
	
	public AbstractDelegateConnection(Transport transport) {
		this(new ASConnection(transport));
	}
	
	@Override
	public void init() throws IOException {
		delegate.init();
	}
	
	@Override
	public void sendMessage(Message msg) throws IOException {}
	
	@Override
	public void addMessageListener(Object subscriber) {
		super.addMessageListener(subscriber);
		// The first add registers this with the delegate once. The remove of the last subscriber
		// drops that registration.
		if (!delegate.getListenerList().contains(this))
			delegate.addMessageListener(this);
	}
	
	@Override
	public void deliverData(byte[] data, String fromID) 
		throws MessageFormatException 
	{}
	
	@Override
	public void destroy() {
		delegate.destroy();
	}
	
	@Override
	public void removeMessageListener(Object subscriber) {
		super.removeMessageListener(subscriber);
		// Once the local list is empty, the delegate stops delivering messages to this object
		// until a new subscriber is added.
		if (getListenerList().isEmpty())
			delegate.removeMessageListener(this);
	}
	
	@Override
	public void disconnect(int reason) {
		fireDisconnectEvent(reason);
	}
	
	public void onHostInformation(HostInformationMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
	
	public void onLateJoinerRequest(LateJoinerRequestMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
	
	public void onMouseUpdate(MouseUpdateMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
	
	public void onServerImageUpdate(ServerImageUpdateMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
	
	public void onStartHosting(StartHostingMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
	
	public void onStopHosting(StopHostingMessage msg, String fromUserID) {
		fireMessage(msg, fromUserID);
	}
}
