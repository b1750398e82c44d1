/*
 * Enumerates the two transports, so code that switches on it handles only UDP and TCP.
 */
package com.ibm.utils;

/**
 * The transport a connection or candidate runs over.
 */
public enum TransportType {
	UDP, TCP
}
