package com.ibm.collaboration.realtime.internal.stchatui;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.constants.MeetingTypes;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Meeting parameters. load and dump exchange only type, the 1-on-1 flag, encryption level, place
 * name, password and server name; display name, URL, SSL port and the other flags stay local.
 */
public class MeetingInfo
{
	MeetingTypes	m_meetingType;
	String			m_displayName;
	EncLevel		m_encLevel;

	/** The name of the meeting place */
	String			m_placeName;

	/** The meeting password */
	String			m_password;

	/** The server name */
	String			m_serverName;

	/** The optional meeting URL */
	String			m_meetingURL		= "";

	int				m_sslPort;

	boolean			m_is1on1;

	Integer			m_confId;

	boolean			m_hasChat;

	boolean			m_isRecorded;

	/**
	 * Stays null until loadTools reads a nonzero count or setToolsArray is called.
	 */
	String[] toolsInMeeting = null;

	private Logger logger = Logger.getLogger(MeetingInfo.class.getPackage().getName());

	
	/**
	 * Constructor. Creates a new meeting.
	 * 
	 * @param type the meeting type
	 * @param displayName the name used for display purposes
	 * @param placeName the place name of the meeting, used when creating the meeting
	 * @param password the password required to join this meeting
	 * @param encLevel the desired encryption level.
	 */
	public MeetingInfo(MeetingTypes type, String displayName, EncLevel encLevel, String placeName, String password, String serverName)
	{
		// Port 0 and an empty URL make MeetingLauncher build a plain http join URL from the server
		// name.
		this(type, displayName, encLevel, placeName, password, serverName, 0, "");
	}

	/**
	 * Constructor. Creates a new meeting.
	 * 
	 * @param type the meeting type
	 * @param displayName the name used for display purposes
	 * @param placeName the place name of the meeting, used when creating the meeting
	 * @param password the password required to join this meeting
	 * @param encLevel the desired encryption level.
	 * @param sslPort the SSL port to connect to.
	 * @param meetingURL the launch meeting URL
	 */
	public MeetingInfo(MeetingTypes type, String displayName, EncLevel encLevel, String placeName, String password, String serverName, int sslPort,
			String meetingURL)
	{
		m_meetingType = type;
		m_displayName = displayName;
		m_encLevel = encLevel;
		m_placeName = placeName;
		m_password = password;
		m_serverName = serverName;
		m_sslPort = sslPort;
		m_meetingURL = meetingURL;
	}

	/**
	 * Constructor. Creates a new meeting.
	 * 
	 * @param type the meeting type
	 * @param displayName the name used for display purposes
	 * @param placeName the place name of the meeting, used when creating the meeting
	 * @param password the password required to join this meeting
	 * @param encLevel the desired encryption level.
	 * @param sslPort the SSL port to connect to.
	 * @param meetingURL the launch meeting URL
	 * @param isRecorded true if the meeting is recorded
	 */
	public MeetingInfo(MeetingTypes type, String displayName, EncLevel encLevel, String placeName, String password, String serverName, int sslPort,
			String meetingURL, boolean isRecorded)
	{
		m_meetingType = type;
		m_displayName = displayName;
		m_encLevel = encLevel;
		m_placeName = placeName;
		m_password = password;
		m_serverName = serverName;
		m_sslPort = sslPort;
		m_meetingURL = meetingURL;
		m_isRecorded = isRecorded;
	}

	/**
	 * Constructor. Reads meeting info from a stream.
	 * 
	 * @param in
	 *            the stream
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public MeetingInfo(NdrInputStream in) throws IOException
	{
		load(in);
	}

	/**
	 * Reads the meeting info from a stream.
	 * 
	 * @param in
	 *            the stream
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public void load(NdrInputStream in) throws IOException
	{
		// Fields are read in the exact order dump writes them, so the two methods must change
		// together.
		m_meetingType = new MeetingTypes(in);
		m_is1on1 = in.readBoolean();

		// Only zero maps to no encryption; every other value reads as RC2 40-bit.
		m_encLevel = in.readShort() == 0 ? EncLevel.ENC_LEVEL_NONE : EncLevel.ENC_LEVEL_RC2_40;
		m_placeName = in.readUTF();
		m_password = in.readUTF();
		m_serverName = in.readUTF();
	}

	public void loadTools (NdrInputStream in) throws IOException
	{   
		logger.fine ("Reading tools from the input stream..") ;
		int count = 0;

		// A missing count leaves count at 0, so the current tools array is kept.
		try {
			count = in.readInt ();
		}  catch (Exception _ex) {
			// the tools count may be absent from the stream
		}
		// A negative count is rejected before any names are read.
		if (count < 0)
			throw new IOException("Invalid tools count: " + count);
		// A zero count leaves toolsInMeeting unchanged rather than replacing it with an empty
		// array.
		if (count!= 0) {
		  Vector tools = new Vector();
		  for (int ind = 0; ind < count; ind++) 
		  {
		    String tool = in.readUTF();
			tools.addElement(tool);
			m_hasChat |= tool.split("!~")[0].equals("Chat");
		  }
		  String[] toolsRead = new String[tools.size()];
		  tools.copyInto(toolsRead);
		  toolsInMeeting = toolsRead;
		}
	}

	/**
	 * Writes the meeting info to a stream.
	 * 
	 * @param out
	 *            the stream
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public void dump(NdrOutputStream out, boolean is1on1) throws IOException
	{
		// Writes the is1on1 argument, not m_is1on1, so the caller decides the flag sent on the
		// wire.
		m_meetingType.dump(out);
		out.writeBoolean(is1on1);
		m_encLevel.dump(out);
		out.writeUTF(m_placeName);
		out.writeUTF(m_password);
		out.writeUTF(m_serverName);
	}

	public void dumpTools (NdrOutputStream out) throws IOException
	{
		// Writes the count and then each name, the layout loadTools reads. toolsInMeeting must be
		// non-null here.
		out.writeInt (toolsInMeeting.length);
		for (int i = 0; i < toolsInMeeting.length; i++)
		  out.writeUTF (toolsInMeeting [i]);
	}


	/**
	 * Returns the meeting type.
	 * 
	 * @return the meeting type
	 */
	public MeetingTypes getType()
	{
		return m_meetingType;
	}

