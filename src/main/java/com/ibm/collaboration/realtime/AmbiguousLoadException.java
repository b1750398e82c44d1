package com.ibm.collaboration.realtime;

/**
 * This exception is thrown when the object loaded requires input not available from the context of the object request.
 * The requestor should catch this exception and recover and retry the operation needed to obtain the object.
 */
public class AmbiguousLoadException extends Exception {

	/**
	 * Fixed serial version keeps the serialized form stable while the class shape stays unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
