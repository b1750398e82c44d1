/* Stand-in for the MQTT client library's client (com.ibm.mqttclient); the protocol is handed on to the Eclipse Paho client. */
package com.ibm.mqttclient;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;

public class MqttClient {

	private final org.eclipse.paho.client.mqttv3.MqttClient client;

	private final MqttConnectOptions options = new MqttConnectOptions();

	public MqttClient(String clientId, String url, MqttProperties props) throws Exception {
		client = new org.eclipse.paho.client.mqttv3.MqttClient(url, clientId, new MemoryPersistence());
		options.setCleanSession(props.isCleanStart());
		options.setKeepAliveInterval(props.getKeepAliveInterval());
		options.setAutomaticReconnect(false);
	}

	public void registerCallback(final MqttCallback callback) {
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			public void messageArrived(String topic, MqttMessage message) {
				callback.publishArrived(topic, new MqttPayload(message.getPayload(), 0), (byte) message.getQos(),
						message.isRetained(), message.getId());
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
	}

	public void connect() throws Exception {
		client.connect(options);
	}

	public void publish(String topic, MqttPayload payload, byte qos, boolean retained) throws Exception {
		client.publish(topic, payload.getTrimmedBuffer(), qos, retained);
	}

	/** @return the QoS the broker granted the first topic */
	public int subscribe(String[] topics, byte[] qos) throws Exception {
		int[] q = new int[qos.length];
		for (int i = 0; i < qos.length; i++) {
			q[i] = qos[i];
		}
		client.subscribe(topics, q);
		return q.length > 0 ? q[0] : 0;
	}

	public void unsubscribe(String[] topics) throws Exception {
		client.unsubscribe(topics);
	}

	public void disconnect() throws Exception {
		client.disconnect();
	}
}
