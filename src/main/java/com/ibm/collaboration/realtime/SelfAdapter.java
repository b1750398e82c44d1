package com.ibm.collaboration.realtime;

/**
 * Adapter for SelfListener that provides empty method implementations for all of the SelfListener methods. This is just
 * a convenience for application developers that can be used to provide default implementations if users of the api want
 * to override just one method in the listener.
 */
public class SelfAdapter implements SelfListener {
	/**
	 * Every callback is a no-op, so subclasses override only what they need. Any method added to
	 * SelfListener must also be added here for this class to keep compiling.
	 */
	public void myStatusChanged(SelfStatusEvent event) {
	}

	public void myCapabilityChanged(SelfCapabilityEvent event) {
	}

	public void setCapabilityFailed(SelfCapabilityEvent event) {
	}

	public void myCapabilityRemoved(SelfCapabilityEvent event) {
	}

	public void removeCapabilityFailed(SelfCapabilityEvent event) {
	}

	public void myLocationChanged(SelfLocationEvent event) {
	}

	public void setLocationFailed(SelfLocationEvent event) {
	}

	public void myLocationRemoved(SelfLocationEvent event) {
	}

	public void myLocationRemoveFailed(SelfLocationEvent event) {
	}
}
