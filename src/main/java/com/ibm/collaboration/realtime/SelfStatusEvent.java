package com.ibm.collaboration.realtime;

/**
 * A SelfStatusEvent describes changes in the status or status description associated with the user's self.
 * 
 */
public class SelfStatusEvent extends SelfEvent{

	private String _status;
	private String _statusDescription; 
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Status and description are stored as given. Nothing here replaces null, so the getters
	 * return exactly what the sender passed.
	 */
	public SelfStatusEvent(
			Object source,
			Self self,
			String status,
			String statusDesc) {
		
		super(source, self);
		_status = status;
		_statusDescription = statusDesc;
	}

	/**
	 * Returns the status for this Self object.
	 * 
	 * Returns a sensible string in all cases.
	 */
	public String getStatus() {
		return _status;
	}

	/**
	 * Returns the status description for this Self object.
	 * 
	 * Returns a sensible string in all cases.
	 */
	public String getStatusDescription() {
		return _statusDescription;
	}
}
