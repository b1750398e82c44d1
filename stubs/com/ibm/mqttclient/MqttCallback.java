/* Stand-in for the MQTT client library's callback interface (com.ibm.mqttclient). */
package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

public interface MqttCallback {

	/** A message arrived on a subscribed topic; true when it was handled. */
	boolean publishArrived(String topic, MqttPayload payload, byte qos, boolean retained, int messageId);

	void connectionLost(Throwable cause);
}
