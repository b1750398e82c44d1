package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

/**
 * Stand-in for the voice engine's global functions: its version, and destroy, which releases every
 * channel and transport still open.
 */
public class GIPSGeneral {

	public static String getVersion() {
		return "stand-in (no native voice engine)"; //$NON-NLS-1$
	}

	public static void destroy() {
		GIPSChannel.destroyAll();
		GIPSTransport.destroyAll();
	}
}
