package com.ibm.rcp.platform;

/** Stand-in for the rich client platform's shutdown hook: told before the platform shuts down. */
public interface IShutdownListener {
	/** False asks the platform not to shut down. */
	public boolean handleShutdown();
}
