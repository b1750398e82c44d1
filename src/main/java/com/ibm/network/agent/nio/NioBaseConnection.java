/*
 * Base of the selector-driven channels: executeNetworkEvent splits the ready-ops mask into hook
 * calls. Subclasses override only the hooks they need, and the default hooks do nothing.
 */
package com.ibm.network.agent.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * A channel attached to the NioAgent selector. The selector thread hands it the ready ops.
 */
public abstract class NioBaseConnection {

	/**
	 * Tests accept, connect, read and write in that order and calls every hook whose bit is set;
	 * an IOException from one hook skips the hooks after it.
	 */
	public void executeNetworkEvent(int ops) throws IOException {
		if ((ops & SelectionKey.OP_ACCEPT) != 0) {
			onAccept();
		}
		if ((ops & SelectionKey.OP_CONNECT) != 0) {
			onConnect();
		}
		if ((ops & SelectionKey.OP_READ) != 0) {
			onRead();
		}
		if ((ops & SelectionKey.OP_WRITE) != 0) {
			onWrite();
		}
	}

	protected void onAccept() throws IOException {
	}

	protected void onConnect() {
	}

	protected void onRead() throws IOException {
	}

	protected void onWrite() throws IOException {
	}
}
