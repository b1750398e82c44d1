package com.ibm.collaboration.realtime.internal.meeting;

import com.ibm.collaboration.realtime.presence.DocumentSubscribeListener;
import com.ibm.collaboration.realtime.presence.server.ServerAttribute;

/**
 * Document subscription listener that also receives single server attribute changes.
 */
public interface ServerDocumentListener extends DocumentSubscribeListener {

  /**
   * Called on receipt of an attribute change.
   * 
   * @param attribute
   *          The attribute that has changed.
   */
  void attributeChanged(ServerAttribute attribute);
}
