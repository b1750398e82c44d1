/*
 * Holds the local user id and a configuration Properties set together by setUser. Each getter
 * reads one named setting from that configuration.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import java.util.Properties;

/** The signed-in user as the STI service knows them: community user id, unified number, time zone. */
public class SUTUserManager {
	private String _localUserId;
	private Properties _config = new Properties();

	void setUser(String localUserId, Properties config) {
		_localUserId = localUserId;
		// A null configuration becomes an empty one, so the getters never dereference null.
		_config = (config != null) ? config : new Properties();
	}
	public String getLocalUserId() {
		return _localUserId;
	}
	public String getUnifiedNumber() {
		return _config.getProperty("sti-UnifiedNumber"); //$NON-NLS-1$
	}
	public String getTimezoneId() {
		// Uses the JVM's default time zone id when the setting is absent.
		return _config.getProperty("sti-TimeZone", java.util.TimeZone.getDefault().getID()); //$NON-NLS-1$
	}
	public boolean isMobileRulesSupported() {
		// parseBoolean gives false when the setting is missing or is any text other than "true" in
		// any case.
		return Boolean.parseBoolean(_config.getProperty("sti-MobileRules")); //$NON-NLS-1$
	}
}
