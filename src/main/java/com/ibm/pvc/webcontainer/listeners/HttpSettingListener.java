/*
 * Callback that receives the changed HTTP settings for a configuration pid as a Dictionary.
 */
package com.ibm.pvc.webcontainer.listeners;

import java.util.Dictionary;

/** A service told the web container's HTTP settings (ports, address, threads). */
public interface HttpSettingListener {

	void settingsModified(String pid, Dictionary settings);
}
