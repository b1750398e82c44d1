/*
 * Declares how a configuration loads its native capture library and installs the native
 * executables it needs, reporting the installed file name back to the caller.
 */
package com.ibm.collaboration.realtime.appshare.host;

/**
 * Loads the capture library of a native configuration.
 */
public interface NativeLibLoader {
	void loadNativeLib(String name);

	/** Installs the named executable in the directory (a default one when null); returns its file name. */
	String installNativeExecutable(String directory, String name);
}
