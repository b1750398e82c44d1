/*
 * A singleton that caches stores by bundle symbolic name, so all callers share one store per
 * plug-in.
 */
package com.ibm.collaboration.realtime.ui.managedprefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one preference store per plug-in.
 */
public class PreferenceStoreMgr {

	private static final PreferenceStoreMgr instance = new PreferenceStoreMgr();

	private final Map<String, ManagedPreferenceStore> stores = new HashMap<String, ManagedPreferenceStore>();

	public static PreferenceStoreMgr getInstance() {
		return instance;
	}

	/**
	 * Synchronized, so two threads asking at once get the same store rather than two.
	 */
	public synchronized ManagedPreferenceStore getPreferenceStore(String symbolicName) {
		ManagedPreferenceStore store = stores.get(symbolicName);
		if (store == null) {
			store = new ManagedPreferenceStore(symbolicName);
			stores.put(symbolicName, store);
		}
		return store;
	}
}
