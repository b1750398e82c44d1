/*
 * ICE capability of a local or remote agent; NoIce marks an agent without ICE.
 */
package com.ibm.ice.api;

/**
 * How much of ICE an agent implements: full, lite (RFC 5245 section 2.7), or none.
 */
public enum IceSupportMode {
	Full, Lite, NoIce
}
