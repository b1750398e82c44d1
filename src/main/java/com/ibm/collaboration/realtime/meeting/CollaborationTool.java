package com.ibm.collaboration.realtime.meeting;

/**
 * The base class of all collaboration tools. the derived class should extended
 * this class, otherwise the MeetingService will not be able to create it
 * 
 */
public class CollaborationTool implements Tool {
	protected MediaInfo _info;
	protected Meeting _meeting;

	public CollaborationTool(MediaInfo info, Meeting meeting) {
		_info = info;
		_meeting = meeting;
	}

	/**
	 * Empty so that subclasses can be built with no arguments and filled in later by init.
	 */
	protected CollaborationTool() {
	}

	/**
	 * ToolFactory calls this on every tool it loads, because those tools are created without
	 * meeting or media info.
	 */
	protected void init(MediaInfo info, Meeting meeting) {
		_info = info;
		_meeting = meeting;
	}

	public Meeting getMeeting() {
		return _meeting;
	}

	public MediaInfo getMediaInfo() {
		return _info;
	}
}
