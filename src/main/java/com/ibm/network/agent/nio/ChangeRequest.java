/*
 * Immutable command holding everything needed for one register or interest-ops change; execute
 * then performs it against the stored selector.
 */
package com.ibm.network.agent.nio;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A selector change queued by another thread and applied on the selector thread: type 1
 * registers the channel (unless it was closed meanwhile), type 2 changes the interest ops of a registered one.
 */
public class ChangeRequest {
	public static final int REGISTER = 1;
	public static final int CHANGEOPS = 2;

	private final Selector _selector;
	private final SelectableChannel _channel;
	private final int _type;
	private final int _ops;
	private final Object _attachment;

	public ChangeRequest(Selector selector, SelectableChannel channel, int type, int ops, Object attachment) {
		_selector = selector;
		_channel = channel;
		_type = type;
		_ops = ops;
		_attachment = attachment;
	}

	public void execute() throws ClosedChannelException {
		if (_type == REGISTER) {
			// Closed channels are skipped because register throws ClosedChannelException on them;
			// the throws clause still covers a close that happens after this check.
			if (_channel.isOpen())
				_channel.register(_selector, _ops, _attachment);
		} else if (_type == CHANGEOPS) {
			SelectionKey key = _channel.keyFor(_selector);
			// A null key means the channel was never registered on this selector, and a cancelled
			// key would throw CancelledKeyException, so both cases are skipped. Any other type
			// does nothing.
			if (key != null && key.isValid()) {
				key.interestOps(_ops);
			}
		}
	}
}
