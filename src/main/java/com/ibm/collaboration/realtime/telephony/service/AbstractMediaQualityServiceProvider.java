package com.ibm.collaboration.realtime.telephony.service;

import com.ibm.collaboration.realtime.telephony.media.MediaQualityServiceProvider;

/**
 * Empty implementation of the MediaQualityServiceProvider interface.
 */
 
public class AbstractMediaQualityServiceProvider implements MediaQualityServiceProvider 
{
	/**
	 * This method starts the Media Quality Service Provider.
	 */
	public void start()
	{

	 }
	/**
	 * This method stops the Media Quality Service Provider.
	 */
	public void stop() 
	{
	
	}
	
}// END OF FILE com/ibm/collaboration/realtime/telephony/service/AbstractMediaQualityServiceProvider.java
