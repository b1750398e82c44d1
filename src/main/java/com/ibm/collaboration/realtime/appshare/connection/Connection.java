/*
 * Contract for one sharing session's connection. Subscribers receive incoming messages and a
 * single ConnectionListener receives disconnects. Messages and host updates go out, and
 * sharingStarted and sharingStopped bracket each share.
 */
package com.ibm.collaboration.realtime.appshare.connection;

import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.message.Message;

import java.io.IOException;
import java.util.Properties;

/**
 * Encapsulates an entire application sharing sesson.
 */
public interface Connection {

  void addMessageListener(Object subscriber);
  void removeMessageListener(Object subscriber);
  void setConnectionListener(ConnectionListener listener);
  ConnectionListener getConnectionListener();

  void init() throws IOException;

  void sendMessage(Message msg) throws IOException;

  void sendUpdate(Update appUpdate) throws IOException;

  void destroy();

  void sharingStarted(Properties sharingProperties);

  void sharingStopped(boolean keepToolbar);
}
