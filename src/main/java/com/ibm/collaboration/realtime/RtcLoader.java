package com.ibm.collaboration.realtime;

/**
 * Interface for loader to facilitate creating an RtcSession if one is not
 * already available for the same location in AR space. Since a Loader may be
 * called with contexts other than a i.e selection and thus return a different
 * type of object for the same key, we pass a context parameter to allow the
 * implementing loader to handle different contexts..
 * 
 */
public interface RtcLoader {

	/**
	 * Context for when RtcSession is requested
	 */
	public static String SESSION_FACTORY = "Session Factory";

	/**
	 * Context for loading a tool
	 */
	public static String TOOL = "Tool";

	/**
	 * Context for loading a PersonDocument
	 */
	public static String PERSON_DOCUMENT = "Person Document";

	/**
	 * Context for loading a PersonGroupDocument
	 */
	public final static String PERSON_GROUP_DOCUMENT = "Person Group Document";

	/**
	 * Context for loading server attributes when the documentKey.type is
	 * TYPE_SAMETIME_SERVER, while the no.ext.type is SERVER_ATTRIBUTE_DOCUMENT,
	 * which is the document defining the server attribute.
	 */
	public static final String SERVER_ATTRIBUTE_DOCUMENT = "Server Attribute Document";

	/**
	 * This method is called with the context and the search key which can be
	 * used to return the desired object.
	 * 
	 * @param context
	 * @param searchKey
	 * @param extension
	 * @return Object
	 * @throws AmbiguousLoadException
	 */
	public Object load(String context, String searchKey, String extension) throws AmbiguousLoadException;
}
