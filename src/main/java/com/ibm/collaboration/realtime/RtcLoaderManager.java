package com.ibm.collaboration.realtime;

/**
 * Static container for loader. All other Load* classes check this class to see
 * if an RtcLoader has been installed.
 */
public class RtcLoaderManager {

	/**
	 * Plain static field with no synchronization. While it is null, RtcSessionFactory instantiates
	 * built-in factories by class name.
	 */
	static RtcLoader _loader = null;

	/**
	 * Set the loader for objects in this container.
	 * 
	 * @param loader
	 */
	public static void setLoader(RtcLoader loader) {
		_loader = loader;
	}

	/**
	 * Return the loader being used for unique objects in this container.
	 * 
	 * @return loader
	 */
	public static RtcLoader getLoader() {
		return _loader;
	}

}
