/* Stand-in for the MQTT client library's connection settings (com.ibm.mqttclient.factory). */
package com.ibm.mqttclient.factory;

public class MqttProperties {

	private boolean cleanStart = true;

	private int keepAliveInterval = 60;

	public boolean isCleanStart() {
		return cleanStart;
	}

	public void setCleanStart(boolean cleanStart) {
		this.cleanStart = cleanStart;
	}

	/** In seconds. */
	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int seconds) {
		keepAliveInterval = seconds;
	}
}
