/*
 * Only UDP and TCP; this is kept apart from the TransportType that candidates use.
 */
package com.ibm.ice.api;

/**
 * Transport of a remote candidate as the caller names it.
 */
public enum ProtocolType {
	UDP, TCP
}
