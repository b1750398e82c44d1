package com.ibm.collaboration.realtime;

/**
 * This exception is thrown when a null value is used in any operation that is not supported.
 */
public class NullValueException extends Exception {
	/**
	 * Fixed serial version keeps the serialized form stable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
