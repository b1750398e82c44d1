/*
 * Single callback for the media buffers that an ICE connection passes on.
 */
package com.ibm.ice.connections;

import java.nio.ByteBuffer;

/**
 * Receives the media data (anything not STUN) that arrives on an ICE connection.
 */
public interface IceConnectionDataListener {

	void onData(ByteBuffer data);
}
