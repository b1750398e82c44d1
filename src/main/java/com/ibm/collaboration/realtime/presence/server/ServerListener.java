/*
 * Callback interface for server presentities.
 */
package com.ibm.collaboration.realtime.presence.server;

import com.ibm.collaboration.realtime.presence.PresentityListener;

public interface ServerListener extends PresentityListener
{
   /**
    * Called once for each attribute a Server reports, including replayed ones.
    */
   void attributeChanged(ServerAttribute attr);
}
