package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

/** ToolsEvent fired when new tools are added or deleted. */
public class ToolsEvent extends EventObject
{

	protected Tool[] m_tools;
	protected Meeting _meeting;
	private static final long serialVersionUID = 1L;

	/** Constructor for tools event.
	 * @param meeting the meeting
	 * @param m_tools the tools */
	public ToolsEvent(Meeting meeting, Tool[] m_tools)
	{
		super(meeting);
		// this. is needed because the parameter has the same name as the field. The array is kept
		// by reference, not copied.
		this.m_tools = m_tools;
		_meeting = meeting;
	}

	/** Get the tools.
	 * @return tools */
	public Tool[] getTools()
	{
		return m_tools;
	}

  /**
   * Gets the meeting.
   * @return The meeting
   */
	public Meeting getMeeting() {
		return _meeting;
	}

}
