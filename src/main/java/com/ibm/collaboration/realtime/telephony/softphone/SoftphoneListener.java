/*
 * Callback interface through which a softphone reports status strings, softphone events and media
 * events, and asks the listener for Properties tied to a token.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.telephony.media.MediaEvent;

import java.util.EventListener;
import java.util.Properties;

/**
 * Interface for Softphone People events listener registration.
 * 
 */
public interface SoftphoneListener extends EventListener
{  
  public void phoneStatusReceived(String status);
  
  public void phoneEventReceived(SoftphoneEvent event);
  
  public void mediaEventReceived(MediaEvent event) ;
  
  public Properties getProperties(String token);
  
}
