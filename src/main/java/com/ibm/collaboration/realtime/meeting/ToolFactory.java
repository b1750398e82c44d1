package com.ibm.collaboration.realtime.meeting;

import com.ibm.collaboration.realtime.AmbiguousLoadException;
import com.ibm.collaboration.realtime.RtcLoader;
import com.ibm.collaboration.realtime.RtcLoaderManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is for creating collaboration tool by the tool name that is used for creating the tool object.
 * This class delegates to the loader of {@link RtcLoaderManager} for creating an instance of the tool.
 * In case that RTC loader cannot be found, this factory will be using <code>getToolClassName</code> to get the class name
 * of the tool to and instantiate using reflection from that full class.
 * Note that if the tool isn't required directly, one can simply wrap a <code>MediaInfo</code> object with 
 * <code>CollaborationTool</code>. However, it is strongly recommended that a new class will extend  <code>CollaborationTool</code> be defined and passed.  
 * @see MediaInfo 
 * @see Tool
 * @see CollaborationTool
 * @see RtcLoaderManager
 */
public class ToolFactory {
	private static final String ST_CHAT_TOOL_CLASS_NAME = "com.ibm.collaboration.realtime.internal.sametime.STChatTool";
	private static final String SIP_CHAT_TOOL_CLASS_NAME = "com.ibm.collaboration.realtime.internal.sip.SIPChatTool";
	private static final String ST_FILE_TRANSFER_TOOL_CLASS_NAME = "com.ibm.collaboration.realtime.internal.sametime.STFileTransferTool";

	private static final Logger _logger = Logger.getLogger(ToolFactory.class.getName());
	
	/**
	 * Creates a tool instance.
	 * @param mediainfo the info that is associated with this tool instance.
	 * @param meeting The meeting for which this tool was created.
	 * @param serviceProviderIndication The name of the service provider like "Sametime" or "SIP". 
	 * @return new instance that belong to the provided meeting and align with the service provider
	 */
	public static Tool createTool(MediaInfo mediainfo, Meeting meeting, String serviceProviderIndication){
		/* check first if there is an rtc resolved tool */
		CollaborationTool collaborationTool = null; 
		// With a loader, tools come only from the loader. Without one, a fixed table of provider
		// and media names picks a class.
		RtcLoader loader = RtcLoaderManager.getLoader();
		if (loader != null) { // tool is loaded using RTC tool loader
			try {
				// An AmbiguousLoadException is dropped and handled like finding no tool. A loaded
				// object that is not a CollaborationTool throws ClassCastException.
				collaborationTool = (CollaborationTool) loader.load("Tool", mediainfo.getMediaName(), serviceProviderIndication);
			} catch (AmbiguousLoadException e) {
			}
			// The fallback is built with its own constructor, so init is not called for it.
			if (collaborationTool == null)
				// there isn't an adapting tool. let the provided connector handle the request
				return new CollaborationTool(mediainfo, meeting);
		}
		else{ // loading the tool using tool name
			// serviceProviderIndication must not be null, since getToolClassName calls equals on
			// it.
			String toolName = getToolClassName(serviceProviderIndication, mediainfo.getMediaName());
			if (toolName == null)
				// there isn't an adapting tool. let the provided connector handle the request
				return new CollaborationTool(mediainfo, meeting);
			else
				/* creating the tool using all the necessary info */
				collaborationTool = createTool(toolName);
			if (collaborationTool == null)
				// the mapped class could not be instantiated. let the provided connector handle the request
				return new CollaborationTool(mediainfo, meeting);
		}
		
		// A loaded or reflected tool is created with no meeting or info, so init must run before
		// it is returned.
		collaborationTool.init(mediainfo, meeting);
		return collaborationTool;
	}
	
	
	private static String getToolClassName(String serviceProvider, String toolName){
		// Only "Sametime" with Chat or File Transfer, and "SIP" with Chat, map to a class. Any
		// other pair returns null.
		if( serviceProvider.equals( "Sametime" ) ){
			if( toolName.equals( MediaInfo.CHAT ) )
				return ST_CHAT_TOOL_CLASS_NAME;
			if( toolName.equals( MediaInfo.FILE_TRANSFER ) )
				return ST_FILE_TRANSFER_TOOL_CLASS_NAME;
		}
		else if( serviceProvider.equals( "SIP" ) ){
			if( toolName.equals( MediaInfo.CHAT ) )
				return SIP_CHAT_TOOL_CLASS_NAME;
		}
		return null;
	}
	
	
	private static CollaborationTool createTool(final String classname)
	{
		CollaborationTool tool = null;
		try
		{
			// getConstructor finds only a public no-argument constructor. A subclass without one
			// fails here.
			tool = (CollaborationTool)Class.forName(classname).getConstructor().newInstance();
		}
		catch (Exception e)
		{
			// Any failure is logged at SEVERE and null is returned.
			_logger.logp(Level.SEVERE, ToolFactory.class.getName(), "createTool", "", e);
		}
		
		// Logger.exiting logs at FINER. It runs whether or not creation succeeded.
		_logger.exiting(ToolFactory.class.getName(), "createTool", "create new Tool instance");
		return tool;
	}

}
