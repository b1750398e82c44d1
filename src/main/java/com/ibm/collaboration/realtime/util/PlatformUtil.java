/*
 * Reads the STI plug-in's sutHost preference through the platform preference service and treats a
 * missing or blank value, or a stopped platform, as off.
 */
package com.ibm.collaboration.realtime.util;

import org.eclipse.core.runtime.Platform;

/**
 * Facts about the platform the client runs on.
 */
public class PlatformUtil {

	/** True when a unified telephony server is set (preference "sutHost" of the STI plug-in). */
	public static boolean isSutEnabled() {
		if (!Platform.isRunning()) {
			return false;
		}
		String host = Platform.getPreferencesService().getString(
				"com.ibm.collaboration.realtime.telephony.sti", "sutHost", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		return host != null && host.trim().length() > 0;
	}
}
