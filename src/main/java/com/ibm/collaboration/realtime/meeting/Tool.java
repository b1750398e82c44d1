package com.ibm.collaboration.realtime.meeting;

/**
 * Tool base interface.
 * all tool interface should define their own functions and extend this interface.
 */
public interface Tool {
	/**
	 * Gets the meeting associated with this tool instance. It can be null sometimes.
	 * @return the associated meeting of this tool instance
	 */
	public Meeting getMeeting();
	
	/**
	 * Gets the MediaInfo object used to create this tool instance
	 * @return the media info
	 */
	public MediaInfo getMediaInfo();
}
