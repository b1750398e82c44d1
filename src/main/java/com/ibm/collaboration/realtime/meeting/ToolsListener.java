package com.ibm.collaboration.realtime.meeting;

/** Listener for collaborative tool notification. */
public interface ToolsListener
{
  /** Fired when a new tool was added to the meeting and replicated. */
  public void toolsAdded(ToolsEvent e);

  /** Fired when a tool was deleted from the meeting and replicated. */
  public void toolsRemoved(ToolsEvent e);

  /** Notification of a failure of add tool request. */
  public void toolsAddFailed(ToolsEvent e);

  /** Notification of a failure of delete tool request. */
  public void toolsRemoveFailed(ToolsEvent e);
}
