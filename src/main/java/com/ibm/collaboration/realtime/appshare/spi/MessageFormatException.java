/*
 * A checked exception thrown by MessageCodec.decode that keeps the parse or read failure as its
 * cause.
 */
package com.ibm.collaboration.realtime.appshare.spi;

/**
 * Data received on a transport that does not decode to a message.
 */
public class MessageFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