	/**
	 * Returns the meeting display name.
	 * 
	 * @return the display name
	 */
	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * Sets the meeting display name.
	 * 
	 * @param displayName
	 *            the name
	 */
	public void setDisplayName(String displayName)
	{
		m_displayName = displayName;
	}

	/**
	 * Returns the place name of the meeting.
	 * 
	 * @return the place name
	 */
	public String getPlaceName()
	{
		return m_placeName;
	}

	/**
	 * Returns the server name
	 * 
	 * @return server name for the meeting
	 */
	public String getServerName()
	{
		return m_serverName;
	}

	/**
	 * Sets the server name
	 * 
	 * @param serverName
	 *            name of the server
	 */
	public void setServerName(String serverName)
	{
		m_serverName = serverName;
	}


	/**
	 * Returns the place name or display name of the meeting. Used for displaying
	 * the meeting name to the user. If the place name is available, that is
	 * returned, otherwise the display name is used.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		String name = getPlaceName();
		// A null or empty place name falls back to the display name, which may itself be null.
		if (name == null || name.equalsIgnoreCase(""))
			name = getDisplayName();
		return name;
	}

	/**
	 * Returns the meeting password.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return m_password;
	}

	/**
	 * Returns the meeting encryption level.
	 * 
	 * @return the encLevel
	 */
	public EncLevel getEncLevel()
	{
		return m_encLevel;
	}

	/**
	 * Returns true if this is a 1 on 1 meeting.
	 * 
	 * @return true if is1on1
	 */
	public boolean is1on1()
	{
		// A chat meeting never reports 1-on-1, even when the flag read from the stream is set.
		return m_is1on1 && !MeetingTypes.ST_CHAT_MEETING.equals(m_meetingType);
	}

	/**
	 * Returns the conference ID.
	 * 
	 * @return the conference ID
	 */
	public Integer getConfId()
	{
		return m_confId;
	}

	/**
	 * Returns the SSL port.
	 * 
	 * @return the port
	 */
	public int getSSLPort()
	{
		return m_sslPort;
	}

	/**
	 * Sets the SSL port.
	 * 
	 * @param sslPort
	 *            the port
	 */
	public void setSSLPort(int sslPort)
	{
		m_sslPort = sslPort;
	}

	/**
	 * Returns the meeting URL.
	 * 
	 * @return the URL
	 */
	public String getURL()
	{
		return m_meetingURL;
	}

	/**
	 * Sets the meeting URL.
	 * 
	 * @param meetingURL
	 *            the URL
	 */
	public void setURL(String meetingURL)
	{
		m_meetingURL = meetingURL;
	}

	/**
	 * Sets true if this meeting has a chat component.
	 * 
	 * @param hasChat
	 *            the flag
	 */
	void setHasChat(boolean hasChat)
	{
		m_hasChat = hasChat;
	}

	/**
	 * Gets true if this meeting has a chat component.
	 * 
	 * @return the flag
	 */
	public boolean hasChat()
	{
		return m_hasChat;
	}

	/**
	 * Sets true if this meeting is recorded.
	 * 
	 * @param isRecorded
	 *            the flag
	 */
	void setIsRecorded(boolean isRecorded)
	{
		m_isRecorded = isRecorded;
	}

	/**
	 * Gets true if this meeting is recorded.
	 * 
	 * @return the flag
	 */
	public boolean isRecorded()
	{
		return m_isRecorded;
	}
	
	public void setToolsArray (String [] tools)
	{
		// The array is stored as given, so later changes by the caller show through here and in
		// getToolsArray.
		this.toolsInMeeting =  tools;
	}

	public String [] getToolsArray ()
	{
		return this.toolsInMeeting;
	}

}
