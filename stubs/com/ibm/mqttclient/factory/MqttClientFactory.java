/* Stand-in for the MQTT client library's factory (com.ibm.mqttclient.factory). */
package com.ibm.mqttclient.factory;

import com.ibm.mqttclient.MqttClient;

public class MqttClientFactory {

	public static final MqttClientFactory INSTANCE = new MqttClientFactory();

	/** A client for a broker URL tcp://host:port or ssl://host:port. */
	public MqttClient createMqttClient(String clientId, String url, MqttProperties props) throws Exception {
		return new MqttClient(clientId, url, props);
	}
}
