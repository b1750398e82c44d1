package com.ibm.collaboration.realtime.meeting.sametime;

import com.ibm.collaboration.realtime.meeting.Tool;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds the Sametime MRC tool names and the ServerParams attribute keys. Tool names are matched by
 * exact, case-sensitive string equality.
 */
public class STConstants
{
  /**
   * Sametime tool constants
   */

  /**
   * Audio Tool name.
   */
  public static final String ST_AUDIO_TOOL_NAME = "Sametime MRC Audio Tool";

  /**
   * Video Tool name.
   */
  public static final String ST_VIDEO_TOOL_NAME = "Sametime MRC Video Tool";

  /**
   * Screen Share Tool name.
   */
  public static final String ST_SCREEN_SHARE_TOOL_NAME = "Sametime MRC Screen Share Tool";

  /**
   * Whiteboard tool name.
   */
  public static final String ST_WHITEBOARD_TOOL_NAME = "Sametime MRC Whiteboard Tool";

  /**
   * AudioBridge Tool name.
   */
  public static final String ST_AUDIOBRIDGE_TOOL_NAME = "Sametime MRC AudioBridge Tool";

  /**
   * Returns <code>true</code> if the given <code>toolName</code>
   * is a Sametime MRC tool, <code>false</code> otherwise.
   * @param toolName the name of the tool
   * @return <code>true</code> or <code>false</code>
   */
  public static boolean isMRCTool(String toolName)
  {
    // A null toolName throws NullPointerException. A tool name constant added above must also be
    // added to this chain, or isMRCTool will not recognise it.
    if (toolName.equals(ST_AUDIO_TOOL_NAME) ||
        toolName.equals(ST_VIDEO_TOOL_NAME) ||
        toolName.equals(ST_SCREEN_SHARE_TOOL_NAME) ||
        toolName.equals(ST_WHITEBOARD_TOOL_NAME) ||
        toolName.equals(ST_AUDIOBRIDGE_TOOL_NAME))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if a MRC tool is contained in the
   * given vector.
   * @param tools
   * @return <code>true</code> or <code>false</code>
   */
  public static boolean containsMRCTool(Vector tools)
  {
    Tool currentTool;
    String toolName;
    // Every element must be a Tool, or the cast throws ClassCastException. A null vector throws
    // NullPointerException.
    for (Iterator i = tools.iterator();i.hasNext();)
    {
      currentTool = (Tool)i.next();
      // Only the media name from the tool's media info is compared with the tool name constants.
      toolName = currentTool.getMediaInfo().getMediaName();
      if (isMRCTool(toolName))
      {
        // Stops at the first MRC tool found, so later elements are not inspected.
        return true;
      }
    }
    // An empty vector, or one with no MRC tool, gives false.
    return false;
  }

  /**
   * Meeting URL attribute.
   * (string)(mandatory) server URL to which this client can use to send commands to
   * trigger requests from this client to be used for actions such as:
   * custom tool invocation and message exchanges, uploading documents and annotated
   * images for screen sharing. This value is sent by the server as part of
   * {@link ServerParams}.
   */
  public static final String ST_MRC_MEETING_URL =
    "Sametime MRC Meeting URL";

    /**
     * AudioBridge enabled attribute.
     * (boolean)This value is sent by the server as part of {@link ServerParams}.
     */
    public static final String AUDIOBRIDGE_ENABLED_ATTRIBUTE =
      "audioBridgeEnabled";

  /**
   * Audio enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String AUDIO_ENABLED_ATTRIBUTE =
    "audioEnabled";
  /**
   * Video enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String VIDEO_ENABLED_ATTRIBUTE =
    "videoEnabled";
  /**
   * Meeting Services enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String MEETING_SERVICES_ENABLED_ATTRIBUTE =
    "meetingEnabled";
  /**
   * URL Push enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String URL_PUSH_ENABLED_ATTRIBUTE =
    "urlPushEnabled";
  /**
   * Question and answers enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String QUESTION_AND_ANSWER_ENABLED_ATTRIBUTE =
    "questionsAndAnswersEnabled";
  /**
   * User info servlet attribute.
   * (string)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String USER_INFO_SERVLET_URL_ATTRIBUTE =
    "userInfoServletUrl";
  /**
   * App share enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String APPSHARE_ENABLED_ATTRIBUTE =
    "appShareEnabled";
  /**
   * Whiteboard enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String WHITEBOARD_ENABLED_ATTRIBUTE =
    "wbEnabled";
  /**
   * Meeting URL attribute.
   * (string)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String MEETING_URL_ATTRIBUTE =
    "meetingUrl";
  /**
   * SSL port attribute.
   * (string)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String SSL_PORT_ATTRIBUTE =
    "sslPort";
  /**
   * File transfer max file size attribute.
   * (string)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String FILE_TRANSFER_MAX_FILE_SIZE_ATTRIBUTE =
    "fileTransferMaxSize";
  /**
   * Test Meeting URL attribute.
   * (string)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String URL_TEST_MEETING_ATTRIBUTE =
    "urlTestMeeting";
  /**
   * Announcements enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String ANNOUNCEMENT_ENABLED_ATTRIBUTE =
    "announcementEnabled";
  /**
   * Telephony plug-in attribute.
   * This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String STS_ATTR_TELEPHONY_PLUG_IN_ATTRIBUTE =
    "stsAttrTelephonyPlugIn";
  /**
   * Audio call enabled attribute.
   * (boolean)This value is sent by the server as part of {@link ServerParams}.
   */
  public static final String AUDIO_CALL_ENABLED_ATTRIBUTE =
    "audioCallEnabled";

}
